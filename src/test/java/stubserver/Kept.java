package stubserver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** For tests: what the running server replacement keeps, read under the Store's lock. */
public final class Kept {
    private Kept() {
    }

    private static Store store() {
        StubServer.ensureStarted();
        return StubServer.running;
    }

    /** A route as the server hands it to the app ({id, doc} with its waypoints). */
    public static JSONObject route(String id) throws JSONException {
        synchronized (store()) {
            return store().routeEnvelope(id);
        }
    }

    /** The invoice details the app sent (users/invoicedetails), in the order received. */
    public static List<JSONObject> invoices() {
        synchronized (store()) {
            return new ArrayList<>(store().invoices);
        }
    }

    /** The configuration last sent from that device (deviceconfig), or null. */
    public static JSONObject device(String androidId) {
        synchronized (store()) {
            return store().devices.get(androidId);
        }
    }

    /** The navigation statistics the app sent (stats/waypoint). */
    public static List<JSONObject> waypointStats() {
        synchronized (store()) {
            return new ArrayList<>(store().waypointStats);
        }
    }

    /** A route the app shared (routes/share), or null. */
    public static JSONObject sharedRoute(String shareId) {
        synchronized (store()) {
            return store().sharedRoutes.get(shareId);
        }
    }

    /** The comments the app sent (routes/comment). */
    public static List<JSONObject> comments() {
        synchronized (store()) {
            return new ArrayList<>(store().comments);
        }
    }

    /** The Endomondo workouts the app uploaded. */
    public static List<JSONObject> workouts() {
        synchronized (store()) {
            return new ArrayList<>(store().workouts);
        }
    }

    /** The likes of "route:id" or "waypoint:id". */
    public static List<JSONObject> likes(String key) {
        synchronized (store()) {
            return new ArrayList<>(store().votes.getOrDefault(key, new ArrayList<>()));
        }
    }
}
