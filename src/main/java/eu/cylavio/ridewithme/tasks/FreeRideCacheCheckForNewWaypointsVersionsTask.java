package eu.cylavio.ridewithme.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import eu.cylavio.ridewithme.common.RideWithMeWaypoint;
import eu.cylavio.ridewithme.databases.FreeRideWaypointsCache;
import eu.cylavio.ridewithme.http.HttpConnectionResult;
import eu.cylavio.ridewithme.http.HttpHelper;

/**
 * Asks the server which of the cached free-ride waypoints changed since they were cached.
 * Sends each waypoint's id with the version the cache holds (updated, or created); the server
 * answers with the current copies of the waypoints whose version differs (or that are no longer
 * active, flagged so). The listener gets them in results.waypoints: an empty list when nothing
 * changed, null when the server could not be asked.
 */
public class FreeRideCacheCheckForNewWaypointsVersionsTask extends AsyncTask<String, Void, SearchForWaypointsTaskResult> {

    private static final String TAG = "FreeRideCacheVersions";
    private static final String URL = "https://api.example:5001/waypoints/versions";

    private final Context context;
    private final List<RideWithMeWaypoint> waypoints;
    private final SearchForWaypointsTaskResult.SearchWaypointsTaskResultsListener listener;

    public FreeRideCacheCheckForNewWaypointsVersionsTask(Context context, List<RideWithMeWaypoint> waypoints,
                                                         SearchForWaypointsTaskResult.SearchWaypointsTaskResultsListener listener) {
        this.context = context;
        this.waypoints = waypoints != null ? new ArrayList<>(waypoints) : new ArrayList<RideWithMeWaypoint>();
        this.listener = listener;
    }

    /** The request body: {ids:[...], versions:[...]}, versions in the order of the ids. */
    static JSONObject buildRequest(List<RideWithMeWaypoint> waypoints) throws JSONException {
        JSONArray ids = new JSONArray();
        JSONArray versions = new JSONArray();
        for (RideWithMeWaypoint w : waypoints) {
            if (w == null || w.id == null)
                continue;
            ids.put(w.id);
            versions.put(FreeRideWaypointsCache.versionOf(w));
        }
        JSONObject request = new JSONObject();
        request.put("ids", ids);
        request.put("versions", versions);
        return request;
    }

    /**
     * Reads {success:true, waypoints:[{id, doc:{...waypoint...}}]}; null when success is not
     * true.
     */
    static List<RideWithMeWaypoint> parseReply(String reply) throws JSONException {
        JSONObject json = new JSONObject(reply);
        if (!json.optBoolean("success", false))
            return null;
        List<RideWithMeWaypoint> changed = new ArrayList<>();
        JSONArray list = json.optJSONArray("waypoints");
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                RideWithMeWaypoint w = RideWithMeWaypoint.fromJson(list.getJSONObject(i));
                if (w != null && w.id != null)
                    changed.add(w);
            }
        }
        return changed;
    }

    @Override
    protected SearchForWaypointsTaskResult doInBackground(String... params) {
        SearchForWaypointsTaskResult result = new SearchForWaypointsTaskResult();
        result.waypoints = null;
        if (waypoints.isEmpty()) {
            result.waypoints = new ArrayList<>();
            return result;
        }
        try {
            HttpConnectionResult conn = HttpHelper.openHttpsConnection(URL, buildRequest(waypoints), "PUT", HttpHelper.DEFAULT_READ_TIMEOUT);
            result.httpresult = conn.code;
            String reply = HttpHelper.readFromHttpStandardOutput(conn.is);
            if (reply.isEmpty()) {
                Log.w(TAG, "no reply from " + URL);
                return result;
            }
            result.waypoints = parseReply(reply);
            if (result.waypoints != null) {
                result.from = 0;
                result.size = result.waypoints.size();
                result.total = result.waypoints.size();
            }
        } catch (JSONException e) {
            Log.w(TAG, "bad reply: " + e.getMessage());
            result.waypoints = null;
        }
        return result;
    }

    @Override
    protected void onPostExecute(SearchForWaypointsTaskResult result) {
        super.onPostExecute(result);
        if (listener != null)
            listener.gotResults(result);
    }
}
