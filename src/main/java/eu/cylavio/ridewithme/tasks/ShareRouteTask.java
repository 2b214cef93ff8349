/*
 * Sends the route's document, with its id and local name, as a POST and reads a JSON answer whose
 * "hits" object carries the share id and the link, packing the outcome into a
 * ShareRouteTaskResult. doInBackground only fills the result. onPostExecute, on the UI thread,
 * then opens the chooser with the link or shows a toast, and passes the same result to the
 * callback. route is read on both threads, but after a null route success stays false, so
 * onPostExecute reads route only on success.
 */
package eu.cylavio.ridewithme.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import eu.cylavio.ridewithme.R;
import eu.cylavio.ridewithme.common.RideWithMeRoute;
import eu.cylavio.ridewithme.http.HttpConnectionResult;
import eu.cylavio.ridewithme.http.HttpHelper;

/**
 * Shares a route: sends it to the server, which keeps it and answers with a link, then hands
 * the link to Android's share sheet (ACTION_SEND). The callback is told the outcome on the UI
 * thread either way; a failure is also shown as a toast.
 */
public class ShareRouteTask extends AsyncTask<Void, Void, ShareRouteTaskResult> {

    private static final String TAG = "ShareRouteTask";
    private static final String URL = "https://api.example:5001/routes/share";

    public interface ShareRouteTaskCallback {
        void onResult(ShareRouteTaskResult result);
    }

    private final Context context;
    private final RideWithMeRoute route;
    private final ShareRouteTaskCallback callback;

    public ShareRouteTask(Context context, RideWithMeRoute route, ShareRouteTaskCallback callback) {
        this.context = context;
        this.route = route;
        this.callback = callback;
    }

    /** {routeid, name, route: the route's document (RideWithMeRoute.toJson)}. */
    JSONObject buildRequest() throws JSONException {
        JSONObject doc = new JSONObject();
        // toJson fills doc in place, and doc is then nested under "route".
        route.toJson(doc);
        JSONObject json = new JSONObject();
        // A missing id or name is sent as an empty string, so both keys are always present.
        json.put("routeid", route.id != null ? route.id : "");
        json.put("name", route.getNameLocal() != null ? route.getNameLocal() : "");
        json.put("route", doc);
        return json;
    }

    @Override
    protected ShareRouteTaskResult doInBackground(Void... voids) {
        ShareRouteTaskResult result = new ShareRouteTaskResult();
        // Returns before buildRequest would dereference the null route; success stays false.
        if (route == null) {
            result.message = "no route";
            return result;
        }
        try {
            HttpConnectionResult conn = HttpHelper.openHttpsConnection(URL, buildRequest(), "POST",
                    HttpHelper.DEFAULT_READ_TIMEOUT);
            // Without a reply stream there is nothing to parse, so the message records the status
            // code, for example "HTTP 500".
            if (conn.is == null) {
                result.message = "HTTP " + conn.code;
                return result;
            }
            JSONObject answer = new JSONObject(HttpHelper.readFromHttpStandardOutput(conn.is));
            // Needs both "success": true and a "hits" key. If "hits" is not an object,
            // getJSONObject throws, and the catch below handles it.
            if (answer.optBoolean("success", false) && answer.has("hits")) {
                JSONObject hits = answer.getJSONObject("hits");
                result.shareId = hits.optString("shareid", null);
                result.url = hits.optString("url", null);
                // A missing or empty url counts as a failure even when the server reported
                // success.
                result.success = result.url != null && !result.url.isEmpty();
            }
            // Falls back to the server's own "message", or to a fixed text when there is none.
            if (!result.success)
                result.message = answer.optString("message", "no link in the answer");
        } catch (Exception e) {
            Log.w(TAG, "share failed", e);
            result.message = e.getMessage();
        }
        return result;
    }

    @Override
    protected void onPostExecute(ShareRouteTaskResult result) {
        if (result.success) {
            String name = route.getNameLocal() != null ? route.getNameLocal() : "";
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_SUBJECT, name);
            send.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_route_text, name, result.url));
            Intent chooser = Intent.createChooser(send, context.getString(R.string.share_route_title));
            // Starting an activity from a non-Activity context, such as the application context,
            // requires a new task.
            if (!(context instanceof Activity))
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(chooser);
            } catch (RuntimeException e) {
                Log.w(TAG, "no share target", e);
            }
        } else {
            Log.w(TAG, "route not shared: " + result.message);
            Toast.makeText(context, R.string.share_route_failed, Toast.LENGTH_LONG).show();
        }
        // Runs after either the chooser or the toast, so the caller hears of every outcome.
        if (callback != null)
            callback.onResult(result);
    }
}
