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
