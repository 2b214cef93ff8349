package eu.cylavio.ridewithme.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.cylavio.ridewithme.common.MapsActivityHelper;
import eu.cylavio.ridewithme.common.MyFriend;
import eu.cylavio.ridewithme.databases.RatedRoutesCache;
import eu.cylavio.ridewithme.databases.RatedWaypointsCache;
import eu.cylavio.ridewithme.http.HttpConnectionResult;
import eu.cylavio.ridewithme.http.HttpHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Likes a waypoint or a route, or takes the like back: PUT https://api.example:5001/waypoints/vote
 * (or .../routes/vote) with {id, uid, vote} and the user's session. When done it hands the
 * result to the callback (if any), keeps the local rated cache of the signed-in email in step,
 * and broadcasts it on "action-posts-list-action" with action "rate" (vote) or "unrate" (taken
 * back), the item's "id" and the result's extras (VoteRouteTaskResult.fromIntent reads them), so
 * every open list can update its score.
 */
public class VoteRouteTask extends AsyncTask<Void, Void, VoteRouteTaskResult> {

    private static final String TAG = "VoteRouteTask";
    public static final String WAYPOINT_VOTE_URL = "https://api.example:5001/waypoints/vote";
    public static final String ROUTE_VOTE_URL = "https://api.example:5001/routes/vote";

    public interface VoteRouteTaskCallback {
        void onResult(VoteRouteTaskResult result);
    }

    private final Context ctx;
    private final String uid;
    private final boolean vote;
    private final String id;
    private final boolean isWaypoint;
    private final VoteRouteTaskCallback callback;

    /**
     * @param uid        the device id (LocalConfiguration.getUniqueDeviceUID)
     * @param vote       true to like, false to take the like back
     * @param id         the waypoint's or route's id
     * @param isWaypoint true for a waypoint, false for a route
     * @param callback   may be null; the broadcast is sent either way
     */
    public VoteRouteTask(Context ctx, String uid, boolean vote, String id, boolean isWaypoint, VoteRouteTaskCallback callback) {
        this.ctx = ctx != null ? ctx.getApplicationContext() : null;
        this.uid = uid;
        this.vote = vote;
        this.id = id;
        this.isWaypoint = isWaypoint;
        this.callback = callback;
    }

    JSONObject buildRequest() throws JSONException {
        JSONObject req = new JSONObject();
        req.put("id", id);
        req.put("uid", uid != null ? uid : "");
        req.put("vote", vote);
        return req;
    }

    @Override
    protected VoteRouteTaskResult doInBackground(Void... params) {
        VoteRouteTaskResult result = new VoteRouteTaskResult();
        result.id = id;
        result.vote = vote;
        result.isWaypoint = isWaypoint;
        if (id == null || id.isEmpty())
            return result;
        try {
            HttpConnectionResult conn = HttpHelper.openHttpsConnection(isWaypoint ? WAYPOINT_VOTE_URL : ROUTE_VOTE_URL,
                    buildRequest(), "PUT", HttpHelper.DEFAULT_READ_TIMEOUT);
            result.httpresult = conn.code;
            if (conn.code != 200 || conn.is == null)
                return result;
            parseReply(new JSONObject(HttpHelper.readFromHttpStandardOutput(conn.is)), result);
        } catch (JSONException e) {
            Log.d(TAG, "vote failed, unreadable reply: " + e.getMessage());
            result.apiresult = false;
        }
        return result;
    }

    /**
     * Reads {"success": true, "hits": {"id", "vote", "currentscore"}} or {"success": false,
     * "code": "alreadyrated"|"notrated"|..., "message"}.
     */
    static void parseReply(JSONObject reply, VoteRouteTaskResult result) {
        result.apiresult = reply.optBoolean("success", false);
        result.code = reply.has("code") && !reply.isNull("code") ? reply.optString("code") : null;
        result.message = reply.has("message") && !reply.isNull("message") ? reply.optString("message") : null;
        JSONObject hits = reply.optJSONObject("hits");
        if (hits != null)
            result.currentscore = hits.optLong("currentscore", -1);
    }

    @Override
    protected void onPostExecute(VoteRouteTaskResult result) {
        super.onPostExecute(result);
        if (HttpConnectionResult.processUnauthorizedByContext(result.httpresult, ctx))
            Log.d(TAG, "vote refused: the session is no longer valid");
        else
            rememberInCache(result);
        if (callback != null)
            callback.onResult(result);
        if (ctx != null) {
            Intent intent = new Intent(MyFriend.BROADCAST_POSTS_LIST_ACTION);
            intent.putExtra("action", vote ? "rate" : "unrate");
            result.toIntent(intent);
            LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
        }
    }

    /**
     * A like taken (or already there) is remembered for the signed-in email; a like taken back
     * (or one the server never had) is forgotten.
     */
    private void rememberInCache(VoteRouteTaskResult result) {
        if (ctx == null || id == null)
            return;
        boolean liked = (result.apiresult && vote) || result.isAlreadyRated();
        boolean unliked = !vote && (result.apiresult || VoteRouteTaskResult.CODE_NOT_RATED.equals(result.code));
        if (!liked && !unliked)
            return;
        String email = MapsActivityHelper.myProfile.getDisplayEmail();
        if (isWaypoint) {
            RatedWaypointsCache cache = new RatedWaypointsCache(ctx);
            if (liked) cache.addToCache(email, id);
            else cache.removeFromCache(email, id);
        } else {
            RatedRoutesCache cache = new RatedRoutesCache(ctx);
            if (liked) cache.addToCache(email, id);
            else cache.removeFromCache(email, id);
        }
    }
}
