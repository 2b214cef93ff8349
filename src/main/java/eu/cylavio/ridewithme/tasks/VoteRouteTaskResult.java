package eu.cylavio.ridewithme.tasks;

import android.content.Context;
import android.content.Intent;

import eu.cylavio.ridewithme.R;
import eu.cylavio.ridewithme.common.AlertDialogHelper;

import java.net.HttpURLConnection;

/**
 * Outcome of one vote (or vote taken back) for a waypoint or a route, handed to the task's
 * callback and carried in the extras of the "rate"/"unrate" broadcast. apiresult is true when the
 * server took the vote; otherwise code says why ("alreadyrated": this user or device liked it
 * before; "notrated": there was no vote to take back; null: no usable answer) and httpresult is
 * the HTTP status (-1 when no answer came).
 */
public class VoteRouteTaskResult {

    public static final String CODE_ALREADY_RATED = "alreadyrated";
    public static final String CODE_NOT_RATED = "notrated";

    static final String EXTRA_ID = "id";
    static final String EXTRA_VOTE = "vote";
    static final String EXTRA_IS_WAYPOINT = "isWaypoint";
    static final String EXTRA_APIRESULT = "apiresult";
    static final String EXTRA_CODE = "code";
    static final String EXTRA_HTTPRESULT = "httpresult";
    static final String EXTRA_MESSAGE = "message";
    static final String EXTRA_CURRENTSCORE = "currentscore";

    /** The waypoint or route voted for. */
    public String id;
    /** true for a vote, false for taking one back. */
    public boolean vote;
    public boolean isWaypoint;
    public boolean apiresult = false;
    public String code;
    public int httpresult = -1;
    /** The server's own words on a refusal, if any. */
    public String message;
    /** The item's score after the vote as the server counts it; -1 when unknown. */
    public long currentscore = -1;

    public VoteRouteTaskResult() {
    }

    public void toIntent(Intent intent) {
        intent.putExtra(EXTRA_ID, id);
        intent.putExtra(EXTRA_VOTE, vote);
        intent.putExtra(EXTRA_IS_WAYPOINT, isWaypoint);
        intent.putExtra(EXTRA_APIRESULT, apiresult);
        intent.putExtra(EXTRA_CODE, code);
        intent.putExtra(EXTRA_HTTPRESULT, httpresult);
        intent.putExtra(EXTRA_MESSAGE, message);
        intent.putExtra(EXTRA_CURRENTSCORE, currentscore);
    }

    public static VoteRouteTaskResult fromIntent(Intent intent) {
        VoteRouteTaskResult r = new VoteRouteTaskResult();
        if (intent == null)
            return r;
        r.id = intent.getStringExtra(EXTRA_ID);
        r.vote = intent.getBooleanExtra(EXTRA_VOTE, true);
        r.isWaypoint = intent.getBooleanExtra(EXTRA_IS_WAYPOINT, true);
        r.apiresult = intent.getBooleanExtra(EXTRA_APIRESULT, false);
        r.code = intent.getStringExtra(EXTRA_CODE);
        r.httpresult = intent.getIntExtra(EXTRA_HTTPRESULT, -1);
        r.message = intent.getStringExtra(EXTRA_MESSAGE);
        r.currentscore = intent.getLongExtra(EXTRA_CURRENTSCORE, -1);
        return r;
    }

    public boolean isAlreadyRated() {
        return CODE_ALREADY_RATED.equals(code);
    }

    /**
     * Tells the user why the vote did not go through: already liked, nothing to take back, no
     * connection, or the server's message. Nothing for a success, nor for 401, where the task
     * has already sent the user to sign in.
     */
    public void showErrorMessage(Context ctx) {
        if (ctx == null || apiresult || httpresult == HttpURLConnection.HTTP_UNAUTHORIZED)
            return;
        String title = ctx.getString(R.string.text_error);
        String text;
        if (CODE_ALREADY_RATED.equals(code)) {
            title = ctx.getString(R.string.already_rated_title);
            text = ctx.getString(isWaypoint ? R.string.already_rated_waypoint_message : R.string.already_rated_route_message);
        } else if (CODE_NOT_RATED.equals(code)) {
            text = ctx.getString(R.string.not_rated_message);
        } else if (httpresult != HttpURLConnection.HTTP_OK) {
            text = ctx.getString(R.string.communication_error_message);
        } else if (message != null && !message.isEmpty()) {
            text = message;
        } else {
            text = ctx.getString(R.string.unknown_error_try_again);
        }
        AlertDialogHelper.showInformationMessage(ctx, title, text);
    }
}
