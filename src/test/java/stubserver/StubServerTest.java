package stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The server replacement over HTTPS by the app's own URLs (names from stubs/server/hosts, trust
 * from target/stubserver/truststore.p12, both set by surefire's argLine): an account registered
 * with it signs in with the password it was given, and a wrong password is refused.
 */
public class StubServerTest {

    private static JSONObject call(String method, String url, JSONObject body) throws Exception {
        HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        conn.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        assertEquals(200, conn.getResponseCode());
        try (InputStream in = conn.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static String login(String email, String password) {
        return "https://backend.example:5001/users/login?email=" + URLEncoder.encode(email, StandardCharsets.UTF_8)
                + "&password=" + URLEncoder.encode(password, StandardCharsets.UTF_8) + "&loginaction=dologin&uid=test-device";
    }

    @Test
    public void registeredAccountSignsInWithItsPassword() throws Exception {
        StubServer.ensureStarted();
        String email = "test-" + System.nanoTime() + "@ridewithme.local";

        JSONObject registered = call("PUT", "https://backend.example:5001/users/register",
                new JSONObject().put("email", email).put("name", "Test Rider").put("password", "pw-42"));
        assertTrue(registered.toString(), registered.getBoolean("success"));

        JSONObject hits = call("GET", login(email, "pw-42"), null).getJSONObject("hits");
        assertEquals("loginok", hits.getString("action"));
        assertEquals(email, hits.getString("user_email"));
        assertEquals("Test Rider", hits.getString("user_name"));
        assertEquals(registered.getJSONObject("hits").getLong("user_id"), hits.getLong("user_id"));
        assertFalse(hits.getString("sessionkey").isEmpty());

        assertFalse(call("GET", login(email, "pw-43"), null).getBoolean("success"));
    }
}
