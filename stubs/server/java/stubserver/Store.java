// Stand-in for the back ends' databases: the server replacement's data, kept in memory (users,
// sessions, waypoints, routes, media files, devices, invoices, coupons, workouts, sent mails),
// seeded from seed.json and files/ in the data folder. Callers hold the Store's lock.
package stubserver;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Store {

    // The tokens the Google sign-in and Facebook login stand-ins (stubs/android) hand the app.
    static final String GOOGLE_ID_TOKEN_PREFIX = "local-google-idtoken:";
    static final String FACEBOOK_TOKEN_PREFIX = "local-fb-token:";

    /** The email a Google ID token names, or null when it is not a token of the stand-in. */
    static String emailFromGoogleIdToken(String token) {
        return emailAfter(GOOGLE_ID_TOKEN_PREFIX, token);
    }

    /** The email a Facebook access token names, or null when it is not a token of the stand-in. */
    static String emailFromFacebookToken(String token) {
        return emailAfter(FACEBOOK_TOKEN_PREFIX, token);
    }

    private static String emailAfter(String prefix, String token) {
        if (token == null || !token.startsWith(prefix))
            return null;
        String email = token.substring(prefix.length()).trim().toLowerCase();
        return email.contains("@") ? email : null;
    }

    static final class Blob {
        final byte[] bytes;
        final String contentType;
        final long modified;

        Blob(byte[] bytes, String contentType, long modified) {
            this.bytes = bytes;
            this.contentType = contentType;
            this.modified = modified;
        }
    }

    final File dataDir;
    JSONObject settings = new JSONObject();
    /** email → {user_id, email, name, password, cover, headicon, provider, created}. */
    final Map<String, JSONObject> users = new LinkedHashMap<>();
    /** session key → email. */
    final Map<String, String> sessions = new HashMap<>();
    /** device uid (login's uid) → emails that signed in on it. */
    final Map<String, Set<String>> deviceAccounts = new HashMap<>();
    /** waypoint id → flat document (the fields RideWithMeWaypoint.fromJson reads under "doc", plus id). */
    final Map<String, JSONObject> waypoints = new LinkedHashMap<>();
    /** route id → flat document; "waypoints" holds the waypoint ids in order. */
    final Map<String, JSONObject> routes = new LinkedHashMap<>();
    /** media id → file (images, audio, video), served by the download endpoints. */
    final Map<String, Blob> files = new HashMap<>();
    /** android id → last device configuration sent. */
    final Map<String, JSONObject> devices = new LinkedHashMap<>();
    final List<JSONObject> invoices = new ArrayList<>();
    final List<JSONObject> coupons = new ArrayList<>();
    final List<JSONObject> workouts = new ArrayList<>();
    /** Mails the server would have sent (password resets). */
    final List<JSONObject> mails = new ArrayList<>();
    /** error reports the app sent. */
    final List<JSONObject> errors = new ArrayList<>();
    /** Endomondo auth token → email. */
    final Map<String, String> endomondoTokens = new HashMap<>();
    private long nextUserId = 1;
    private long nextWorkoutId = 1;
    private final SecureRandom random = new SecureRandom();

    private Store(File dataDir) {
        this.dataDir = dataDir;
    }

    static Store load(File dataDir) {
        Store store = new Store(dataDir);
        try {
            File[] media = new File(dataDir, "files").listFiles();
            if (media != null)
                for (File f : media)
                    store.files.put(f.getName(), new Blob(Files.readAllBytes(f.toPath()), contentType(f.getName()), f.lastModified()));
            JSONObject seed = new JSONObject(new String(Files.readAllBytes(new File(dataDir, "seed.json").toPath()), StandardCharsets.UTF_8));
            store.settings = seed.getJSONObject("settings");
            JSONArray users = seed.getJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                JSONObject u = users.getJSONObject(i);
                u.put("email", u.getString("email").toLowerCase());
                u.put("provider", "seed");
                store.users.put(u.getString("email"), u);
                store.nextUserId = Math.max(store.nextUserId, u.getLong("user_id") + 1);
            }
            JSONArray waypoints = seed.getJSONArray("waypoints");
            for (int i = 0; i < waypoints.length(); i++)
                store.addWaypoint(waypoints.getJSONObject(i));
            JSONArray routes = seed.getJSONArray("routes");
            for (int i = 0; i < routes.length(); i++)
                store.addRoute(routes.getJSONObject(i));
        } catch (Exception e) {
            throw new IllegalStateException("cannot read the server replacement's data in " + dataDir, e);
        }
        return store;
    }

    static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".wav")) return "audio/wav";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".txt")) return "text/plain; charset=utf-8";
        return "application/octet-stream";
    }

    String randomKey(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b)
            s.append(String.format("%02x", x));
        return s.toString();
    }

    // ---- accounts and sessions

    JSONObject user(String email) {
        return email == null ? null : users.get(email.trim().toLowerCase());
    }

    JSONObject addUser(String email, String name, String password, String provider) throws JSONException {
        JSONObject u = new JSONObject()
                .put("user_id", nextUserId++)
                .put("email", email.trim().toLowerCase())
                .put("name", name)
                .put("password", password)
                .put("provider", provider)
                .put("created", System.currentTimeMillis());
        users.put(u.getString("email"), u);
        return u;
    }

    String newSession(String email) {
        String key = randomKey(16);
        sessions.put(key, email);
        return key;
    }

    /** The user a session key belongs to, or null. */
    JSONObject sessionUser(String key) {
        return key == null ? null : user(sessions.get(key.trim()));
    }

    /** https URL of a stored media file on the media host. */
    String mediaUrl(String kind, String id) {
        return "https://" + settings.optString("media_host", "api.example") + ":" + StubServer.PORT + "/" + kind + "/download/" + id;
    }

    String addFile(byte[] bytes, String contentType, String extension) {
        String id = "up-" + randomKey(8) + extension;
        files.put(id, new Blob(bytes, contentType, System.currentTimeMillis()));
        return id;
    }

    // ---- waypoints and routes

    void addWaypoint(JSONObject doc) throws JSONException {
        fillMedia(doc, "image", "imagesize", null);
        fillMedia(doc, "imageh", "imagehsize", null);
        fillMedia(doc, "imagev", "imagevsize", null);
        fillMedia(doc, "audio_pl", "audio_pl_size", "audio_pl_duration");
        fillMedia(doc, "audio_en", "audio_en_size", "audio_en_duration");
        fillMedia(doc, "video", "videosize", null);
        waypoints.put(doc.getString("id"), doc);
    }

    /** Whether a kept waypoint has this system code. */
    boolean hasSystemCode(String code) {
        for (JSONObject w : waypoints.values())
            if (code.equals(w.optString("systemcode")))
                return true;
        return false;
    }

    /** Adds a route; its total distance (m) and duration (min) come from its waypoints unless given. */
    void addRoute(JSONObject doc) throws JSONException {
        fillMedia(doc, "image", "imagesize", null);
        fillMedia(doc, "video", "videosize", null);
        for (String part : new String[] {"invitation_audio_pl", "invitation_audio_en", "goodbye_audio_pl", "goodbye_audio_en"})
            fillMedia(doc, part, part + "_size", null);
        JSONArray ids = doc.optJSONArray("waypoints");
        if (ids != null && !doc.has("totaldistance")) {
            double metres = 0;
            for (int i = 0; i + 1 < ids.length(); i++) {
                JSONObject a = waypoints.get(ids.getString(i)), b = waypoints.get(ids.getString(i + 1));
                if (a != null && b != null)
                    metres += Directions.metres(Directions.latLon(a), Directions.latLon(b));
            }
            doc.put("totaldistance", Math.round(metres));
            doc.put("totalduration", Math.round(Directions.seconds(metres, speedKmh()) / 60.0));
        }
        routes.put(doc.getString("id"), doc);
    }

    double speedKmh() {
        return settings.optDouble("directions_speed_kmh", 50);
    }

    /** Sets the size (and for WAV audio the duration in seconds) of a referenced media file. */
    private void fillMedia(JSONObject doc, String idField, String sizeField, String durationField) throws JSONException {
        Blob blob = doc.has(idField) && !doc.isNull(idField) ? files.get(doc.getString(idField)) : null;
        if (blob == null)
            return;
        if (!doc.has(sizeField))
            doc.put(sizeField, blob.bytes.length);
        if (durationField != null && !doc.has(durationField) && blob.bytes.length > 44
                && new String(blob.bytes, 8, 4, StandardCharsets.US_ASCII).equals("WAVE")) {
            int byteRate = ByteBuffer.wrap(blob.bytes, 28, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            doc.put(durationField, Math.round((blob.bytes.length - 44) * 100.0 / byteRate) / 100.0);
        }
    }

    /** {"id", "doc"}: the envelope RideWithMeWaypoint.fromJson reads. */
    JSONObject waypointEnvelope(String id) throws JSONException {
        JSONObject doc = waypoints.get(id);
        return doc == null ? null : new JSONObject().put("id", id).put("doc", new JSONObject(doc.toString()));
    }

    /** {"id", "doc"}: the envelope RideWithMeRoute.fromJson reads, its waypoints expanded with their order. */
    JSONObject routeEnvelope(String id) throws JSONException {
        JSONObject stored = routes.get(id);
        if (stored == null)
            return null;
        JSONObject doc = new JSONObject(stored.toString());
        JSONArray expanded = new JSONArray();
        JSONArray ids = stored.optJSONArray("waypoints");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject w = waypointEnvelope(ids.getString(i));
            if (w != null) {
                w.put("order", i + 1);
                w.getJSONObject("doc").put("order", i + 1).put("id", w.getString("id"));
                expanded.put(w);
            }
        }
        doc.put("waypoints", expanded);
        return new JSONObject().put("id", id).put("doc", doc);
    }

    // ---- everything else the app sends

    long nextWorkoutId() {
        return nextWorkoutId++;
    }

    /** Records a device uid the user signed in on; returns the accounts seen on it, this one first. */
    List<String> signedInOn(String deviceUid, String email) {
        List<String> result = new ArrayList<>();
        result.add(email);
        if (deviceUid == null || deviceUid.isEmpty())
            return result;
        Set<String> accounts = deviceAccounts.computeIfAbsent(deviceUid, k -> new LinkedHashSet<>());
        accounts.add(email);
        for (String other : accounts)
            if (!other.equals(email))
                result.add(other);
        return result;
    }

    // ---- route comments

    /** Comments on routes (routes/comment), in the order received. */
    final List<JSONObject> comments = new ArrayList<>();

    // ---- navigation statistics

    /** What stats/waypoint was sent: {email, waypointid, routeid, audioid, action, timestamp, received}. */
    final List<JSONObject> waypointStats = new ArrayList<>();

    // ---- shared routes

    /** share id → {shareid, routeid, name, sharedby, shared, route: the route's document}. */
    final Map<String, JSONObject> sharedRoutes = new LinkedHashMap<>();

    // ---- likes of waypoints and routes (BrowseHandlers)

    /** "waypoint:<id>" or "route:<id>" → its likes, {email, uid (device), ts} each. */
    final Map<String, List<JSONObject>> votes = new HashMap<>();
}
