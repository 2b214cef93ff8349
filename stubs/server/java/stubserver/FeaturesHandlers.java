// Stand-in for the back end's users/features endpoint (issue 12): what the signed-in user has,
// such as the active promotion the promo code screen lists. It answers from the "features" the
// Store keeps with the account (seeded accounts have one in seed.json; others have none); and
// users/invoices, the invoice details a user sent through users/invoicedetails.
package stubserver;

import org.json.JSONArray;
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
        s.route("backend.example", "/users/invoices", this::invoices);
    }

    /** GET users/features with x-session: hits.features = {activepromo: {items: [{description}]}}; 401 without a session. */
    private Reply features(Request r) throws JSONException {
        JSONObject user = store.sessionUser(r.header("x-session"));
        if (user == null)
            return Reply.error(401, "Please sign in.");
        JSONObject features = user.optJSONObject("features");
        return Reply.ok(new JSONObject().put("features", features == null ? new JSONObject() : new JSONObject(features.toString())));
    }

    /** GET users/invoices with x-session: hits.invoices = the invoice details this user sent; 401 without a session. */
    private Reply invoices(Request r) throws JSONException {
        JSONObject user = store.sessionUser(r.header("x-session"));
        if (user == null)
            return Reply.error(401, "Please sign in.");
        JSONArray mine = new JSONArray();
        for (JSONObject invoice : store.invoices)
            if (user.getString("email").equals(invoice.opt("user_email")))
                mine.put(invoice);
        return Reply.ok(new JSONObject().put("invoices", mine));
    }
}
