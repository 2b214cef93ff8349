package eu.cylavio.ridewithme;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.Locale;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * Device identity and the app's fixed configuration.
 */
public class LocalConfiguration {

    /**
     * Suffixes of the host names the app connects to over HTTPS (its own servers and the
     * Endomondo, Facebook and Google APIs); HttpHelper refuses any other host.
     */
    public static String[] AllowedSSLHostSuffixes = {
            ".example",
            ".endomondo.com",
            ".facebook.com",
            ".googleapis.com"
    };

    private static final String PREFS_NAME = "local_configuration";
    private static final String KEY_GENERATED_UID = "generated_device_uid";
    private static String fallbackUid;

    /**
     * The device id with a control sum: getUniqueDeviceUIDWithoutControlSum followed by '-' and
     * four lower-case hex digits, the low 16 bits of the CRC32 of the id's UTF-8 bytes, e.g.
     * "9774d56d682e549c-3f1a".
     */
    public static String getUniqueDeviceUID(ContentResolver contentResolver, Context context) {
        String uid = getUniqueDeviceUIDWithoutControlSum(contentResolver, context);
        return uid + "-" + controlSum(uid);
    }

    /**
     * Settings.Secure.ANDROID_ID; where the device has none, a random id made once and kept in
     * the app's preferences (or, without a context, for the life of the process).
     */
    public static String getUniqueDeviceUIDWithoutControlSum(ContentResolver contentResolver, Context context) {
        String androidId = null;
        if (contentResolver == null && context != null)
            contentResolver = context.getContentResolver();
        if (contentResolver != null) {
            try {
                androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        if (androidId != null && !androidId.isEmpty())
            return androidId;
        return generatedUid(context);
    }

    static String controlSum(String uid) {
        CRC32 crc = new CRC32();
        crc.update(uid.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return String.format(Locale.US, "%04x", crc.getValue() & 0xffff);
    }

    private static synchronized String generatedUid(Context context) {
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String uid = prefs.getString(KEY_GENERATED_UID, null);
            if (uid == null) {
                uid = fallbackUid != null ? fallbackUid : newUid();
                prefs.edit().putString(KEY_GENERATED_UID, uid).apply();
            }
            fallbackUid = uid;
            return uid;
        }
        if (fallbackUid == null)
            fallbackUid = newUid();
        return fallbackUid;
    }

    // 16 hex digits, the form ANDROID_ID has
    private static String newUid() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }
}
