// Stand-in for the back end's navigation endpoints: the statistics the navigation sends
// per waypoint (reached, audio played) and the free-ride cache's check for newer waypoint
// versions. Statistics are kept in the Store; versions are answered from the stored waypoints.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubserver.StubServer.Reply;
import stubserver.StubServer.Request;

final class NavigationHandlers {

    private final Store store;

    NavigationHandlers(Store store) {
        this.store = store;
    }

    void register(StubServer s) {
        s.route("api.example", "/stats/waypoint", this::waypointStats);
        s.route("api.example", "/waypoints/versions", this::waypointVersions);
    }

    /**
     * stats/waypoint (PUT), body {email, waypointid, routeid, audioid, action, timestamp}: keeps
     * the record; replies hits {waypointid, action, count} with how often that waypoint has had
     * that action.
     */
    private Reply waypointStats(Request r) throws JSONException {
        JSONObject body = r.json();
        String waypointId = body.optString("waypointid");
        String action = body.optString("action");
        if (waypointId.isEmpty())
            return Reply.fail("The waypoint id is missing.");
        if (action.isEmpty())
            return Reply.fail("The action is missing.");
        if (!store.waypoints.containsKey(waypointId))
            return Reply.fail("Unknown waypoint " + waypointId + ".");
        store.waypointStats.add(new JSONObject(body.toString()).put("received", System.currentTimeMillis()));
        int count = 0;
        for (JSONObject stat : store.waypointStats)
            if (stat.optString("waypointid").equals(waypointId) && stat.optString("action").equals(action))
                count++;
        return Reply.ok(new JSONObject().put("waypointid", waypointId).put("action", action).put("count", count));
    }

    /**
     * waypoints/versions (PUT), body {ids:[...], versions:[...]} (a waypoint's version: its
     * updated time, else its created time): replies {success, waypoints:[{id, doc}]} with the
     * stored copy of each waypoint whose version differs; an id the server no longer has comes
     * back as {id, doc:{id, active:false}}.
     */
    private Reply waypointVersions(Request r) throws JSONException {
        JSONObject body = r.json();
        JSONArray ids = body.optJSONArray("ids");
        JSONArray versions = body.optJSONArray("versions");
        if (ids == null || versions == null || ids.length() != versions.length())
            return Reply.fail("ids and versions must be lists of the same length.");
        JSONArray changed = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            String id = ids.getString(i);
            JSONObject doc = store.waypoints.get(id);
            if (doc == null) {
                changed.put(new JSONObject().put("id", id).put("doc", new JSONObject().put("id", id).put("active", false)));
                continue;
            }
            long version = doc.has("updated") ? doc.getLong("updated") : doc.optLong("created");
            if (version != versions.optLong(i, -1))
                changed.put(store.waypointEnvelope(id));
        }
        return Reply.json(200, new JSONObject().put("success", true).put("waypoints", changed));
    }
}
