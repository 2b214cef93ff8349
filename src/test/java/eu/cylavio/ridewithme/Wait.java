package eu.cylavio.ridewithme;

import static org.junit.Assert.fail;

import android.os.AsyncTask;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Runs the main looper, its clock moving with time, until a condition holds (background tasks answer from the server replacement). */
public final class Wait {
    private Wait() {
    }

    public static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);   // the app's clock moves too: layout passes and posted work run
            if (condition.call())
                return;
            Thread.sleep(20);
        }
        fail("condition not reached in time");
    }

    /** No background task runs or waits, and the main looper has nothing due (replies that overtake each other have all come in). */
    public static boolean tasksDone() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        return pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && ShadowLooper.shadowMainLooper().isIdle();
    }
}
