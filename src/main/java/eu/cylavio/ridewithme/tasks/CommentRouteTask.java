/*
 * Builds a JSON body from the task's fields plus the device id, the profile email and the current
 * time, and POSTs it over HTTPS on a background thread. The reply's success flag becomes the task
 * result, which the main thread turns into a toast or a log line.
 */
package eu.cylavio.ridewithme.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import eu.cylavio.ridewithme.LocalConfiguration;
import eu.cylavio.ridewithme.R;
import eu.cylavio.ridewithme.common.MapsActivityHelper;
import eu.cylavio.ridewithme.http.HttpConnectionResult;
import eu.cylavio.ridewithme.http.HttpHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the user's comment on a route (typed in the goodbye window) to the server, with whether
 * the user agrees to its being published. Signed in or not; the session, when there is one,
 * goes along as x-session. A short toast thanks the user when the server took it.
 */
public class CommentRouteTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = "CommentRouteTask";
    static final String URL = "https://api.example:5001/routes/comment";

    private final Context context;
    private final String comment;
    private final String routeRef;
    private final boolean agreePublish;

    public CommentRouteTask(Context context, String comment, String routeRef, boolean agreePublish) {
        this.context = context;
        this.comment = comment;
        this.routeRef = routeRef;
        this.agreePublish = agreePublish;
    }

    /**
     * Null comment or routeRef becomes an empty string, so every key is always present; email
     * comes from the shared static profile and is empty when there is no profile or no email.
     */
    JSONObject buildRequest() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("routeref", routeRef != null ? routeRef : "");
        json.put("comment", comment != null ? comment : "");
        json.put("publish", agreePublish);
        json.put("uid", LocalConfiguration.getUniqueDeviceUID(context.getContentResolver(), context));
        String email = MapsActivityHelper.myProfile != null ? MapsActivityHelper.myProfile.getDisplayEmail() : null;
        json.put("email", email != null ? email : "");
        json.put("timestamp", System.currentTimeMillis());
        return json;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            HttpConnectionResult result = HttpHelper.openHttpsConnection(URL, buildRequest(), "POST",
                    HttpHelper.DEFAULT_READ_TIMEOUT);
            // Without an input stream there is no reply to read, so the comment counts as not
            // sent.
            if (result.is == null)
                return false;
            JSONObject json = new JSONObject(HttpHelper.readFromHttpStandardOutput(result.is));
            // A missing or non-boolean success counts as a refusal; the server's message is only
            // logged, not shown to the user.
            if (!json.optBoolean("success", false))
                Log.w(TAG, "comment refused: " + json.optString("message"));
            return json.optBoolean("success", false);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        // Runs on the main thread; the thank-you toast appears only for a true result.
        if (Boolean.TRUE.equals(ok))
            Toast.makeText(context, R.string.comment_sent, Toast.LENGTH_SHORT).show();
        else
            Log.w(TAG, "comment not sent for route " + routeRef);
    }
}
