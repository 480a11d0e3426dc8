/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessaging (served firebase-messaging needs
 * Google's Firebase servers and a project configuration that can't be had here). The registration
 * token is made on the device (a random UUID) and kept in SharedPreferences; a new token is handed
 * to the app's messaging service as FCM would.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class FirebaseMessaging {

    private static final String PREFERENCES_FILE = "firebase_messaging_stand_in";
    private static final String TOKEN_KEY = "registration_token";
    /** One (daemon) thread, so two requests never make two tokens. */
    private static final Executor TOKEN_EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "firebase-messaging-token");
        thread.setDaemon(true);
        return thread;
    });
    private static FirebaseMessaging instance;

    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseMessaging getInstance() {
        Context context = FirebaseApp.getInstance().getApplicationContext();
        if (instance == null || instance.context != context) instance = new FirebaseMessaging(context);
        return instance;
    }

    /**
     * The device's registration token, made on first request and then kept. A newly made token is
     * also sent to the app's messaging service (its onNewToken).
     */
    public Task<String> getToken() {
        return Tasks.call(TOKEN_EXECUTOR, () -> {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
            String token = preferences.getString(TOKEN_KEY, null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                preferences.edit().putString(TOKEN_KEY, token).commit();
                context.startService(new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                        .setPackage(context.getPackageName())
                        .putExtra(FirebaseMessagingService.EXTRA_NEW_TOKEN, token));
            }
            return token;
        });
    }
}
