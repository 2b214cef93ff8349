// Stand-in for the back end's route comments endpoint: keeps each comment the app sends from the
// goodbye window in the Store and answers from it.
package stubserver;

import org.json.JSONException;
import org.json.JSONObject;

import stubserver.StubServer.Reply;
import stubserver.StubServer.Request;

final class CommentHandlers {

    private final Store store;

    private CommentHandlers(Store store) {
        this.store = store;
    }

    static void register(StubServer s, Store store) {
        CommentHandlers h = new CommentHandlers(store);
        s.route("api.example", "/routes/comment", h::comment);
    }

    /**
     * routes/comment (POST), body {routeref, comment, publish, uid, email, timestamp}; signed in
     * or not (x-session names the author when given). Replies hits {comment_id, routeref,
     * comments: how many the route has now}.
     */
    private Reply comment(Request r) throws JSONException {
        JSONObject body = r.json();
        String routeref = body.optString("routeref").trim();
        String text = body.optString("comment").trim();
        if (routeref.isEmpty())
            return Reply.fail("The route is missing.");
        if (text.isEmpty())
            return Reply.fail("The comment is empty.");
        JSONObject user = store.sessionUser(r.header("x-session"));
        JSONObject comment = new JSONObject()
                .put("comment_id", store.comments.size() + 1)
                .put("routeref", routeref)
                .put("comment", text)
                .put("publish", body.optBoolean("publish", false))
                .put("uid", body.optString("uid"))
                .put("user_email", user != null ? user.getString("email") : body.optString("email"))
                .put("known_route", store.routes.containsKey(routeref))
                .put("received", System.currentTimeMillis());
        store.comments.add(comment);
        int count = 0;
        for (JSONObject c : store.comments)
            if (c.getString("routeref").equals(routeref))
                count++;
        return Reply.ok(new JSONObject().put("comment_id", comment.getInt("comment_id"))
                .put("routeref", routeref).put("comments", count));
    }
}
