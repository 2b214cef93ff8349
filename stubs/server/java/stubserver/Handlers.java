// Stand-in for the endpoints of the app's back ends and of the outside services it calls
// (Facebook Graph cover, Google+ people cover, Endomondo upload): each handler reads what the
// app sends, keeps it in the Store and answers from the Store. register() lists them all.
package stubserver;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubserver.StubServer.Reply;
import stubserver.StubServer.Request;

/**
 * Answers the app's HTTP calls to its back ends and to outside services from one shared in-memory
 * Store. register() binds each host and path prefix to a handler, and also passes the same Store
 * to the other handler classes so they can add their own routes. Each handler reads the Request's
 * query, headers, body or path remainder (r.rest), checks them, may record something in the Store,
 * and builds a Reply. Password sign-in, registration and social sign-in all end in loginOk, which
 * opens a session with newSession. Handlers that need an account look it up from the x-session
 * header with store.sessionUser. Images uploaded through rawupload go into store.files;
 * createCommunityWaypoint accepts them by id, and the download routes serve them.
 */
final class Handlers {

    private final Store store;
    private final File dataDir;

    Handlers(Store store, File dataDir) {
        this.store = store;
        this.dataDir = dataDir;
    }

    /** The endpoints: host ("*" = any) and path (it and everything below it) → handler. */
    void register(StubServer s) {
        s.route("backend.example", "/users/login", this::login);
        s.route("backend.example", "/users/register", this::register);
        s.route("backend.example", "/users/invoicedetails", this::invoiceDetails);
        s.route("backend.example", "/deviceconfig", this::deviceConfig);
        s.route("backend.example", "/errors/report", this::errorReport);
        s.route("api.carpool.example", "/coupon/generate", this::generateCoupon);
        s.route("carpool.example", "/privacypolicy.txt", r -> fileText("privacypolicy.txt"));
        s.route("api.example", "/waypoints/communitycreate", this::createCommunityWaypoint);
        s.route("api.example", "/image/rawupload", this::uploadImage);
        s.route("*", "/image/download", this::download);
        s.route("*", "/audio/download", this::download);
        s.route("*", "/video/download", this::download);
        s.route("routes.example", "/direction/calculate", this::directions);
        s.route("graph.facebook.com", "", this::facebookCover);
        s.route("www.googleapis.com", "/plus/v1/people", this::googleCover);
        s.route("api.mobile.endomondo.com", "/mobile/auth", this::endomondoAuth);
        s.route("api.mobile.endomondo.com", "/mobile/track", this::endomondoTrack);
        new FeaturesHandlers(store).register(s);
        CommentHandlers.register(s, store);
        new NavigationHandlers(store).register(s);
        new RouteSearchHandlers(store).register(s); // routes/search
        ShareHandlers.register(s, store); // routes/share
        new BrowseHandlers(store).register(s); // waypoint search, likes
    }

    // ---- accounts

    /** users/login?loginaction=dologin|fblogin|gpluslogin|passreset; dologin's password comes in the body. */
    private Reply login(Request r) throws JSONException {
        switch (r.query("loginaction")) {
            case "dologin": {
                JSONObject user = store.user(r.query("email"));
                if (user == null)
                    return Reply.fail("There is no account for " + r.query("email") + ".");
                String password = r.json().optString("password");
                if (!user.optString("password").equals(password))
                    return Reply.fail("Wrong password for " + user.getString("email") + ".");
                return loginOk(user, r.query("uid"), password);
            }
            case "fblogin":
                return socialLogin(Store.emailFromFacebookToken(r.json().optString("fb_oauth")), "facebook", r.query("uid"));
            case "gpluslogin":
                return socialLogin(Store.emailFromGoogleIdToken(r.json().optString("gplus_idtoken")), "google", r.query("uid"));
            case "passreset": {
                JSONObject user = store.user(r.query("email"));
                if (user == null)
                    return Reply.fail("There is no account for " + r.query("email") + ".");
                String code = store.randomKey(4);
                store.mails.add(new JSONObject().put("to", user.getString("email"))
                        .put("subject", "RideWithMe password reset").put("resetcode", code)
                        .put("sent", System.currentTimeMillis()));
                return Reply.ok(new JSONObject().put("action", "sendpassreset").put("user_email", user.getString("email")));
            }
            default:
                return Reply.fail("Unknown loginaction '" + r.query("loginaction") + "'.");
        }
    }

