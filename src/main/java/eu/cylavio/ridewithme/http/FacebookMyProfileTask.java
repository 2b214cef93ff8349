package eu.cylavio.ridewithme.http;

import android.os.AsyncTask;

import eu.cylavio.ridewithme.activity.MapsActivity;
import eu.cylavio.ridewithme.common.MapsActivityHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookMyProfileTask extends AsyncTask<String, Void, String> {

    private final MapsActivity ctx;
    private final String THE_USER_ID;
    private final String accessToken;

    public FacebookMyProfileTask(MapsActivity ctx, String theUserId, String accessToken) {
        this.ctx = ctx;
        this.THE_USER_ID = theUserId;
        this.accessToken = accessToken;
    }

    @Override
    protected String doInBackground(String... numbers) {
        String coverPhoto = "";
        String graphQlUrl = String.format("https://graph.facebook.com/" +
                        "%s?fields=cover&access_token=%s",
                THE_USER_ID, accessToken);
        HttpConnectionResult result = HttpHelper.openHttpsConnection(graphQlUrl);
        result.processUnauthorized(ctx);
        String response = HttpHelper.readFromHttpStandardOutput(result.is);
        try {
            JSONObject nMyProfile = new JSONObject(response);
            if (nMyProfile.has("cover") &&
                    nMyProfile.getJSONObject("cover").has("coverPhoto") &&
                    nMyProfile.getJSONObject("cover").getJSONObject("coverPhoto").has("url"))
                coverPhoto = nMyProfile.getJSONObject("cover")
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
