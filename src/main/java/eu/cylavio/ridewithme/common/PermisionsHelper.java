package eu.cylavio.ridewithme.common;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * Whether the app holds the permissions it needs.
 */
public class PermisionsHelper {

    public static boolean hasPermission(Context context, String permission) {
        return context != null
                && ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Fine or coarse location, granted at run time. */
    public static boolean canAccessLocation(Context context) {
        return hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                || hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * INTERNET is a normal permission: Android grants it at install time when the manifest
     * requests it, so a host that does not report it granted still counts it when declared.
     */
    public static boolean canAccessInternet(Context context) {
        if (hasPermission(context, Manifest.permission.INTERNET))
            return true;
        return context != null && isDeclaredInManifest(context, Manifest.permission.INTERNET);
    }

    private static boolean isDeclaredInManifest(Context context, String permission) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                for (String requested : info.requestedPermissions) {
                    if (permission.equals(requested))
                        return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }
}