    /** Signs in (creating the account on first use) the email a stand-in's social token names. */
    private Reply socialLogin(String email, String provider, String deviceUid) throws JSONException {
        if (email == null)
            return Reply.fail("The " + provider + " sign-in token was not accepted.");
        JSONObject user = store.user(email);
        if (user == null)
            user = store.addUser(email, email.substring(0, email.indexOf('@')), "", provider);
        return loginOk(user, deviceUid, null);
    }

    private Reply loginOk(JSONObject user, String deviceUid, String password) throws JSONException {
        String email = user.getString("email");
        JSONArray accounts = new JSONArray();
        for (String account : store.signedInOn(deviceUid, email)) {
            JSONObject u = store.user(account);
            accounts.put(new JSONObject().put("user_id", u.getLong("user_id")).put("user_name", u.getString("name")));
        }
        JSONObject hits = new JSONObject()
                .put("action", "loginok")
                .put("uid", deviceUid == null || deviceUid.isEmpty() ? String.valueOf(user.getLong("user_id")) : deviceUid)
                .put("users", accounts)
                .put("sessionkey", store.newSession(email))
                .put("user_email", email)
                .put("user_name", user.getString("name"))
                .put("user_id", user.getLong("user_id"))
                .put("fb_headicon", store.mediaUrl("image", user.optString("headicon", store.settings.getString("default_headicon"))));
        if (password != null)
            hits.put("password", password);
        return Reply.ok(hits);
    }

    /** users/register, body {email, name, password}: creates the account and signs it in. */
    private Reply register(Request r) throws JSONException {
        JSONObject body = r.json();
        String email = body.optString("email").trim().toLowerCase();
        String name = body.optString("name").trim();
        String password = body.optString("password");
        if (!email.matches("[^@\\s]+@[^@\\s]+"))
            return Reply.fail("Please enter a valid email address.");
        if (password.isEmpty())
            return Reply.fail("Please choose a password.");
        if (store.user(email) != null)
            return Reply.fail("An account for " + email + " already exists.");
        JSONObject user = store.addUser(email, name.isEmpty() ? email.substring(0, email.indexOf('@')) : name, password, "email");
        return loginOk(user, r.query("uid"), password);
    }

    /** users/invoicedetails, body {companyname, taxid, address, email, phone, purchases[]}. */
    private Reply invoiceDetails(Request r) throws JSONException {
        JSONObject body = r.json();
        if (body.optString("companyname").trim().isEmpty())
            return Reply.fail("The company name is missing.");
        if (!body.optString("email").contains("@"))
            return Reply.fail("The contact email is missing.");
        JSONObject user = store.sessionUser(r.header("x-session"));
        JSONObject invoice = new JSONObject(body.toString())
                .put("invoice_id", store.invoices.size() + 1)
                .put("user_email", user == null ? JSONObject.NULL : user.getString("email"))
                .put("received", System.currentTimeMillis());
        store.invoices.add(invoice);
        return Reply.ok(new JSONObject().put("invoice_id", invoice.getInt("invoice_id"))
                .put("purchases", body.optJSONArray("purchases") == null ? 0 : body.getJSONArray("purchases").length()));
    }

    /** errors/report: an error the app met (SendErrorToServerTask), kept as sent. */
    private Reply errorReport(Request r) throws JSONException {
        store.errors.add(new JSONObject(r.json().toString()).put("received", System.currentTimeMillis()));
        return Reply.ok(new JSONObject().put("reports", store.errors.size()));
    }

    /** deviceconfig/<androidId>?email=, body: MyFriend JSON; needs the session of that email. */
    private Reply deviceConfig(Request r) throws JSONException {
        JSONObject user = store.sessionUser(r.header("x-session"));
        if (user == null)
            return Reply.error(401, "Please sign in.");
        if (r.rest.isEmpty())
            return Reply.fail("The device id is missing.");
        if (!user.getString("email").equalsIgnoreCase(r.query("email")))
            return Reply.fail("This device configuration belongs to another account.");
        JSONObject device = new JSONObject().put("android_id", r.rest).put("email", user.getString("email"))
                .put("config", r.json()).put("updated", System.currentTimeMillis());
        store.devices.put(r.rest, device);
        return Reply.ok(new JSONObject().put("android_id", r.rest).put("updated", device.getLong("updated")));
    }

