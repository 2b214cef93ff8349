// Stand-in for the back end's route sharing: keeps a route the app shares (ShareRouteTask) and
// answers with a link to it.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubserver.StubServer.Reply;
import stubserver.StubServer.Request;

final class ShareHandlers {

    private final Store store;

    private ShareHandlers(Store store) {
        this.store = store;
    }

    static void register(StubServer s, Store store) {
        ShareHandlers h = new ShareHandlers(store);
        s.route("api.example", "/routes/share", h::share);
    }

    /**
     * routes/share (POST), body {routeid, name, route: the route's document as RideWithMeRoute.toJson
     * writes it}; replies hits {shareid, url, routeid}.
     */
    private Reply share(Request r) throws JSONException {
        JSONObject body = r.json();
        JSONObject route = body.optJSONObject("route");
        if (route == null)
            return Reply.fail("The route is missing.");
        JSONArray waypoints = route.optJSONArray("waypoints");
        if (waypoints == null || waypoints.length() == 0)
            return Reply.fail("The route has no waypoints.");
        JSONObject user = store.sessionUser(r.header("x-session"));
        String shareId = store.randomKey(6);
        String routeId = body.optString("routeid", "");
        if (routeId.isEmpty())
            routeId = route.optString("id", "shared-" + shareId);
        JSONObject shared = new JSONObject()
                .put("shareid", shareId)
                .put("routeid", routeId)
                .put("name", body.optString("name", ""))
                .put("sharedby", user == null ? JSONObject.NULL : user.getString("email"))
                .put("shared", System.currentTimeMillis())
                .put("route", route);
        store.sharedRoutes.put(shareId, shared);
        String url = "https://" + r.host + ":" + StubServer.PORT + "/routes/shared/" + shareId;
        return Reply.ok(new JSONObject().put("shareid", shareId).put("url", url).put("routeid", routeId));
    }
}
