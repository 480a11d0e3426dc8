package com.obvalin.appdata;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obvalin.LauncherActivity;
import com.obvalin.R;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.Translation;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.Prefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The app-wide state: the signed-in agent's FleetInfo, the user's settings and preferences,
 * permissions, analytics events and the end of a session.
 */
public class AppManager {

    private static final String KEY_SAVED_EMAIL = "saved_email";
    private static final String KEY_NOTIFICATION_TONE = "notification_tone_name";
    private static final String KEY_NOTIFICATION_VIBRATION = "notification_vibration";
    private static final String KEY_NAVIGATION_APP = "navigation_app";
    private static final String KEY_MAP_STYLE = "map_style";
    private static final String KEY_LANGUAGE = "app_language";
    private static final String KEY_TRANSLATION = "app_translation";

    private static AppManager instance;

    private Context context;
    private FleetInfo fleetInfo;

    private AppManager() {
    }

    public static synchronized AppManager getInstance() {
        if (instance == null) instance = new AppManager();
        return instance;
    }

    /** Keeps the application context for the members that get none (analytics, stored picture). */
    public void setContext(Context context) {
        this.context = context.getApplicationContext();
    }

    Context getContext() {
        return context;
    }

    /** The signed-in agent's FleetInfo, or null before a login. */
    public FleetInfo getFleetInfo() {
        return fleetInfo;
    }

    public void setFleetInfo(FleetInfo fleetInfo) {
        this.fleetInfo = fleetInfo;
    }

    public void logFirebaseEvent(String eventName) {
        logFirebaseEvent(eventName, null);
    }

    public void logFirebaseEvent(String eventName, Bundle params) {
        if (context != null) FirebaseAnalytics.getInstance(context).logEvent(eventName, params);
    }

    public boolean isPermissionGranted(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True when every permission is granted. Otherwise shows the message where the system advises an
     * explanation, requests the missing ones (the answer reaches the activity's
     * onRequestPermissionsResult with the request code) and returns false.
     */
    public boolean askUserToGrantPermission(Activity activity, String[] permissions, String message, int requestCode) {
        List<String> missing = new ArrayList<>();
        boolean explain = false;
        for (String permission : permissions) {
            if (!isPermissionGranted(activity, permission)) {
                missing.add(permission);
                explain |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            }
        }
        if (missing.isEmpty()) return true;
        if (explain) Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
        return false;
    }

    /** Whether the stored login may be used when the device is offline (it always may). */
    public boolean isCachingEnable(Context context) {
        return true;
    }

    /** Keeps the email of the last sign-in so the sign-in form shows it next time. */
    public void saveCredentials(Activity activity, String email) {
        Prefs.with(activity).save(KEY_SAVED_EMAIL, email);
    }

    public void loadCredentials(Activity activity, EditText emailField) {
        if (activity == null) return;
        String email = Prefs.with(activity).getString(KEY_SAVED_EMAIL, "");
        if (!email.isEmpty()) emailField.setText(email);
    }

    /** Asks for confirmation, then ends the session on the server and here. */
    public void askUserToLogout(final Activity activity) {
        new OptionsDialog.Builder(activity)
                .message(R.string.appdata_logout_confirm)
                .positiveButton(R.string.logout)
                .negativeButton(R.string.cancel_text)
                .listener(new OptionsDialog.Listener() {
                    @Override
                    public void performPositiveAction(int purpose, Bundle backpack) {
                        CommonParams params = new CommonParams.Builder()
                                .add("access_token", Dependencies.getAccessToken(activity))
                                .build();
                        RestClient.getApiInterface(activity).fleetLogout(params.getMap())
                                .enqueue(new ResponseResolver<CommonResponse>(activity, true, true) {
                                    @Override
                                    public void success(CommonResponse response) {
                                        invalidateSession(activity, false);
                                    }

                                    @Override
                                    public void failure(APIError<?> error) {
                                    }
                                });
                    }

                    @Override
                    public void performNegativeAction(int purpose, Bundle backpack) {
                    }
                })
                .build()
                .show();
    }

    /**
     * Clears the stored session (access token, login data, FleetInfo) and opens the launcher in a new
     * task; with showSplash false the launcher goes straight to sign-in.
     */
    public void invalidateSession(Activity activity, boolean showSplash) {
        Dependencies.clearSession(activity);
        fleetInfo = null;
        Intent intent = new Intent(activity, LauncherActivity.class);
        intent.putExtra("manual_logout", !showSplash);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    public boolean getSetting(Context context, Keys.Setting setting) {
        return Prefs.with(context).getBoolean(setting.key, setting.defaultValue);
    }

    public void saveSetting(Context context, Keys.Setting setting, boolean value) {
        Prefs.with(context).save(setting.key, value);
    }

    /** The chosen notification tone's name, or null for the default tone. */
    public String getNotificationToneName(Context context) {
        return Prefs.with(context).getString(KEY_NOTIFICATION_TONE, null);
    }

    public void setNotificationToneName(Context context, String toneName) {
        Prefs.with(context).save(KEY_NOTIFICATION_TONE, toneName);
    }

    /** An index into Constants.VibrationLevel: 0 = long, 1 = system. */
    public int getNotificationVibration(Context context) {
        return Prefs.with(context).getInt(KEY_NOTIFICATION_VIBRATION, 0);
    }

    public void setNotificationVibration(Context context, int level) {
        Prefs.with(context).save(KEY_NOTIFICATION_VIBRATION, level);
    }

    /** 0 = Google Maps, other = Waze. */
    public int getNavigationApp(Context context) {
        return Prefs.with(context).getInt(KEY_NAVIGATION_APP, 0);
    }

    public void setNavigationApp(Context context, int navigationApp) {
        Prefs.with(context).save(KEY_NAVIGATION_APP, navigationApp);
    }

    /** 0 = light (day), other = dark (night). */
    public int getMapStyleApp(Context context) {
        return Prefs.with(context).getInt(KEY_MAP_STYLE, 0);
    }

    public void setMapStyleApp(Context context, int mapStyle) {
        Prefs.with(context).save(KEY_MAP_STYLE, mapStyle);
    }

    /** The app language's code: the one chosen, else the device's. */
    public String getLanguage(Context context) {
        return Prefs.with(context).getString(KEY_LANGUAGE, Locale.getDefault().getLanguage());
    }

    public boolean isEnglishLanguage(Context context) {
        return "en".equals(getLanguage(context));
    }

    /** Stores the language and its downloaded texts; Restring serves them from then on. */
    public void setLanguageStrings(Activity activity, Translation translation, String languageCode) {
        Prefs prefs = Prefs.with(activity);
        prefs.save(KEY_LANGUAGE, languageCode);
        prefs.save(KEY_TRANSLATION, translation);
        Restring.reset();
    }

    /** The stored texts of the app language by string resource entry name (empty when none). */
    Map<String, String> loadLanguageStrings(Context context) {
        Translation translation = Prefs.with(context).getObject(KEY_TRANSLATION, Translation.class);
        return translation == null || translation.strings == null ? new HashMap<>() : translation.strings;
    }

    /** The word this account uses for a task, in the app language. */
    public String callTaskas(Context context) {
        return Restring.getString(context, R.string.task_en);
    }
}
