package eu.cylavio.ridewithme.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import eu.cylavio.ridewithme.MyApplication;
import eu.cylavio.ridewithme.http.HttpConnectionResult;
import eu.cylavio.ridewithme.http.HttpHelper;
import eu.cylavio.ridewithme.tasks.UserFeatures;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user: backend session key, user id, email, name, the password for automatic
 * sign-in and the user's features. Everything lives in the SharedPreferences named PREFS_NAME,
 * so it survives a restart; it is read when asked for, through the context given or else the
 * application context (MyApplication.context). Without any context the getters answer empty.
 */
public class MyProfile {
    public static final String PREFS_NAME = "my_profile";

    private static final String KEY_SESSION_KEY = "session_key";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_UID = "uid";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_NAME = "name";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_HEAD_ICON = "head_icon";
    private static final String KEY_GPLUS = "signed_in_by_gplus";
    private static final String KEY_FEATURES = "user_features";

    static final String USER_FEATURES_URL = "https://backend.example:5001/users/features";

    /** Set when the current session comes from a Google sign-in. */
    public boolean signedInByGooglePlus = false;
    /** Cover picture of the navigation drawer's header, filled after a Facebook/Google sign-in. */
    public String urlNavHeaderBg = "";

    private Context context;
    private boolean flagsLoaded = false;
    private String parsedFeaturesJson;
    private UserFeatures parsedFeatures = new UserFeatures();

