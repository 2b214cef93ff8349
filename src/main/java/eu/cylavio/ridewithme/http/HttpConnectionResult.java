package eu.cylavio.ridewithme.http;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import eu.cylavio.ridewithme.MyApplication;
import eu.cylavio.ridewithme.SignInActivity;
import eu.cylavio.ridewithme.common.MapsActivityHelper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Outcome of one HTTP(S) request made by HttpHelper: the response code (-1 when no response
 * came), the body stream (only for 200, else null) and the response headers. Header names are
 * looked up case-insensitively, so "x-last-modified-ts" finds "X-Last-Modified-Ts".
 */
public class HttpConnectionResult {
    public int code;
    public InputStream is;
    public Map<String, List<String>> responseHeaders;

    public HttpConnectionResult(int code, InputStream is, Map<String, List<String>> responseHeaders) {
        this.code = code;
        this.is = is;
        this.responseHeaders = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
        if (responseHeaders != null) {
            for (Map.Entry<String, List<String>> header : responseHeaders.entrySet()) {
                // The status line comes under a null key; it is not a header.
                if (header.getKey() != null)
                    this.responseHeaders.put(header.getKey(), header.getValue());
            }
        }
    }

    /**
     * On 401 drops the session and opens the sign-in screen. May be called from a background
     * thread: the screen is opened on the UI thread. Returns true when the answer was 401.
     */
    public boolean processUnauthorized(final Activity activity) {
        if (code != HttpURLConnection.HTTP_UNAUTHORIZED)
            return false;
        if (activity == null)
            return processUnauthorizedByContext(code, null);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                processUnauthorizedByContext(HttpURLConnection.HTTP_UNAUTHORIZED, activity);
            }
        });
        return true;
    }

    /**
     * On 401 drops the session kept in MapsActivityHelper.myProfile (saved email and password
     * stay, so the sign-in screen can sign in again by itself) and opens SignInActivity. Other
     * codes do nothing. A null context falls back to the application context. Returns true when
     * the answer was 401.
     */
    public static boolean processUnauthorizedByContext(int code, Context context) {
        if (code != HttpURLConnection.HTTP_UNAUTHORIZED)
            return false;

        final Context ctx = context != null ? context : MyApplication.context;
        MapsActivityHelper.myProfile.clearSession(ctx);
        if (ctx == null)
            return true;

        Runnable openSignIn = new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(ctx, SignInActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                if (!(ctx instanceof Activity))
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper())
            openSignIn.run();
        else
            new Handler(Looper.getMainLooper()).post(openSignIn);
        return true;
    }
}
