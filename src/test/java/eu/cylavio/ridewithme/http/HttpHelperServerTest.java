package eu.cylavio.ridewithme.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * The app's own HttpHelper reaches the server replacement over HTTPS by the app's URLs (names from
 * stubs/server/hosts, trust from the build's trust store): an account registered with it signs in
 * with the password it was given, and a wrong password is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpHelperServerTest {

    private static JSONObject call(String url, JSONObject body) throws Exception {
        HttpConnectionResult result = body == null ? HttpHelper.openHttpsConnection(url)
                : HttpHelper.openHttpsConnection(url, body, HttpHelper.DEFAULT_READ_TIMEOUT);
        assertEquals(200, result.code);
        return new JSONObject(HttpHelper.readFromHttpStandardOutput(result.is));
    }

    private static String login(String email, String password) {
        return "https://backend.example:5001/users/login?email=" + email + "&password=" + password
                + "&loginaction=dologin&uid=test-device";
    }

    @Test
    public void registeredAccountSignsInWithItsPassword() throws Exception {
        StubServer.ensureStarted();
        String email = "test-" + System.nanoTime() + "@ridewithme.local";

        JSONObject registered = call("https://backend.example:5001/users/register",
                new JSONObject().put("email", email).put("name", "Test Rider").put("password", "pw-42"));
        JSONObject hits = call(login(email, "pw-42"), null).getJSONObject("hits");
        assertEquals("loginok", hits.getString("action"));
        assertEquals("Test Rider", hits.getString("user_name"));
        assertEquals(registered.getJSONObject("hits").getLong("user_id"), hits.getLong("user_id"));

        assertFalse(call(login(email, "pw-43"), null).getBoolean("success"));
    }
}
