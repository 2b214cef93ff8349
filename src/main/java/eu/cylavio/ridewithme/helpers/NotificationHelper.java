package eu.cylavio.ridewithme.helpers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import eu.cylavio.ridewithme.R;
import eu.cylavio.ridewithme.activity.RouteNavigationActivity3;
import eu.cylavio.ridewithme.activity.RouteNavigationService;

/**
 * The ongoing notification shown while a navigation runs.
 */
public class NotificationHelper {

    /** Same id as RouteNavigationService's CHANNEL_ID. */
    public static final String CHANNEL_ID = "ridewithme-notification-channel";
    public static final int NAVIGATION_NOTIFICATION_ID = 1000;

    /** Creates the navigation channel (Android 8 and later; creating it again changes nothing). */
    public static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null)
            return;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                context.getString(R.string.notification_channel_navigation),
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(context.getString(R.string.notification_channel_navigation_description));
        manager.createNotificationChannel(channel);
    }

    /**
     * Shows (or updates) the navigation notification: title, the waypoint's thumb as large icon
     * when there is one, and text; tapping it brings RouteNavigationActivity3 back (with the
     * navigation service's free-ride flag and mode; the route itself comes from the running
     * service). The service is put in the foreground with it, so it keeps running while the app
     * is in the background.
     */
    public static void showNavigationRunningNotification(Context context, NotificationManager manager,
                                                         String title, Bitmap thumb, String text,
                                                         Service service) {
        Intent open = new Intent(context, RouteNavigationActivity3.class);
        if (service instanceof RouteNavigationService) {
            RouteNavigationService navigation = (RouteNavigationService) service;
            open.putExtra("freeride", navigation.isFreeRideMode());
            if (navigation.getRouteMode() != null)
                open.putExtra("navigationmode", navigation.getRouteMode().name());
        }
        Notification notification = buildNavigationNotification(context, open, title, thumb, text);

        if (service != null) {
            service.startForeground(NAVIGATION_NOTIFICATION_ID, notification);
        } else if (manager != null) {
            manager.notify(NAVIGATION_NOTIFICATION_ID, notification);
        }
    }

    /** Takes the service out of the foreground and removes the notification. */
    public static void hideNavigationRunningNotification(Context context, NotificationManager manager, Service service) {
        if (service != null)
            service.stopForeground(true);
        if (manager == null && context != null)
            manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null)
            manager.cancel(NAVIGATION_NOTIFICATION_ID);
    }

    static Notification buildNavigationNotification(Context context, Intent intent, String title, Bitmap thumb, String text) {
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            flags |= PendingIntent.FLAG_IMMUTABLE;
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, flags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_navigation)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_NAVIGATION);
        if (thumb != null)
            builder.setLargeIcon(thumb);
        return builder.build();
    }
}
