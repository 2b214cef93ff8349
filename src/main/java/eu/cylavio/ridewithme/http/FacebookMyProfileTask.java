/*
 * Fetches the signed-in user's cover photo URL from the Facebook Graph API in the background and
 * hands it to the maps screen. doInBackground asks only for the cover field and returns the nested
 * url or "". onPostExecute runs on the main thread: it stores the result in the shared profile
 * held by MapsActivityHelper and then calls loadNavHeaderIcons on the activity.
 */
package eu.cylavio.ridewithme.http;

import android.os.AsyncTask;

import eu.cylavio.ridewithme.activity.MapsActivity;
import eu.cylavio.ridewithme.common.MapsActivityHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookMyProfileTask extends AsyncTask<String, Void, String> {

    private final MapsActivity ctx;
    private final String userId;
    private final String accessToken;

    public FacebookMyProfileTask(MapsActivity ctx, String userId, String accessToken) {
        this.ctx = ctx;
        this.userId = userId;
        this.accessToken = accessToken;
    }

    @Override
    protected String doInBackground(String... params) {
        String coverPhoto = "";
        String profileUrl = String.format("https://graph.facebook.com/" +
                        "%s?fields=cover&access_token=%s",
                userId, accessToken);
        HttpConnectionResult result = HttpHelper.openHttpsConnection(profileUrl);
        result.processUnauthorized(ctx);
        String response = HttpHelper.readFromHttpStandardOutput(result.is);
        try {
            JSONObject fbMyProfile = new JSONObject(response);
            // Every level is checked with has() first, so a profile without a cover leaves
            // coverPhoto as "". An empty body from a failed request makes the parser throw, and
            // the catch keeps the same "" default.
            if (fbMyProfile.has("cover") &&
                    fbMyProfile.getJSONObject("cover").has("coverPhoto") &&
                    fbMyProfile.getJSONObject("cover").getJSONObject("coverPhoto").has("url"))
                coverPhoto = fbMyProfile.getJSONObject("cover")
                        .getJSONObject("coverPhoto").getString("url");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return coverPhoto;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        MapsActivityHelper.myProfile.urlNavHeaderBg = result;
        ctx.loadNavHeaderIcons();
    }
}
