// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: a plain Service (no Firebase
// connection here) whose onMessageReceived a caller, e.g. a test, invokes to deliver a
// RemoteMessage to the app's subclass.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
