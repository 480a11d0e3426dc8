package com.obvalin.fcm;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

public final class MyFirebaseInstanceId {

    private MyFirebaseInstanceId() {
    }

    /**
     * Asks Firebase messaging for the device token and hands it (or the failure) to the callback,
     * always later, on the main thread.
     */
    public static void setCallback(Context context, FCMTokenInterface callback) {
        FirebaseApp.initializeApp(context);
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful() && task.getResult() != null) {
                callback.onTokenReceived(task.getResult());
            } else {
                callback.onFailure();
            }
        });
    }
}
