package com.obvalin.appdata;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.format.DateFormat;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.obvalin.BuildConfig;
import com.obvalin.listener.AdvertisingIDListener;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.LoginData;
import com.obvalin.model.userdata.RuleDefinationLocal;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.utility.Prefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Device and session data: what the requests send about this device and the stored session of the
 * signed-in agent.
 */
public class Dependencies {

    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_ACCESS_TOKEN_ENABLED = "access_token_enabled";
    private static final String KEY_LOGIN_DATA = "login_data";
    private static final String KEY_FLEET_INFO = "fleet_info";
    private static final String KEY_DEVICE_TOKEN = "device_token";
    private static final String KEY_DEVICE_TYPE = "device_type";
    private static final String KEY_ACTION_TYPE = "action_type";
    private static final String KEY_LAST_LANGUAGE_UPDATE = "last_language_update_time";
    private static final String KEY_SIGNUP_ENABLED = "signup_enabled";

    /** The device type the fleet server knows this app by. */
    private static final int DEFAULT_DEVICE_TYPE = 1492;

    private static Bundle hippoBundle;

    /** The extras the app was launched with. */
    public static void setHippoBundle(Bundle bundle) {
        hippoBundle = bundle;
    }

    public static String getAccessToken(Context context) {
        return Prefs.with(context).getString(KEY_ACCESS_TOKEN, null);
    }

    public static void saveAccessToken(Context context, String accessToken) {
        Prefs.with(context).save(KEY_ACCESS_TOKEN, accessToken);
    }

    /** Marks that the access token was entered by hand in the manual-server dialog. */
    public static void saveAccessTokenEnabled(Context context, boolean enabled) {
        Prefs.with(context).save(KEY_ACCESS_TOKEN_ENABLED, enabled);
    }

    public static LoginData getLoginData(Context context) {
        return Prefs.with(context).getObject(KEY_LOGIN_DATA, LoginData.class);
    }

    public static void saveLoginData(Context context, LoginData loginData) {
        Prefs.with(context).save(KEY_LOGIN_DATA, loginData);
    }

    /** The signed-in agent's FleetInfo as stored at login. */
    public static FleetInfo getFleetInfo(Context context) {
        return Prefs.with(context).getObject(KEY_FLEET_INFO, FleetInfo.class);
    }

    public static void saveFleetInfo(Context context, FleetInfo fleetInfo) {
        Prefs.with(context).save(KEY_FLEET_INFO, fleetInfo);
    }

    public static Object getFleetId(Context context) {
        FleetInfo fleetInfo = getFleetInfo(context);
        return fleetInfo == null ? "" : fleetInfo.fleet_id;
    }

    /** Removes the stored session: access token, login data and FleetInfo. */
    static void clearSession(Context context) {
        Prefs prefs = Prefs.with(context);
        prefs.remove(KEY_ACCESS_TOKEN);
        prefs.remove(KEY_ACCESS_TOKEN_ENABLED);
        prefs.remove(KEY_LOGIN_DATA);
        prefs.remove(KEY_FLEET_INFO);
    }

    /** The fleet's action rules (see AccessControl). */
    public static void saveActionType(Context context, RuleDefinationLocal ruleDefinationLocal) {
        Prefs.with(context).save(KEY_ACTION_TYPE, ruleDefinationLocal);
    }

    public static RuleDefinationLocal getActionType(Context context) {
        return Prefs.with(context).getObject(KEY_ACTION_TYPE, RuleDefinationLocal.class);
    }

    /** The messaging token of this device. */
    public static String getDeviceToken(Context context) {
        return Prefs.with(context).getString(KEY_DEVICE_TOKEN, null);
    }

    public static void saveDeviceToken(Context context, String deviceToken) {
        Prefs.with(context).save(KEY_DEVICE_TOKEN, deviceToken);
    }

    public static int getDeviceType(Context context) {
        return Prefs.with(context).getInt(KEY_DEVICE_TYPE, DEFAULT_DEVICE_TYPE);
    }

    public static void saveDeviceType(Context context, int deviceType) {
        Prefs.with(context).save(KEY_DEVICE_TYPE, deviceType);
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static long getAppVersionCode(Context context) {
        return BuildConfig.VERSION_CODE;
    }

    public static String getAppVersionName(Context context) {
        return BuildConfig.VERSION_NAME;
    }

    public static Object getDeviceOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /** The app language's code, the "lang" of the translations request. */
    public static String getStringLocale(Context context) {
        return AppManager.getInstance().getLanguage(context);
    }

    public static Locale getLocale(Context context) {
        return new Locale(getStringLocale(context));
    }

    public static String getDateFormat(Context context) {
        return "dd MMM yyyy";
    }

    public static String getDateAndTimeFormat(Context context) {
        return is24HourFormat(context) ? "dd MMM yyyy, HH:mm" : "dd MMM yyyy, hh:mm a";
    }

    public static boolean is24HourFormat(Context context) {
        return DateFormat.is24HourFormat(context);
    }

    /** The device's offset from UTC in minutes (e.g. 60 in Paris in winter). */
    public static int getTimeZoneInMinutes() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
    }

    /** When the translations were last downloaded (epoch ms). */
    public static long getLastLanguageUpdateTime(Context context) {
        return Prefs.with(context).getLong(KEY_LAST_LANGUAGE_UPDATE, 0L);
    }

    public static void setLastLanguageUpdateTime(Context context, long time) {
        Prefs.with(context).save(KEY_LAST_LANGUAGE_UPDATE, time);
    }

    public static boolean isSignupEnabled(Context context) {
        return Prefs.with(context).getBoolean(KEY_SIGNUP_ENABLED, false);
    }

    public static void setSignupEnable(Context context, boolean enabled) {
        Prefs.with(context).save(KEY_SIGNUP_ENABLED, enabled);
    }

    /** Keeps the agent's uploaded profile picture (face authentication) in the app's files. */
    public static void saveUserProfileImage(byte[] image) {
        Context context = AppManager.getInstance().getContext();
        if (context == null) return;
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "user_profile_image"))) {
            out.write(image);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the advertising id (key "ad_id") to the params when the device can give one, off the main
     * thread, then hands the params to the listener on the main thread, with or without the id.
     */
    public static void getAdvertisingIDWithParam(final Activity activity, final CommonParams.Builder builder,
                                                 final AdvertisingIDListener listener) {
        final Context context = activity.getApplicationContext();
        new Thread(() -> {
            try {
                AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                if (info != null && info.getId() != null) builder.add("ad_id", info.getId());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(builder));
            }
        }).start();
    }
}
