package eu.cylavio.ridewithme.tasks;

import android.os.AsyncTask;
import android.util.Log;

import eu.cylavio.ridewithme.MyApplication;
import eu.cylavio.ridewithme.common.RideWithMeRoute;
import eu.cylavio.ridewithme.common.SortStruct;
import eu.cylavio.ridewithme.http.HttpConnectionResult;
import eu.cylavio.ridewithme.http.HttpHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Searches the server's routes: PUT https://api.example:5001/routes/search with one JSON request
 * holding every parameter (a null sort is left out), and hands one page of results to the
 * listener on the UI thread. The listener always gets a result object; its routes are null when
 * the search failed.
 */
public class SearchRoutesTask extends AsyncTask<String, Void, SearchForRoutesTaskResult> {

    private static final String TAG = "SearchRoutesTask";
    public static final String SEARCH_URL = "https://api.example:5001/routes/search";
    private static final int READ_TIMEOUT = 15000;

    private final SortStruct sort;
    private final int from;
    private final int size;
    private final SearchForRoutesTaskResult.SearchRoutesTaskResultsListener listener;

    /**
     * @param sort null for the server's order
     * @param from offset of the page
     * @param size page size
     */
    public SearchRoutesTask(SortStruct sort, int from, int size,
                            SearchForRoutesTaskResult.SearchRoutesTaskResultsListener listener) {
        this.sort = sort;
        this.from = Math.max(0, from);
        this.size = Math.max(0, size);
        this.listener = listener;
    }

    /** The request body. Keys: sort {field, order}, from, size; only from and size always. */
    public JSONObject buildRequest() throws JSONException {
        JSONObject req = new JSONObject();
        if (sort != null && sort.field != null)
            req.put("sort", sort.toJson());
        req.put("from", from);
        req.put("size", size);
        return req;
    }

    @Override
    protected SearchForRoutesTaskResult doInBackground(String... params) {
        SearchForRoutesTaskResult result = new SearchForRoutesTaskResult();
        result.from = from;
        try {
            HttpConnectionResult conn = HttpHelper.openHttpsConnection(SEARCH_URL, buildRequest(), "PUT", READ_TIMEOUT);
            result.httpresult = conn.code;
            JSONObject reply = SearchWaypointsTask.readReply(TAG, conn);
            if (reply != null)
                parseReply(reply, result);
        } catch (JSONException e) {
            Log.d(TAG, "search failed, unreadable reply: " + e.getMessage());
            result.routes = null;
        }
        return result;
    }

    /**
     * Reads {"success": true, "routes": [{"id": .., "doc": {..}}, ..], "from": 0, "size": 10,
     * "total": 3}. A reply with "success": false is a failure; routes without an id or without a
     * waypoints list are left out.
     */
    static void parseReply(JSONObject reply, SearchForRoutesTaskResult result) {
        if (reply.has("success") && !reply.optBoolean("success", false)) {
            result.routes = null;
            return;
        }
        List<RideWithMeRoute> list = new ArrayList<>();
        JSONArray arr = reply.optJSONArray("routes");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.optJSONObject(i);
                if (item == null)
                    continue;
                RideWithMeRoute route = RideWithMeRoute.fromJson(item);
                if (route != null && route.id != null && route.waypointsNotNull())
                    list.add(route);
            }
        }
        result.routes = list;
        result.from = reply.optInt("from", result.from);
        result.size = Math.min(reply.optInt("size", list.size()), list.size());
        result.total = reply.optInt("total", result.from + list.size());
    }

    @Override
    protected void onPostExecute(SearchForRoutesTaskResult result) {
        super.onPostExecute(result);
        if (result.httpresult == HttpURLConnection.HTTP_UNAUTHORIZED && MyApplication.context != null)
            HttpConnectionResult.processUnauthorizedByContext(result.httpresult, MyApplication.context);
        if (listener != null)
            listener.gotResults(result);
    }
}
