/*
 * Stand-in for Firebase's FirebaseMessagingService (the push server can't be had here): a plain Service whose
 * onMessageReceived and onNewToken the app overrides; the push service, or a test, calls them.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
