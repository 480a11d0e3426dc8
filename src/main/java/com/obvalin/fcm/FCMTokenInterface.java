package com.obvalin.fcm;

/**
 * Receives the messaging token asked for through {@link MyFirebaseInstanceId#setCallback}.
 */
public interface FCMTokenInterface {

    void onTokenReceived(String token);

    void onFailure();
}
