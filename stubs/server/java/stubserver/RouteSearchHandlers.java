// Stand-in for the route search of the app's back end (api.example): answers
// SearchRoutesTask's request from the routes the Store keeps (seeded from seed.json). Issue 11.
package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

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
     * routes/search (PUT), body {locales[], tags[], sort {field, order}, from, size}: the active
     * routes whose names, descriptions or tags hold every text term and that carry one of the
     * tags (when given), sorted by currentscore, updated or name_pl/name_en, one page of them as
     * {success, routes: [{id, doc}], from, size, total}.
     */
    private Reply search(Request r) throws JSONException {
        JSONObject req = r.json();
        List<String> terms = lowerCase(req.optJSONArray("locales"));
        List<String> tags = lowerCase(req.optJSONArray("tags"));

        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject route : store.routes.values()) {
            if (!route.optBoolean("active", true))
                continue;
            if (!holdsAll(route, terms))
                continue;
            if (!tags.isEmpty() && !hasAnyTag(route, tags))
                continue;
            hits.add(route);
        }

        JSONObject sort = req.optJSONObject("sort");
        Comparator<JSONObject> order = sort == null ? null : comparator(sort.optString("field"));
        if (order != null)
            hits.sort("desc".equals(sort.optString("order")) ? order.reversed() : order);

        int from = Math.max(0, req.optInt("from", 0));
        int size = Math.max(0, Math.min(MAX_PAGE, req.optInt("size", 10)));
        JSONArray page = new JSONArray();
        for (int i = from; i < hits.size() && i < from + size; i++)
            page.put(store.routeEnvelope(hits.get(i).getString("id")));

        return Reply.json(200, new JSONObject().put("success", true).put("routes", page)
                .put("from", from).put("size", page.length()).put("total", hits.size()));
    }

    private static Comparator<JSONObject> comparator(String field) {
        switch (field) {
            case "currentscore":
                return Comparator.comparingLong(d -> d.optLong("currentscore", 0));
            case "updated":
                return Comparator.comparingLong(d -> d.optLong("updated", d.optLong("created", 0)));
            case "name_pl":
            case "name_en":
                return Comparator.comparing(d -> d.optString(field, "").toLowerCase(Locale.ROOT));
            default:
                return null; // geo and best match: the stored order
        }
    }

    private static boolean holdsAll(JSONObject route, List<String> terms) {
        if (terms.isEmpty())
            return true;
        StringBuilder text = new StringBuilder();
        for (String key : new String[] {"name_pl", "name_en", "description_pl", "description_en"})
            text.append(route.optString(key, "")).append('\n');
        JSONArray tags = route.optJSONArray("tags");
        for (int i = 0; tags != null && i < tags.length(); i++)
            text.append(tags.optString(i)).append('\n');
        String haystack = text.toString().toLowerCase(Locale.ROOT);
        for (String term : terms)
            if (!haystack.contains(term))
                return false;
        return true;
    }

    private static boolean hasAnyTag(JSONObject route, List<String> wanted) {
        JSONArray tags = route.optJSONArray("tags");
        for (int i = 0; tags != null && i < tags.length(); i++)
            if (wanted.contains(tags.optString(i).replace("#", "").trim().toLowerCase(Locale.ROOT)))
                return true;
        return false;
    }

    private static List<String> lowerCase(JSONArray arr) {
        List<String> list = new ArrayList<>();
        for (int i = 0; arr != null && i < arr.length(); i++) {
            String s = arr.optString(i, "").replace("#", "").trim().toLowerCase(Locale.ROOT);
            if (!s.isEmpty())
                list.add(s);
        }
        return list;
    }
}
