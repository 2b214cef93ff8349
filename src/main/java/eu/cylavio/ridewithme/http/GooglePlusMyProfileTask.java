/*
 * Fetches the signed-in user's cover photo URL from the Google+ people API in the background and
 * hands it to the maps screen. doInBackground requests only the cover field for personId and
 * returns the nested url or "". onPostExecute runs on the main thread: it writes the result into
 * the shared profile held by MapsActivityHelper before calling loadNavHeaderIcons on the activity.
 */
package eu.cylavio.ridewithme.http;

import android.os.AsyncTask;

import eu.cylavio.ridewithme.activity.MapsActivity;
import eu.cylavio.ridewithme.common.MapsActivityHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlusMyProfileTask extends AsyncTask<String, Void, String> {

    private final MapsActivity ctx;
    private final String personId;

    public GooglePlusMyProfileTask(MapsActivity ctx, String personId) {
        this.ctx= ctx;
        this.personId = personId;
    }

    @Override
    protected String doInBackground(String... params) {
        String coverPhoto = "";
        String profileUrl = String.format("https://www.googleapis.com/plus/v1/people/" +
                        "%s?fields=cover&key=YOUR_GOOGLE_API_KEY",
                personId);
        HttpConnectionResult result = HttpHelper.openHttpsConnection(profileUrl);
        result.processUnauthorized(ctx);
        String response = HttpHelper.readFromHttpStandardOutput(result.is);
        try {
            // A failed or non-200 request gives an empty body. Skipping the parse here returns ""
            // without going through a JSONException. A body that is present but lacks cover,
            // coverPhoto or url also ends as "".
            if (!response.isEmpty()) {
                JSONObject gMyProfile = new JSONObject(response);
                if (gMyProfile.has("cover") &&
                        gMyProfile.getJSONObject("cover").has("coverPhoto") &&
                        gMyProfile.getJSONObject("cover").getJSONObject("coverPhoto").has("url"))
                    coverPhoto = gMyProfile.getJSONObject("cover")
                            .getJSONObject("coverPhoto").getString("url");
            }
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
