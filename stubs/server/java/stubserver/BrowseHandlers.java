// Stand-in for the back end's waypoint search and likes: PUT api.example/waypoints/search
// filters, sorts and pages the stored waypoints by every field SearchWaypointsTask sends;
// PUT api.example/waypoints/vote and /routes/vote keep one like per user and device and
// count it in the item's currentscore.
package stubserver;

import java.text.Collator;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubserver.StubServer.Reply;
import stubserver.StubServer.Request;

final class BrowseHandlers {

    /** The code of a waypoint without categories (CategoryHelper.DEFAULT_CATEGORY). */
    private static final String DEFAULT_CATEGORY = "other";

    private final Store store;

    BrowseHandlers(Store store) {
        this.store = store;
    }

    void register(StubServer s) {
        s.route("api.example", "/waypoints/search", this::searchWaypoints);
        s.route("api.example", "/waypoints/vote", r -> vote(r, store.waypoints, "waypoint"));
        s.route("api.example", "/routes/vote", r -> vote(r, store.routes, "route"));
    }

    // ---- search

    /**
     * Body: lang, locales[] (terms looked for in names and descriptions, in lang when given),
     * tags[] (terms looked for in tags), skipids[], geo {lat, lon, distance_m | distance},
     * categorycodes[], free, commercial, sort {field, order, lat, lon}, type (BOTH, HIDDEN_ONLY,
     * NOT_HIDDEN_ONLY), from, size. Every term must be found where it was asked for (a term in
     * both lists in either place). Reply: {success, waypoints: [{id, doc}], from, size, total}.
     */
    private Reply searchWaypoints(Request r) throws JSONException {
        JSONObject q = r.json();
        JSONObject user = store.sessionUser(r.header("x-session"));
        String viewer = user == null ? null : user.getString("email");
        String lang = q.optString("lang", "").trim().toLowerCase(Locale.ROOT);
        Set<String> textTerms = terms(q.optJSONArray("locales"));
        Set<String> tagTerms = terms(q.optJSONArray("tags"));
        Set<String> skip = strings(q.optJSONArray("skipids"));
        JSONObject geo = q.optJSONObject("geo");
        double[] geoPoint = geo == null ? null : new double[] {geo.getDouble("lat"), geo.getDouble("lon")};
        double geoMetres = geo == null ? -1 : geo.has("distance_m") ? geo.getDouble("distance_m") : metres(geo.optString("distance"));
        Set<String> categories = q.has("categorycodes") ? strings(q.getJSONArray("categorycodes")) : null;
        boolean free = q.optBoolean("free", true), commercial = q.optBoolean("commercial", true);
        String type = q.optString("type", "BOTH");
        int from = Math.max(0, q.optInt("from", 0));
        int size = Math.max(0, q.optInt("size", 10));

        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject w : store.waypoints.values()) {
            if (!w.optBoolean("active", true) || skip.contains(w.getString("id")))
                continue;
            if (w.optBoolean("isprivate", false) && !w.optString("owner_email").equalsIgnoreCase(String.valueOf(viewer)))
                continue;
            boolean hidden = w.optBoolean("hidden", false);
            if (type.equals("HIDDEN_ONLY") && !hidden || type.equals("NOT_HIDDEN_ONLY") && hidden)
                continue;
            boolean paid = isCommercial(w);
            if (paid ? !commercial : !free)
                continue;
            if (categories != null && !hasAny(categoriesOf(w), categories))
                continue;
            if (geoPoint != null && (geoMetres < 0 || !w.has("location") || Directions.metres(geoPoint, Directions.latLon(w)) > geoMetres))
                continue;
            if (relevance(w, lang, textTerms, tagTerms) < 0)
                continue;
            hits.add(w);
        }

