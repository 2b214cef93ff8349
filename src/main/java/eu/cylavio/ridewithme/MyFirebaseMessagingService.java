/*
 * Receives Firebase Cloud Messaging pushes and turns them into in-app broadcasts and system
 * notifications. onMessageReceived reads the data payload: an alert_id key goes straight to a
 * notification, and otherwise a myfriendpos JSON string is parsed by MyFriend.fromJson and the
 * friend is sent as a local friend-new-pos-event broadcast, with extra broadcasts for image or
 * audio message types. sendNotification builds every notification on one channel with one fixed
 * id, so each new one replaces the one shown before.
 */
package eu.cylavio.ridewithme;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import eu.cylavio.ridewithme.activity.MapsActivity;
import eu.cylavio.ridewithme.common.MyFriend;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    public static final String MESSAGES_CHANNEL_ID = "ridewithme-messages-channel";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        SharedPreferences sharedPreferences = this.getSharedPreferences("user_local_preferences", Context.MODE_PRIVATE);
        // The stored showLastGPS flag, true when never set, is passed unchanged to
        // MyFriend.fromJson.
        Boolean alertLastGPS = sharedPreferences.getBoolean("showLastGPS", true);
        String from = remoteMessage.getFrom();
        // Alert messages skip position parsing and show the notification payload's title and body
        // directly, with no prefix.
        if (remoteMessage.getData().containsKey("alert_id")) {
            sendNotification(remoteMessage.getNotification().getBody(),remoteMessage.getNotification().getTitle(),"");
            return;
        }

        int notificationType=0;
        // Data messages without a position payload are dropped with no broadcast and no
        // notification.
        if (!remoteMessage.getData().containsKey("myfriendpos"))
            return;

        String pos = remoteMessage.getData().get("myfriendpos").toString();

        // notificationType stays 0 when the key is absent; a non-numeric value makes parseInt
        // throw NumberFormatException.
        if (remoteMessage.getData().containsKey("notificationType"))
            notificationType = Integer.parseInt(remoteMessage.getData().get("notificationType").toString());

        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Notification Message Body: " + pos);

        // fromJson returns the friend in first and a text in second; a null first means no friend
        // could be built from the payload.
        Pair<MyFriend,String> myfriend = MyFriend.fromJson(pos, alertLastGPS, false);

        // With no friend, the raw payload is shown prefixed by second and a colon: second "X" and
        // payload "P" give content text "X:P".
        if (myfriend.first == null)
        {
            sendNotification(pos,"Firebase Push Notification", myfriend.second + ":" );
            return;
        }

        // Receivers registered with LocalBroadcastManager for friend-new-pos-event get the friend
        // fields that toIntent writes into this intent.
        Intent intent = new Intent("friend-new-pos-event");
        myfriend.first.toIntent(intent, false);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        // Types 3 and 4 additionally signal a new image or audio item; these two broadcasts carry
        // no extras.
        if (notificationType == 3) {
            Intent intentImg = new Intent("new-image-arrived");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intentImg);
        }

        if (notificationType == 4) {
            Intent intentAudio = new Intent("new-audio-arrived");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intentAudio);
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null && remoteMessage.getNotification().getBody() != null && remoteMessage.getNotification().getTitle() != null)  {
            sendNotification(remoteMessage.getNotification().getBody(),remoteMessage.getNotification().getTitle(),"");
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageBody, String title, String extraInfo) {
        Intent intent = new Intent(this, MapsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_ONE_SHOT lets the tap fire once; FLAG_IMMUTABLE is required for
        // PendingIntents in apps targeting Android 12 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android 8 a notification shows only on a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notificationManager.createNotificationChannel(new NotificationChannel(MESSAGES_CHANNEL_ID,
                    getString(R.string.notification_channel_messages), NotificationManager.IMPORTANCE_DEFAULT));

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, MESSAGES_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(extraInfo + messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        // The fixed id 0 makes each call replace the notification currently shown rather than
        // stacking a new one.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
