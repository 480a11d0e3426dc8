/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessagingService (served firebase-messaging
 * needs Google's Firebase servers and a project configuration that can't be had here). A push
 * message reaches the service as an intent with the action com.google.firebase.MESSAGING_EVENT
 * whose extras are the message data (e.g. `adb shell am startservice -a
 * com.google.firebase.MESSAGING_EVENT -n <package>/.fcm.MyFirebaseMessagingService --es key value`);
 * the same intent with the extra EXTRA_NEW_TOKEN carries a new registration token.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    static final String EXTRA_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    /**
     * A push message arrived.
     */
    public void onMessageReceived(RemoteMessage message) {
    }

    /**
     * The device got a new registration token.
     */
    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String token = intent.getStringExtra(EXTRA_NEW_TOKEN);
            if (token != null) {
                onNewToken(token);
            } else {
                Bundle extras = intent.getExtras();
                onMessageReceived(new RemoteMessage(extras == null ? new Bundle() : extras));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
