package eu.cylavio.ridewithme.http;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import eu.cylavio.ridewithme.common.MyFrapServerError;
import eu.cylavio.ridewithme.common.VersionInformation;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports an error to the server (PUT https://backend.example:5001/errors/report), best effort:
 * failures are only logged. One report at a time: a report raised while another is being sent
 * (e.g. by the sending connection itself) is dropped, so a failing report cannot start new ones
 * without end.
 */
public class SendErrorToServerTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = "SendErrorToServerTask";
    private static final String URL_STR = "https://backend.example:5001/errors/report";
    private static final AtomicBoolean sending = new AtomicBoolean(false);

    private final JSONObject postObj;

    /**
     * @param ctx        may be null; when given, the app version replaces appVersion if that is
     *                   null or empty
     * @param deviceId   the device's id (or a placeholder)
     * @param appVersion the app version, "na" when unknown
     */
    public SendErrorToServerTask(Context ctx, String deviceId, String appVersion, MyFrapServerError error) {
        if ((appVersion == null || appVersion.isEmpty()) && ctx != null)
            appVersion = VersionInformation.GetAppVersion(ctx);
        postObj = new JSONObject();
        try {
            postObj.put("uid", deviceId);
            postObj.put("appver", appVersion);
            postObj.put("platform", "android");
            postObj.put("device", Build.MANUFACTURER + " " + Build.MODEL);
            postObj.put("sdk", Build.VERSION.SDK_INT);
            postObj.put("error", error != null ? error.toJson() : new JSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        if (!sending.compareAndSet(false, true))
            return false;
        try {
            HttpConnectionResult result = HttpHelper.openHttpsConnection(
                    URL_STR, postObj, "PUT", HttpHelper.DEFAULT_READ_TIMEOUT);
            String response = HttpHelper.readFromHttpStandardOutput(result.is);
            if (result.code != 200) {
                Log.d(TAG, "error report not accepted: " + result.code);
                return false;
            }
            JSONObject responseObj = new JSONObject(response);
            return responseObj.optBoolean("success", false);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        } finally {
            sending.set(false);
        }
    }
}
