package eu.cylavio.ridewithme;

import static org.junit.Assert.fail;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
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
}
