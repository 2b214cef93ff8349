/*
 * A value object for an error report: three strings fixed at construction plus a creation time,
 * which toJson turns into an object with the keys message, origin, type and timestamp.
 */
package eu.cylavio.ridewithme.common;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An error report for the server: what happened, where (e.g. "Android_XX") and its kind
 * (e.g. "SSLVerify").
 */
public class MyFrapServerError {
    public final String message;
    public final String origin;
    public final String type;
    public final long timestamp;

    public MyFrapServerError(String message, String origin, String type) {
        this.message = message;
        this.origin = origin;
        this.type = type;
        // Set in epoch milliseconds from the device clock when the object is built, not when it is
        // sent.
        this.timestamp = System.currentTimeMillis();
    }

    public JSONObject toJson() {
        JSONObject jo = new JSONObject();
        try {
            // A null string makes put remove the key, so that field is left out of the JSON.
            jo.put("message", message);
            jo.put("origin", origin);
            jo.put("type", type);
            jo.put("timestamp", timestamp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo;
    }
}
