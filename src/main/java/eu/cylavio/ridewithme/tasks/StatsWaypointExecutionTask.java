/*
 * Builds one JSON record with the email, waypoint, route and audio ids, the action and the current
 * time, sends it with PUT, and reads "success" from the reply. The resulting Boolean only decides
 * whether a warning is logged. Without a waypoint id no request is made.
 */
package eu.cylavio.ridewithme.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import eu.cylavio.ridewithme.http.HttpConnectionResult;
import eu.cylavio.ridewithme.http.HttpHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells the server that a waypoint was reached during navigation ("executed") or that its audio
 * was played ("audioplay"), for the waypoint's statistics. Fire and forget: the outcome is only
 * logged.
 */
public class StatsWaypointExecutionTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = "StatsWaypointExecution";
    private static final String URL = "https://api.example:5001/stats/waypoint";

    private final Context context;
    private final String email;
    private final String waypointId;
    private final String routeId;
    private final String audioId;
    private final String action;

    public StatsWaypointExecutionTask(Context context, String email, String waypointId, String routeId,
                                      String audioId, String action) {
        this.context = context;
        this.email = email;
        this.waypointId = waypointId;
        this.routeId = routeId;
        this.audioId = audioId;
        this.action = action;
    }

    JSONObject buildRequest() throws JSONException {
        JSONObject json = new JSONObject();
        // Null fields are sent as empty strings, so the server always receives every key.
        json.put("email", email != null ? email : "");
        json.put("waypointid", waypointId != null ? waypointId : "");
        json.put("routeid", routeId != null ? routeId : "");
        json.put("audioid", audioId != null ? audioId : "");
        json.put("action", action != null ? action : "");
        // Milliseconds since the epoch, taken when doInBackground builds the request rather than
        // when the task was created.
        json.put("timestamp", System.currentTimeMillis());
        return json;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // An event without a waypoint is not sent and counts as a failure.
        if (waypointId == null || waypointId.isEmpty())
            return false;
        try {
            HttpConnectionResult result = HttpHelper.openHttpsConnection(URL, buildRequest(), "PUT",
                    HttpHelper.DEFAULT_READ_TIMEOUT);
            // With no reply stream there is no answer to read, so this counts as not sent.
            if (result.is == null)
                return false;
            String answer = HttpHelper.readFromHttpStandardOutput(result.is);
            JSONObject json = new JSONObject(answer);
            return json.optBoolean("success", false);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        // Boolean.TRUE.equals treats a null outcome as a failure too.
        if (!Boolean.TRUE.equals(ok))
            Log.w(TAG, "stats not sent: " + action + " " + waypointId);
    }
}
