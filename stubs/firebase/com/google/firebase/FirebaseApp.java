/*
 * Stand-in for com.google.firebase.FirebaseApp of the Firebase libraries (served firebase-common
 * needs Google's Firebase servers and a project configuration that can't be had here). It only
 * keeps the application context for the messaging stand-in.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp instance;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * Sets up the default app; later calls return it. (A test host that gives each test a new
     * application gets an app bound to the new one.)
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        Context applicationContext = context.getApplicationContext();
        if (instance == null || instance.applicationContext != applicationContext) instance = new FirebaseApp(applicationContext);
        return instance;
    }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process. Call FirebaseApp.initializeApp(Context) first.");
        }
        return instance;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
