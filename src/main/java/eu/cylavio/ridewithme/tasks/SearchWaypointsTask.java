package eu.cylavio.ridewithme.tasks;

import android.os.AsyncTask;
import android.util.Log;

import eu.cylavio.ridewithme.MyApplication;
import eu.cylavio.ridewithme.common.RideWithMeWaypoint;
import eu.cylavio.ridewithme.common.RideWithMeWaypointOrdered;
import eu.cylavio.ridewithme.common.SortStruct;
import eu.cylavio.ridewithme.common.filters.CategoriesFilter;
import eu.cylavio.ridewithme.common.filters.FreeCommercialFilter;
import eu.cylavio.ridewithme.common.filters.LocationDistanceFilter;
import eu.cylavio.ridewithme.http.HttpConnectionResult;
import eu.cylavio.ridewithme.http.HttpHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Searches the server's waypoints: PUT https://api.example:5001/waypoints/search with one JSON
 * request holding every parameter (null parameters and inactive filters are left out), and hands
 * one page of results to the listener on the UI thread. The listener always gets a result object;
 * its waypoints are null when the search failed.
 */
public class SearchWaypointsTask extends AsyncTask<String, Void, SearchForWaypointsTaskResult> {

    private static final String TAG = "SearchWaypointsTask";
    public static final String SEARCH_URL = "https://api.example:5001/waypoints/search";
    private static final int READ_TIMEOUT = 15000;

    /** Which waypoints by their hidden flag: all, hidden ones only, or visible ones only. */
    public enum SearchWaypointsType {BOTH, HIDDEN_ONLY, NOT_HIDDEN_ONLY}

    private final String lang;
    private final List<String> locales;
    private final List<String> tags;
    private final List<String> skipIds;
    private final LocationDistanceFilter distanceFilter;
    private final CategoriesFilter categoriesFilter;
    private final FreeCommercialFilter freeCommercialFilter;
    private final SortStruct sort;
    private final SearchWaypointsType type;
    private final int from;
    private final int size;
    private final SearchForWaypointsTaskResult.SearchWaypointsTaskResultsListener listener;

    /**
     * @param lang     language of the names/descriptions the text terms are looked for in
     *                 ("pl", "en"); null for all languages
     * @param locales  text terms looked for in names and descriptions
     * @param tags     terms looked for in tags
     * @param skipIds  ids never to return
     * @param sort     null for the best-match order
     * @param from     offset of the page
     * @param size     page size
     */
    public SearchWaypointsTask(String lang, List<String> locales, List<String> tags, List<String> skipIds,
                               LocationDistanceFilter distanceFilter, CategoriesFilter categoriesFilter,
                               FreeCommercialFilter freeCommercialFilter, SortStruct sort,
                               SearchWaypointsType type, int from, int size,
                               SearchForWaypointsTaskResult.SearchWaypointsTaskResultsListener listener) {
        this.lang = lang;
        this.locales = locales;
        this.tags = tags;
        this.skipIds = skipIds;
        this.distanceFilter = distanceFilter;
        this.categoriesFilter = categoriesFilter;
        this.freeCommercialFilter = freeCommercialFilter;
        this.sort = sort;
        this.type = type != null ? type : SearchWaypointsType.BOTH;
        this.from = Math.max(0, from);
        this.size = Math.max(0, size);
        this.listener = listener;
    }

