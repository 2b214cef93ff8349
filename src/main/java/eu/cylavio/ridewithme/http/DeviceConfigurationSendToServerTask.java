/*
 * Pushes one device's configuration to the backend on a worker thread and reduces the outcome to 1
 * or 0. The constructor fixes the target URL from the Android id and the lowercased, URI-encoded
 * user email. doInBackground serializes the device into a JSON body, sends it as a PUT through
 * HttpHelper with the default read timeout, and then reads a "success" flag from the reply.
 */
package eu.cylavio.ridewithme.http;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import eu.cylavio.ridewithme.common.MyFriend;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceConfigurationSendToServerTask extends AsyncTask<String, Void, Long> {

    private final Activity ctx;
    private final MyFriend device;
    private final String android_id;
    private final String urlStr;

    public DeviceConfigurationSendToServerTask(Activity ctx, String android_id, MyFriend device) {
        this.ctx = ctx;
        this.android_id = android_id;
        this.device = device;
        this.urlStr = "https://backend.example:5001/deviceconfig/" +
                android_id + "?email=" + Uri.encode(device.user_email.toLowerCase());
    }

    @Override
    protected Long doInBackground(String... params) {
        // Stays 0 unless the reply parses and carries success true. A non-200 answer yields an
        // empty body, new JSONObject("") throws, and the catch leaves 0.
        Long result = 0L;
        try {
            JSONObject postObj = new JSONObject();
            device.toJson(postObj);
            HttpConnectionResult connResult =
                    HttpHelper.openHttpsConnection(urlStr, postObj, HttpHelper.DEFAULT_READ_TIMEOUT);
            connResult.processUnauthorized(ctx);
            String response = HttpHelper.readFromHttpStandardOutput(connResult.is);
            JSONObject respJson = new JSONObject(response);
            if (respJson.has("success") && respJson.getBoolean("success"))
                result = 1L;
            else
                Log.d("DevConfigurationTask", response);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Long result) {
        super.onPostExecute(result);
    }
}