        hits.sort(order(q.optJSONObject("sort"), lang, textTerms, tagTerms, geoPoint));
        JSONArray page = new JSONArray();
        for (int i = from; i < hits.size() && i < from + size; i++)
            page.put(store.waypointEnvelope(hits.get(i).getString("id")));
        return Reply.json(200, new JSONObject().put("success", true).put("waypoints", page)
                .put("from", from).put("size", page.length()).put("total", hits.size()));
    }

    /** Free unless marked commercial with a price above 0.01 (RideWithMeWaypoint.isCommercial). */
    private static boolean isCommercial(JSONObject w) {
        return w.optBoolean("commercial", false) && w.optDouble("commercialprice", 0) > 0.01;
    }

    private static Set<String> categoriesOf(JSONObject w) throws JSONException {
        Set<String> codes = strings(w.optJSONArray("categorycodes"));
        if (codes.isEmpty())
            codes.add(DEFAULT_CATEGORY);
        return codes;
    }

    private static boolean hasAny(Set<String> a, Set<String> b) {
        for (String x : a)
            if (b.contains(x))
                return true;
        return false;
    }

    /**
     * How well the waypoint matches the terms: each found term counts 3 in a name, 2 in a tag and
     * 1 in a description (the best place counts); -1 when some term is not found where it was
     * asked for; 0 without terms.
     */
    private static int relevance(JSONObject w, String lang, Set<String> textTerms, Set<String> tagTerms) throws JSONException {
        List<String> names = new ArrayList<>(), descriptions = new ArrayList<>();
        for (String l : lang.isEmpty() ? new String[] {"pl", "en"} : new String[] {lang}) {
            names.add(norm(w.optString("name_" + l)));
            descriptions.add(norm(w.optString("description_" + l)));
        }
        List<String> tags = new ArrayList<>();
        for (String t : strings(w.optJSONArray("tags")))
            tags.add(norm(t.replace("#", "")));
        Set<String> all = new LinkedHashSet<>(textTerms);
        all.addAll(tagTerms);
        int score = 0;
        for (String term : all) {
            int best = 0;
            if (textTerms.contains(term)) {
                if (containsIn(names, term)) best = 3;
                else if (containsIn(descriptions, term)) best = 1;
            }
            if (tagTerms.contains(term) && containsIn(tags, term))
                best = Math.max(best, 2);
            if (best == 0)
                return -1;
            score += best;
        }
        return score;
    }

    private static boolean containsIn(List<String> texts, String term) {
        for (String t : texts)
            if (t.contains(term))
                return true;
        return false;
    }

    /** The sort the request asks for; ties and "mostaccurate" (or no sort) fall back to likes, then id. */
    private static Comparator<JSONObject> order(JSONObject sort, String lang, Set<String> textTerms, Set<String> tagTerms,
                                                double[] geoPoint) throws JSONException {
        String field = sort == null ? "mostaccurate" : sort.optString("field", "mostaccurate");
        boolean desc = sort == null || sort.optString("order", "asc").equals("desc");
        Comparator<JSONObject> byScore = Comparator.comparingLong(w -> w.optLong("currentscore", 0));
        Comparator<JSONObject> main;
        switch (field) {
            case "geo": {
                double[] p = sort.has("lat") && sort.has("lon") ? new double[] {sort.getDouble("lat"), sort.getDouble("lon")} : geoPoint;
                main = p == null ? byScore.reversed() : Comparator.comparingDouble(w -> distance(p, w));
                break;
            }
            case "updated":
                main = Comparator.comparingLong(w -> w.optLong("updated", w.optLong("created", 0)));
                break;
            case "name_pl":
            case "name_en": {
                Collator collator = Collator.getInstance(new Locale(field.substring(5)));
                collator.setStrength(Collator.SECONDARY);
                Comparator<String> byName = collator::compare;
                Comparator<String> names = desc ? byName.reversed() : byName;
                // Waypoints without a name in that language go last either way.
                return Comparator.comparing((JSONObject w) -> w.optString(field).trim().isEmpty())
                        .thenComparing(w -> w.optString(field).trim(), names)
                        .thenComparing(byScore.reversed()).thenComparing(w -> w.optString("id"));
            }
            case "currentscore":
                main = byScore;
                break;
            default: // mostaccurate
                main = Comparator.comparingInt(w -> relevanceOrZero(w, lang, textTerms, tagTerms));
                main = main.thenComparing(byScore);
                break;
        }
        if (desc)
            main = main.reversed();
        return main.thenComparing(byScore.reversed()).thenComparing(w -> w.optString("id"));
    }

    private static double distance(double[] p, JSONObject w) {
        try {
            return w.has("location") ? Directions.metres(p, Directions.latLon(w)) : Double.MAX_VALUE;
        } catch (JSONException e) {
            return Double.MAX_VALUE;
        }
    }

    private static int relevanceOrZero(JSONObject w, String lang, Set<String> textTerms, Set<String> tagTerms) {
        try {
            return Math.max(0, relevance(w, lang, textTerms, tagTerms));
        } catch (JSONException e) {
            return 0;
        }
    }

    /** "15km", "800m", "800" → metres; -1 when unreadable (LocationDistanceFilter's forms). */
    private static double metres(String distance) {
        String d = distance.trim().toLowerCase(Locale.ROOT).replace(",", ".");
        double factor = 1;
        if (d.endsWith("km")) {
            factor = 1000;
            d = d.substring(0, d.length() - 2);
        } else if (d.endsWith("m")) {
            d = d.substring(0, d.length() - 1);
        }
        try {
            double v = Double.parseDouble(d.trim());
            return v < 0 ? -1 : v * factor;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Lower case without diacritics ("Łąka" → "laka"), so terms match however they are typed. */
    static String norm(String s) {
        String n = Normalizer.normalize(s.toLowerCase(Locale.ROOT), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return n.replace('ł', 'l');
    }

    private static Set<String> terms(JSONArray arr) throws JSONException {
        Set<String> result = new LinkedHashSet<>();
        for (String t : strings(arr)) {
            String n = norm(t.replace("#", "")).trim();
            if (!n.isEmpty())
                result.add(n);
        }
        return result;
    }

    private static Set<String> strings(JSONArray arr) throws JSONException {
        Set<String> result = new LinkedHashSet<>();
        for (int i = 0; arr != null && i < arr.length(); i++)
            if (!arr.isNull(i))
                result.add(arr.getString(i));
        return result;
    }

    // ---- likes

    /**
     * Body {id, uid, vote}; needs a session. vote true adds the user's like unless this user or
     * this device (uid) already liked the item ("alreadyrated"); vote false takes it back, or
     * answers "notrated" when there is none. Reply hits {id, vote, currentscore}.
     */
    private Reply vote(Request r, Map<String, JSONObject> items, String kind) throws JSONException {
        JSONObject user = store.sessionUser(r.header("x-session"));
        if (user == null)
            return Reply.error(401, "Please sign in.");
        JSONObject body = r.json();
        String id = body.optString("id");
        JSONObject item = items.get(id);
        if (item == null)
            return refuse("unknownid", "There is no " + kind + " " + id + ".");
        String email = user.getString("email");
        String uid = body.optString("uid").trim();
        List<JSONObject> likes = store.votes.computeIfAbsent(kind + ":" + id, k -> new ArrayList<>());
        // This user's like, or else one given on this device.
        JSONObject mine = null;
        for (JSONObject like : likes)
            if (like.getString("email").equals(email))
                mine = like;
        for (JSONObject like : likes)
            if (mine == null && !uid.isEmpty() && like.getString("uid").equals(uid))
                mine = like;
        long score = item.optLong("currentscore", 0);
        if (body.optBoolean("vote", true)) {
            if (mine != null)
                return refuse("alreadyrated", "You have already liked this " + kind + ".");
            likes.add(new JSONObject().put("email", email).put("uid", uid).put("ts", System.currentTimeMillis()));
            score++;
        } else {
            if (mine == null)
                return refuse("notrated", "You have not liked this " + kind + ".");
            likes.remove(mine);
            score = Math.max(0, score - 1);
        }
        item.put("currentscore", score);
        return Reply.ok(new JSONObject().put("id", id).put("vote", body.optBoolean("vote", true)).put("currentscore", score));
    }

    private static Reply refuse(String code, String message) throws JSONException {
        return Reply.json(200, new JSONObject().put("success", false).put("code", code).put("message", message));
    }
}
