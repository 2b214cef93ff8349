// Stand-in for the route search of the app's back end (api.example): answers
// SearchRoutesTask's request from the routes the Store keeps (seeded from seed.json).
package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubserver.StubServer.Reply;
import stubserver.StubServer.Request;

final class RouteSearchHandlers {

    private static final int MAX_PAGE = 100;

    private final Store store;

    RouteSearchHandlers(Store store) {
        this.store = store;
    }

    void register(StubServer s) {
        s.route("api.example", "/routes/search", this::search);
    }

    /**
     * routes/search (PUT), body {sort {field, order}, from, size}: the active routes, sorted by
     * currentscore when that is the sort field (else in the stored order), one page of them as
     * {success, routes: [{id, doc}], from, size, total}.
     */
    private Reply search(Request r) throws JSONException {
        JSONObject req = r.json();

        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject route : store.routes.values()) {
            if (route.optBoolean("active", true))
                hits.add(route);
        }

        JSONObject sort = req.optJSONObject("sort");
        if (sort != null && "currentscore".equals(sort.optString("field"))) {
            Comparator<JSONObject> order = Comparator.comparingLong(d -> d.optLong("currentscore", 0));
            hits.sort("desc".equals(sort.optString("order")) ? order.reversed() : order);
        }

        int from = Math.max(0, req.optInt("from", 0));
        int size = Math.max(0, Math.min(MAX_PAGE, req.optInt("size", 10)));
        JSONArray page = new JSONArray();
        for (int i = from; i < hits.size() && i < from + size; i++)
            page.put(store.routeEnvelope(hits.get(i).getString("id")));

        return Reply.json(200, new JSONObject().put("success", true).put("routes", page)
                .put("from", from).put("size", page.length()).put("total", hits.size()));
    }
}
