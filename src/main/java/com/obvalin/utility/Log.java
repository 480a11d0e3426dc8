/*
 * Thin static wrappers that pass tag and message straight to android.util.Log at error, info and
 * debug levels, adding no filtering.
 */
package com.obvalin.utility;

/**
 * Writes to the Android log.
 */
public final class Log {

    private Log() {
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, message);
    }

    public static void i(String tag, String message) {
        android.util.Log.i(tag, message);
    }

    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }
}
