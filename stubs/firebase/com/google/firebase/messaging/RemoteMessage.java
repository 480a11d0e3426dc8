/*
 * Stand-in for com.google.firebase.messaging.RemoteMessage (served firebase-messaging needs
 * Google's Firebase servers and a project configuration that can't be had here): a push message
 * made from the bundle of its data.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    /**
     * The message's data: every text value of the bundle, by key.
     */
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String) data.put(key, (String) value);
        }
        return data;
    }
}