    public MyProfile(Context context) {
        if (context != null) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            prefs(null);
        }
    }

    private SharedPreferences prefs(Context ctx) {
        Context c = ctx != null ? ctx : MyApplication.context != null ? MyApplication.context : context;
        if (c == null)
            return null;
        SharedPreferences p = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (!flagsLoaded) {
            // the first time the preferences can be read, the public flag gets its saved value
            flagsLoaded = true;
            if (p.getBoolean(KEY_GPLUS, false))
                signedInByGooglePlus = true;
        }
        return p;
    }

    private String getString(Context ctx, String key) {
        SharedPreferences p = prefs(ctx);
        if (p == null)
            return "";
        String value = p.getString(key, "");
        return value != null ? value : "";
    }

    // ---- saved credentials (automatic sign-in) ----

    /** The email of the last sign-in, "" when none; never null. */
    public String getSavedDisplayEmail(Context ctx) {
        return getString(ctx, KEY_EMAIL);
    }

    /** The password kept for automatic sign-in, "" when none; never null. */
    public String getSavedPassword(Context ctx) {
        return getString(ctx, KEY_PASSWORD);
    }

    public void setSavedPassword(Context ctx, String password) {
        SharedPreferences p = prefs(ctx);
        if (p != null)
            p.edit().putString(KEY_PASSWORD, password != null ? password : "").apply();
    }

    // ---- the session ----

    /**
     * Keeps what a successful login reply says: session key, user id, email, name, head icon
     * and, when the reply carries one, the password for the next automatic sign-in. A Google
     * sign-in keeps no password (SignInActivity clears it). Then asks the server for the user's
     * features.
     */
    public void ProcessLoginOk(Activity activity, RegisterResult result) {
        if (result == null)
            return;
        SharedPreferences p = prefs(activity);
        if (p == null)
            return;

        boolean byGoogle = result.RequestAction == RegisterAction.DO_GPLUS_LOGIN;
        String email = result.UserEmail != null ? result.UserEmail : "";
        String previousEmail = p.getString(KEY_EMAIL, "");

        SharedPreferences.Editor editor = p.edit();
        editor.putString(KEY_SESSION_KEY, result.Sessionkey != null ? result.Sessionkey : "");
        editor.putLong(KEY_USER_ID, result.UserId);
        editor.putString(KEY_UID, result.Uid != null ? result.Uid : "");
        editor.putString(KEY_EMAIL, email);
        editor.putString(KEY_NAME, result.UserName != null ? result.UserName : "");
        editor.putString(KEY_HEAD_ICON, result.FbHeadicon != null ? result.FbHeadicon : "");
        editor.putBoolean(KEY_GPLUS, byGoogle);
        editor.remove(KEY_FEATURES);
        if (byGoogle) {
            editor.putString(KEY_PASSWORD, "");
        } else if (result.Password != null && !result.Password.isEmpty()) {
            editor.putString(KEY_PASSWORD, result.Password);
        } else if (!email.equalsIgnoreCase(previousEmail)) {
            // a password kept for another account must not be tried with this email
            editor.putString(KEY_PASSWORD, "");
        }
        editor.commit();
        signedInByGooglePlus = byGoogle;

        refreshUserFeatures(activity);
    }

    /** The key sent as the x-session header; "" without a session, never null. */
    public String getBackendSessionKey() {
        return getString(null, KEY_SESSION_KEY);
    }

    public boolean backedSessionValid() {
        return !getBackendSessionKey().isEmpty();
    }

    /** The signed-in user's email, "" when none; never null. */
    public String getDisplayEmail() {
        return getString(null, KEY_EMAIL);
    }

    /** The signed-in user's name, "" when none; never null. */
    public String getDisplayName() {
        return getString(null, KEY_NAME);
    }

    public long getUserId() {
        SharedPreferences p = prefs(null);
        return p != null ? p.getLong(KEY_USER_ID, 0) : 0;
    }

    /** The user's picture from the login reply (fb_headicon), "" when none. */
    public String getHeadIconUrl() {
        return getString(null, KEY_HEAD_ICON);
    }

    /**
     * Drops the session (as on a 401): the key and the features go; the saved email and password
     * stay, so the sign-in screen can sign in again by itself.
     */
    public void clearSession(Context ctx) {
        SharedPreferences p = prefs(ctx);
        if (p != null)
            p.edit().remove(KEY_SESSION_KEY).remove(KEY_FEATURES).commit();
    }

    /** Signs out: forgets the session and the saved credentials. */
    public void signOut(Context ctx) {
        SharedPreferences p = prefs(ctx);
        if (p != null)
            p.edit().clear().commit();
        signedInByGooglePlus = false;
        urlNavHeaderBg = "";
    }

    // ---- user features ----

    /** Never null; without a session or before the server answered it has no active promotion. */
    public synchronized UserFeatures getUserFeatures() {
        String json = getString(null, KEY_FEATURES);
        if (!json.equals(parsedFeaturesJson)) {
            UserFeatures features = new UserFeatures();
            if (!json.isEmpty()) {
                try {
                    features = UserFeatures.fromJson(new JSONObject(json));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            parsedFeatures = features;
            parsedFeaturesJson = json;
        }
        return parsedFeatures;
    }

    /** Keeps the features object of a server reply ({"activepromo":{"items":[...]}}). */
    public void setUserFeatures(Context ctx, JSONObject features) {
        SharedPreferences p = prefs(ctx);
        if (p != null)
            p.edit().putString(KEY_FEATURES, features != null ? features.toString() : "").apply();
    }

    /**
     * Asks the server (GET USER_FEATURES_URL with the session) for the user's features and keeps
     * them, if the session is still the same when the answer comes.
     */
    public void refreshUserFeatures(Context ctx) {
        if (!backedSessionValid())
            return;
        new LoadUserFeaturesTask(this, ctx != null ? ctx.getApplicationContext() : null).execute();
    }

    private static class LoadUserFeaturesTask extends AsyncTask<Void, Void, JSONObject> {
        private final MyProfile profile;
        private final Context ctx;
        private final String sessionKey;

        LoadUserFeaturesTask(MyProfile profile, Context ctx) {
            this.profile = profile;
            this.ctx = ctx;
            this.sessionKey = profile.getBackendSessionKey();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            HttpConnectionResult result = HttpHelper.openHttpsConnection(USER_FEATURES_URL);
            if (result.code != 200)
                return null;
            String response = HttpHelper.readFromHttpStandardOutput(result.is);
            try {
                JSONObject responseObj = new JSONObject(response);
                if (!responseObj.optBoolean("success", false))
                    return null;
                JSONObject hits = responseObj.optJSONObject("hits");
                return hits != null ? hits.optJSONObject("features") : null;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject features) {
            if (features != null && sessionKey.equals(profile.getBackendSessionKey()))
                profile.setUserFeatures(ctx, features);
        }
    }
}
