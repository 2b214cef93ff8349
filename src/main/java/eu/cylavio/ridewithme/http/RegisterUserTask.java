/*
 * Sends one account request to the backend (password login, Facebook or Google+ login,
 * registration or password reset) and delivers the parsed outcome to a listener. The constructor
 * picks the URL and an optional JSON body from the RegisterAction. doInBackground sends the
 * request through HttpHelper and has ProcessResult map the reply into a RegisterResult.
 * onPostExecute then passes that result to the listener on the main thread.
 */
package eu.cylavio.ridewithme.http;

import android.os.AsyncTask;

import eu.cylavio.ridewithme.common.RegisterAccount;
import eu.cylavio.ridewithme.common.RegisterAction;
import eu.cylavio.ridewithme.common.RegisterResult;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterUserTask extends AsyncTask<String, Void, RegisterResult> {

    // Interface to communicate with caller when we have the result
    public interface RegisterUserTaskResponseListener {
        /**
         * Called once per run from onPostExecute. The argument is null when the request fails or
         * the reply is not JSON.
         */
        void registerUserTaskResponseReceived(RegisterResult result);
    }

    private final RegisterUserTaskResponseListener listener;
    private String urlStr;
    /**
     * Stays null for PASSWORD_RESET and for any action without a case below. In those cases
     * doInBackground sends a GET with no body.
     */
    private JSONObject postObj = null;
    private final String oauth;
    private final RegisterAction action;

    public RegisterUserTask(String name,
                            String email,
                            String password,
                            String oauth,
                            String regCode,
                            String deviceUid,
                            String version_name,
                            RegisterUserTaskResponseListener listener,
                            RegisterAction action) {
        this.oauth = oauth;
        this.action = action;
        switch (this.action) {
            case DO_LOGIN:
                // Only the email is URL-encoded here, and it keeps its case. regCode, version_name
                // and deviceUid are concatenated as given.
                urlStr = "https://backend.example:5001/users/login?regcode="
                        + regCode
                        + "&email="
                        + encodeQueryParam(email)
                        + "&appver="
                        + version_name
                        + "&loginaction=dologin&uid="
                        + deviceUid;
                // the password travels in the body, not in the logged URL
                postObj = new JSONObject();
                try {
                    postObj.put("password",password);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case DO_FB_LOGIN:
                urlStr = "https://backend.example:5001/users/login?"
                        + "appver="
                        + version_name
                        + "&loginaction=fblogin&uid="
                        + deviceUid;
                postObj = new JSONObject();
                try {
                    // The token is sent in the body under a key that names the provider. The
                    // Google+ case below uses gplus_idtoken instead.
                    postObj.put("fb_oauth",oauth);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case DO_GPLUS_LOGIN:
                urlStr = "https://backend.example:5001/users/login?"
                        + "appver="
                        + version_name
                        + "&loginaction=gpluslogin&uid="
                        + deviceUid;
                postObj = new JSONObject();
                try {
                    postObj.put("gplus_idtoken",oauth);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case DO_REGISTER:
                urlStr = "https://backend.example:5001/users/register";
                postObj = new JSONObject();
                try {
                    postObj.put("email",email.toLowerCase());
                    postObj.put("name",name);
                    postObj.put("password",password);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case PASSWORD_RESET:
                // Reset carries no body, so the lowercased address travels only in the query.
                urlStr = "https://backend.example:5001/users/login?email="
                        + encodeQueryParam(email.toLowerCase())
                        + "&resetpassword=1"
                        + "&appver="
                        + version_name
                        + "&loginaction=passreset";
                break;
            // Any other action leaves urlStr and postObj null.
            default:
                break;
        }
        this.listener = listener;
    }

    // Escapes a value for use in a URL query; null stays null so concatenation yields "null"
    private static String encodeQueryParam(String value) {
        if (value == null)
            return null;
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    @Override
    protected RegisterResult doInBackground(String... params) {
        RegisterResult result = null;
        try {
            HttpConnectionResult connResult;
            // With a body, the three-argument overload sends a PUT; without one, the request is a
            // GET.
            if (postObj != null)
                connResult = HttpHelper.openHttpsConnection(
                        urlStr, postObj, HttpHelper.DEFAULT_READ_TIMEOUT);
            else
                connResult = HttpHelper.openHttpsConnection(
                        urlStr);

            String response = HttpHelper.readFromHttpStandardOutput(connResult.is);
            // A non-200 reply leaves the body "", so parsing throws here. result then stays null
            // and the listener receives null.
            JSONObject responseObj = new JSONObject(response);

            result = ProcessResult(responseObj);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onPostExecute(RegisterResult result) {
        super.onPostExecute(result);
        listener.registerUserTaskResponseReceived(result);
    }

    /**
     * Success starts false and becomes true only when the reply has success true. message is
     * copied either way, and hits is read only on success. Each field is copied only when present
     * and not JSON null, so absent fields keep the defaults from RegisterResult. A JSONException
     * part way through, such as a users entry without user_name, returns the result with only the
     * fields set so far.
     */
    private RegisterResult ProcessResult(JSONObject responseObj) {
        RegisterResult result = new RegisterResult(action);
        result.Success = false;
        try {
            if (responseObj.has("success") && !responseObj.isNull("success"))
                result.Success = responseObj.getBoolean("success");
            if (responseObj.has("message") && !responseObj.isNull("message"))
                result.Message = responseObj.getString("message");
            if (result.Success) {
                if (responseObj.has("hits") && !responseObj.isNull("hits")) {
                    JSONObject hitsObj = responseObj.getJSONObject("hits");
                    if (hitsObj.has("action") && !hitsObj.isNull("action"))
                        result.Action = hitsObj.getString("action");
                    if (hitsObj.has("uid") && !hitsObj.isNull("uid"))
                        result.Uid = hitsObj.getString("uid");
                    if (hitsObj.has("users") && !hitsObj.isNull("users")) {
                        JSONArray usersJa = hitsObj.getJSONArray("users");
                        // Each users entry must supply user_id as a long and user_name. For
                        // example, [{"user_id":7,"user_name":"a"}] adds one RegisterAccount.
                        for (int j = 0; j < usersJa.length(); j++) {
                            RegisterAccount userAccount = new RegisterAccount(usersJa.getJSONObject(j).getLong("user_id"),
                                    usersJa.getJSONObject(j).getString("user_name"));
                            result.Users.add(userAccount);
                        }
                    }
                    if (hitsObj.has("sessionkey") && !hitsObj.isNull("sessionkey"))
                        result.Sessionkey = hitsObj.getString("sessionkey");
                    if (hitsObj.has("user_email") && !hitsObj.isNull("user_email"))
                        result.UserEmail = hitsObj.getString("user_email");
                    if (hitsObj.has("user_name") && !hitsObj.isNull("user_name"))
                        result.UserName = hitsObj.getString("user_name");
                    if (hitsObj.has("user_id") && !hitsObj.isNull("user_id"))
                        result.UserId = hitsObj.getLong("user_id");
                    if (hitsObj.has("fb_headicon") && !hitsObj.isNull("fb_headicon"))
                        result.FbHeadicon = hitsObj.getString("fb_headicon");
                    if (hitsObj.has("password")  && !hitsObj.isNull("password"))
                        result.Password = hitsObj.getString("password");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
}
