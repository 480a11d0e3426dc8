package com.obvalin.appdata;

import android.content.Context;

import com.obvalin.BuildConfig;
import com.obvalin.utility.Prefs;

/**
 * Build and server configuration. The server chooser of the sign-in screen (non-release builds)
 * switches the app mode; MANUAL uses the URL that the manual-server dialog stores.
 */
public class Config {

    /** White-label builds hide the product tagline and ask for a plain username. */
    public static boolean isWhiteLabel = false;

    private static final String KEY_APP_MODE = "obvalin_app_mode";
    private static final String KEY_MANUAL_URL = "obvalin_app_manual_mode";

    public enum AppMode {
        APP("https://api.obvalin.invalid/"),
        /** The URL is the one stored under "obvalin_app_manual_mode", see {@link #getServerUrl}. */
        MANUAL("");

        private final String serverUrl;

        AppMode(String serverUrl) {
            this.serverUrl = serverUrl;
        }

        public String getServerUrl() {
            return serverUrl;
        }
    }

    public static boolean isRelease() {
        return "release".equals(BuildConfig.BUILD_TYPE);
    }

    /**
     * The name of the stored app mode; APP when none (or an unknown one) is stored.
     */
    public static String getCurrentAppModeName(Context context) {
        return getAppMode(context).name();
    }

    public static void setAppMode(Context context, String appModeName) {
        Prefs.with(context).save(KEY_APP_MODE, appModeName);
    }

    /**
     * The base URL of every request, ending in "/". MANUAL without a stored URL falls back to APP's.
     */
    public static String getServerUrl(Context context) {
        String url = AppMode.APP.getServerUrl();
        if (getAppMode(context) == AppMode.MANUAL) {
            String manualUrl = Prefs.with(context).getString(KEY_MANUAL_URL, "");
            if (!manualUrl.isEmpty()) url = manualUrl;
        }
        return url.endsWith("/") ? url : url + "/";
    }

    private static AppMode getAppMode(Context context) {
        String name = Prefs.with(context).getString(KEY_APP_MODE, AppMode.APP.name());
        for (AppMode mode : AppMode.values()) {
            if (mode.name().equals(name)) return mode;
        }
        return AppMode.APP;
    }
}