    /**
     * The request body. Keys: lang, locales, tags, skipids, geo {lat, lon, distance,
     * distance_m}, categorycodes, free, commercial, sort {field, order, lat, lon}, type, from,
     * size. Only from, size and type are always present.
     */
    public JSONObject buildRequest() throws JSONException {
        JSONObject req = new JSONObject();
        if (lang != null)
            req.put("lang", lang);
        putTerms(req, "locales", locales);
        putTerms(req, "tags", tags);
        if (skipIds != null && !skipIds.isEmpty()) {
            JSONArray arr = new JSONArray();
            for (String id : skipIds)
                if (id != null)
                    arr.put(id);
            req.put("skipids", arr);
        }
        if (distanceFilter != null && distanceFilter.isActive() && distanceFilter.getDistanceInMeters() >= 0)
            req.put("geo", distanceFilter.toJson());
        // An inactive filter, or one with every category selected, does not restrict anything.
        if (categoriesFilter != null && categoriesFilter.isActive() && !categoriesFilter.isAllSelected())
            req.put("categorycodes", categoriesFilter.toJson());
        if (freeCommercialFilter != null && freeCommercialFilter.isActive() && !freeCommercialFilter.isAllSelected()) {
            req.put("free", freeCommercialFilter.isFreeSelected());
            req.put("commercial", freeCommercialFilter.isCommercialSelected());
        }
        if (sort != null && sort.field != null)
            req.put("sort", sort.toJson());
        req.put("type", type.name());
        req.put("from", from);
        req.put("size", size);
        return req;
    }

    /** Puts the non-empty, trimmed terms under key; nothing when there are none. */
    private static void putTerms(JSONObject req, String key, List<String> terms) throws JSONException {
        if (terms == null)
            return;
        JSONArray arr = new JSONArray();
        for (String t : terms) {
            if (t != null && !t.trim().isEmpty())
                arr.put(t.trim());
        }
        if (arr.length() > 0)
            req.put(key, arr);
    }

    @Override
    protected SearchForWaypointsTaskResult doInBackground(String... params) {
        SearchForWaypointsTaskResult result = new SearchForWaypointsTaskResult();
        result.from = from;
        try {
            HttpConnectionResult conn = HttpHelper.openHttpsConnection(SEARCH_URL, buildRequest(), "PUT", READ_TIMEOUT);
            result.httpresult = conn.code;
            JSONObject reply = readReply(TAG, conn);
            if (reply != null)
                parseReply(reply, result);
        } catch (JSONException e) {
            Log.d(TAG, "search failed, unreadable reply: " + e.getMessage());
            result.waypoints = null;
        }
        return result;
    }

    /** The reply of a search as JSON; null (logged under tag) when it is not HTTP 200 or is empty. */
    static JSONObject readReply(String tag, HttpConnectionResult conn) throws JSONException {
        if (conn.code != HttpURLConnection.HTTP_OK) {
            Log.d(tag, "search failed, HTTP " + conn.code);
            return null;
        }
        String response = HttpHelper.readFromHttpStandardOutput(conn.is);
        if (response == null || response.trim().isEmpty()) {
            Log.d(tag, "search failed, empty reply");
            return null;
        }
        return new JSONObject(response);
    }

    /**
     * Reads {"success": true, "waypoints": [{"id": .., "doc": {..}}, ..], "from": 0, "size": 10,
     * "total": 37}. A reply with "success": false is a failure; missing waypoints mean none
     * matched; missing numbers are taken from the request and the list.
     */
    static void parseReply(JSONObject reply, SearchForWaypointsTaskResult result) throws JSONException {
        if (reply.has("success") && !reply.optBoolean("success", false)) {
            result.waypoints = null;
            return;
        }
        List<RideWithMeWaypoint> list = new ArrayList<>();
        JSONArray arr = reply.optJSONArray("waypoints");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.optJSONObject(i);
                if (item == null)
                    continue;
                RideWithMeWaypointOrdered wp = RideWithMeWaypointOrdered.fromJson(item);
                if (wp != null && wp.isValid())
                    list.add(wp);
            }
        }
        result.waypoints = list;
        result.from = reply.optInt("from", result.from);
        // size is the number of waypoints in this page (the next page starts at from + size, and
        // 0 ends the paging), so it never exceeds what was actually read.
        result.size = Math.min(reply.optInt("size", list.size()), list.size());
        result.total = reply.optInt("total", result.from + list.size());
    }

    @Override
    protected void onPostExecute(SearchForWaypointsTaskResult result) {
        super.onPostExecute(result);
        if (result.httpresult == HttpURLConnection.HTTP_UNAUTHORIZED && MyApplication.context != null)
            HttpConnectionResult.processUnauthorizedByContext(result.httpresult, MyApplication.context);
        if (listener != null)
            listener.gotResults(result);
    }
}