    /** coupon/generate (POST {}); 401 without a valid x-session. */
    private Reply generateCoupon(Request r) throws JSONException {
        JSONObject user = store.sessionUser(r.header("x-session"));
        if (user == null)
            return Reply.error(401, "Please sign in.");
        JSONObject kind = store.settings.getJSONObject("coupon");
        String code = ("RWM-" + store.randomKey(3) + "-" + store.randomKey(3)).toUpperCase();
        JSONObject doc = new JSONObject().put("coupon", code)
                .put("coupontype", kind.getString("coupontype"))
                .put("description", kind.getString("description"))
                .put("user_email", user.getString("email"))
                .put("created", System.currentTimeMillis());
        store.coupons.add(doc);
        return Reply.ok(new JSONObject().put("result", new JSONObject().put("id", code).put("doc", doc)));
    }

    private Reply fileText(String name) throws Exception {
        return Reply.text(200, new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8));
    }

    // ---- waypoints and media

    /**
     * waypoints/communitycreate, body: the new waypoint's fields (name_*, description_*, location, image...);
     * the server gives it an id and a system code unique among the kept waypoints.
     */
    private Reply createCommunityWaypoint(Request r) throws JSONException {
        JSONObject doc = r.json();
        JSONObject loc = doc.optJSONObject("location");
        if (loc == null || !loc.has("lat") || !loc.has("lon"))
            return Reply.fail("The waypoint has no location.");
        if (doc.has("image") && !store.files.containsKey(doc.getString("image")))
            return Reply.fail("Unknown image " + doc.getString("image") + ".");
        long now = System.currentTimeMillis();
        String id = "community-" + store.randomKey(6);
        String systemCode;
        do
            systemCode = "CW_" + store.randomKey(3).toUpperCase();   // like the seeded KD_MARKET, MI_WINDMILL
        while (store.hasSystemCode(systemCode));
        doc.put("id", id).put("systemcode", systemCode).put("created", now).put("updated", now).put("currentscore", 0)
                .put("communitywaypoint", true).put("isprivate", false).put("commercial", false)
                .put("commercialprice", 0).put("hidden", false).put("active", true);
        if (doc.has("image"))
            doc.put("imagehost", r.host);
        store.addWaypoint(doc);
        return Reply.ok(new JSONObject().put("id", id).put("doc", doc));
    }

    /** image/rawupload: multipart/form-data with a part "file"; replies hits.uid. */
    private Reply uploadImage(Request r) throws JSONException {
        String type = r.header("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0)
            return Reply.fail("Expected multipart/form-data.");
        String boundary = type.substring(at + 9).split(";")[0].replace("\"", "").trim();
        byte[] file = null;
        String fileType = "";
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(r.body, delimiter, 0);
        while (pos >= 0) {
            int headersStart = pos + delimiter.length + 2;
            int headersEnd = indexOf(r.body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(r.body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (headersEnd < 0 || next < 0)
                break;
            String headers = new String(r.body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
            if (headers.matches("(?is).*content-disposition:[^\r\n]*name=\"file\".*")) {
                file = java.util.Arrays.copyOfRange(r.body, headersEnd + 4, next);
                for (String line : headers.split("\r\n"))
                    if (line.toLowerCase().startsWith("content-type:"))
                        fileType = line.substring(13).trim();
            }
            pos = next + 2;
        }
        if (file == null || file.length == 0)
            return Reply.fail("The part \"file\" is missing or empty.");
        boolean png = file.length > 3 && file[1] == 'P' && file[2] == 'N' && file[3] == 'G';
        String extension = png || fileType.contains("png") ? ".png" : ".jpg";
        fileType = extension.equals(".png") ? "image/png" : "image/jpeg";
        String uid = store.addFile(file, fileType, extension);
        return Reply.ok(new JSONObject().put("uid", uid).put("size", file.length));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    /** image|audio|video/download/<id>; HEAD gives x-last-modified-ts and Content-Length only. */
    private Reply download(Request r) throws JSONException {
        Store.Blob blob = store.files.get(r.rest);
        if (blob == null)
            return Reply.error(404, "No file " + r.rest + ".");
        return new Reply(200, blob.contentType, blob.bytes).header("x-last-modified-ts", Long.toString(blob.modified));
    }

    /** direction/calculate, body {ids:[waypoint ids in order]}: one great-circle leg per pair. */
    private Reply directions(Request r) throws JSONException {
        JSONArray ids = r.json().optJSONArray("ids");
        if (ids == null || ids.length() < 2)
            return Reply.fail("At least two waypoint ids are needed.");
        JSONArray directions = new JSONArray();
        JSONArray unknown = new JSONArray();
        for (int i = 0; i + 1 < ids.length(); i++) {
            JSONObject from = store.waypoints.get(ids.getString(i)), to = store.waypoints.get(ids.getString(i + 1));
            if (from == null || to == null) {
                unknown.put(from == null ? ids.getString(i) : ids.getString(i + 1));
                continue;
            }
            directions.put(new JSONObject()
                    .put("id", ids.getString(i) + "_" + ids.getString(i + 1) + "_bicycling") // RideWithMeRoute.generateDirectionsKey
                    .put("direction", Directions.leg(from, to, store.speedKmh())));
        }
        return Reply.ok(new JSONObject().put("directions", directions).put("unknown", unknown));
    }

    // ---- outside services

    /** graph.facebook.com/<id>?fields=cover&access_token=...: the token's account cover. */
    private Reply facebookCover(Request r) throws JSONException {
        // Unlike the Graph API, which gives the cover of the object the path names, this returns
        // the cover of the account the access token names, and only copies the path's id into the
        // reply.
        JSONObject user = store.user(Store.emailFromFacebookToken(r.query("access_token")));
        if (user == null)
            return Reply.json(400, new JSONObject().put("error", new JSONObject()
                    .put("message", "Invalid OAuth access token.").put("type", "OAuthException").put("code", 190)));
        return Reply.json(200, cover(user).put("id", r.rest));
    }

    /** www.googleapis.com/plus/v1/people/<id>?fields=cover, id = the account's email or user_id. */
    private Reply googleCover(Request r) throws JSONException {
        JSONObject user = store.user(r.rest);
        for (JSONObject u : store.users.values())
            if (user == null && String.valueOf(u.getLong("user_id")).equals(r.rest))
                user = u;
        if (user == null)
            return Reply.json(404, new JSONObject().put("error", new JSONObject().put("code", 404).put("message", "Not Found")));
        return Reply.json(200, cover(user).put("id", r.rest));
    }

    private JSONObject cover(JSONObject user) throws JSONException {
        String url = store.mediaUrl("image", user.optString("cover", store.settings.getString("default_cover")));
        return new JSONObject().put("cover", new JSONObject().put("coverPhoto", new JSONObject().put("url", url)));
    }

    /** /mobile/auth?email=&password=&country=&deviceId=&action=PAIR: lines, one authToken=... */
    private Reply endomondoAuth(Request r) throws JSONException {
        if (!r.query("action").equals("PAIR"))
            return Reply.text(200, "FAILED\nerror=unknown action\n");
        JSONObject user = store.user(r.query("email"));
        if (user == null || user.optString("password").isEmpty() || !user.getString("password").equals(r.query("password")))
            return Reply.text(200, "USER_UNKNOWN\n");
        String token = store.randomKey(12);
        store.endomondoTokens.put(token, user.getString("email"));
        return Reply.text(200, "OK\naction=PAIRED\nauthToken=" + token + "\nmeasure=METRIC\ndisplayName=" + user.getString("name")
                + "\nuserId=" + user.getLong("user_id") + "\n");
    }

    /** /mobile/track?authToken=&workoutId=&sport=&duration=&speed=&distance=, gzipped track lines. */
    private Reply endomondoTrack(Request r) throws Exception {
        String email = store.endomondoTokens.get(r.query("authToken"));
        if (email == null)
            return Reply.text(200, "AUTH_FAILED\n");
        byte[] raw = r.body;
        if (raw.length > 1 && (raw[0] & 0xff) == 0x1f && (raw[1] & 0xff) == 0x8b)
            raw = new GZIPInputStream(new ByteArrayInputStream(raw)).readAllBytes();
        JSONArray points = new JSONArray();
        for (String line : new String(raw, StandardCharsets.UTF_8).split("\n")) {
            String[] f = line.split(";", -1);
            if (f.length < 7)
                continue;
            points.put(new JSONObject().put("time", f[0]).put("instruction", f[1]).put("lat", f[2]).put("lon", f[3])
                    .put("distance", f[4]).put("speed", f[5]).put("alt", f[6]));
        }
        long id = store.nextWorkoutId();
        JSONObject workout = new JSONObject().put("id", id).put("email", email)
                .put("client_workout_id", r.query("workoutId")).put("sport", r.query("sport"))
                .put("duration", r.query("duration")).put("speed", r.query("speed")).put("distance", r.query("distance"))
                .put("points", points);
        store.workouts.add(workout);
        return Reply.text(200, "OK\nworkout.id=" + id + "\npoints=" + points.length() + "\n");
    }
}
