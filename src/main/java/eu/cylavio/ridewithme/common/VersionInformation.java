/*
 * Reads the installed app's version name from the PackageManager for display, and falls back to
 * the fixed text "unknown" whenever it cannot be had.
 */
package eu.cylavio.ridewithme.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class VersionInformation {

    /**
     * The app's versionName from the PackageManager, "unknown" when it cannot be read.
     */
    public static String GetAppVersion(Context context) {
        if (context == null)
            return "unknown";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // versionName is optional in the manifest, so a null one falls through to the same
            // "unknown" as a failed lookup.
            if (info.versionName != null)
                return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "unknown";
    }
}
