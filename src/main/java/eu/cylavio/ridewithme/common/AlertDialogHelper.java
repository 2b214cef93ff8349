package eu.cylavio.ridewithme.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import eu.cylavio.ridewithme.R;

/**
 * Small dialogs shared by the screens.
 */
public class AlertDialogHelper {

    /**
     * A dialog with a title, a message and an OK button. Shown only on a window that can take it
     * (an activity that is not finishing); with any other context the message goes to a toast.
     */
    public static void showInformationMessage(Context context, String title, String message) {
        if (context == null)
            return;
        Activity activity = findActivity(context);
        if (activity == null) {
            Toast.makeText(context, title + ": " + message, Toast.LENGTH_LONG).show();
            return;
        }
        if (activity.isFinishing() || activity.isDestroyed())
            return;
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Shows the dialog fragment under the tag, replacing one already shown under the same tag.
     * After the activity saved its state the fragment is added allowing state loss.
     */
    public static void showDialogFragmentWindow(FragmentActivity activity, DialogFragment fragment, String tag) {
        if (activity == null || fragment == null || activity.isFinishing())
            return;
        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment previous = fm.findFragmentByTag(tag);
        if (fm.isStateSaved()) {
            if (previous != null)
                fm.beginTransaction().remove(previous).commitAllowingStateLoss();
            fm.beginTransaction().add(fragment, tag).commitAllowingStateLoss();
            return;
        }
        if (previous != null)
            fm.beginTransaction().remove(previous).commit();
        fragment.show(fm, tag);
    }

    /**
     * Tells the user when location cannot be used. With permissionMissing the app lacks the
     * location permission: the dialog offers the app's settings page. Otherwise the dialog shows
     * only when every location provider is off, and offers the location settings. Returns true
     * when a dialog was shown.
     */
    public static boolean dialogIfLocationDisabled(final Activity activity, boolean permissionMissing) {
        if (activity == null || activity.isFinishing())
            return false;

        final Intent settingsIntent;
        int message;
        if (permissionMissing) {
            settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null));
            message = R.string.location_permission_missing_message;
        } else {
            if (isLocationEnabled(activity))
                return false;
            settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            message = R.string.location_disabled_message;
        }

        new AlertDialog.Builder(activity)
                .setTitle(R.string.location_disabled_title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(R.string.open_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            activity.startActivity(settingsIntent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();
        return true;
    }

    /** Whether GPS or network location is switched on. */
    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null)
            return false;
        try {
            return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity)
                return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
