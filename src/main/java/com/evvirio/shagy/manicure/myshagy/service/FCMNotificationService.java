/*
 * Receives Firebase messages and token changes: an incoming message only sets the
 * NOTIFICATION_RECEIVED flag in shared preferences, and a new token starts FCMInstanceId, which
 * fetches and registers the token itself.
 */
package com.evvirio.shagy.manicure.myshagy.service;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.evvirio.shagy.manicure.myshagy.util.SharedPrefManager;

import static com.evvirio.shagy.manicure.myshagy.util.Constants.NOTIFICATION_RECEIVED;

public class FCMNotificationService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        System.out.println("Message received");
        SharedPrefManager.getSharedPreferences(this);

        //flag that a notification has arrived
        SharedPrefManager.putBoolean(NOTIFICATION_RECEIVED, true);
    }

    @Override
    public void onNewToken(String registrationToken) {
        Log.d("onNewToken regToken=", "received");

        // The token argument is not passed along; FCMInstanceId asks Firebase for the current
        // token again.
        startService(new Intent(this, FCMInstanceId.class));

    }

}
