// Stand-in for the back end's users/features endpoint: what the signed-in user has, such as the
// active promotion the promo code screen lists. It answers the "features" the Store keeps with the
// account (a seeded account may have its own in seed.json), with the active promotion of the
// seed's settings wherever the account has none of its own.
package stubserver;

import org.json.JSONException;
import org.json.JSONObject;

import stubserver.StubServer.Reply;
import stubserver.StubServer.Request;

final class FeaturesHandlers {

    private final Store store;

    FeaturesHandlers(Store store) {
        this.store = store;
    }

    void register(StubServer s) {
        s.route("backend.example", "/users/features", this::features);
    }

    /** GET users/features with x-session: hits.features = {activepromo: {items: [{description}]}}; 401 without a session. */
    private Reply features(Request r) throws JSONException {
        JSONObject user = store.sessionUser(r.header("x-session"));
        if (user == null)
            return Reply.error(401, "Please sign in.");
        JSONObject own = user.optJSONObject("features");
        JSONObject features = own == null ? new JSONObject() : new JSONObject(own.toString());
        if (!features.has("activepromo"))
            features.put("activepromo", store.settings.getJSONObject("activepromo"));
        return Reply.ok(new JSONObject().put("features", features));
    }
}
