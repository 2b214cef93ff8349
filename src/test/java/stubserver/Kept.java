package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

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

    /** What the Store holds, read under its lock. */
    private static <T> T read(Function<Store, T> what) {
        Store store = store();
        synchronized (store) {
            return what.apply(store);
        }
    }

    /** The invoice details the app sent (users/invoicedetails), in the order received. */
    public static List<JSONObject> invoices() {
        return read(s -> new ArrayList<>(s.invoices));
    }

    /** The configuration last sent from that device (deviceconfig), or null. */
    public static JSONObject device(String androidId) {
        return read(s -> s.devices.get(androidId));
    }

    /** The navigation statistics the app sent (stats/waypoint). */
    public static List<JSONObject> waypointStats() {
        return read(s -> new ArrayList<>(s.waypointStats));
    }

    /** A route the app shared (routes/share), or null. */
    public static JSONObject sharedRoute(String shareId) {
        return read(s -> s.sharedRoutes.get(shareId));
    }

    /** The comments the app sent (routes/comment). */
    public static List<JSONObject> comments() {
        return read(s -> new ArrayList<>(s.comments));
    }

    /** The Endomondo workouts the app uploaded. */
    public static List<JSONObject> workouts() {
        return read(s -> new ArrayList<>(s.workouts));
    }

    /** The likes of "route:id" or "waypoint:id". */
    public static List<JSONObject> likes(String key) {
        return read(s -> new ArrayList<>(s.votes.getOrDefault(key, new ArrayList<>())));
    }
}
