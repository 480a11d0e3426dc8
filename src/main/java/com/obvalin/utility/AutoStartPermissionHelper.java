/*
 * Looks for a known auto-start settings activity by asking the package manager to resolve each
 * listed component in table order; the first that resolves is used both to report availability and
 * to launch. The lazily created shared instance holds no state, so every call searches again.
 */
package com.obvalin.utility;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Finds the phone maker's "auto-start" settings screen, where the user lets the app start in the
 * background. Only some makers have one.
 */
public final class AutoStartPermissionHelper {

    /** Package and activity of each known auto-start screen. */
    private static final String[][] AUTO_START_SCREENS = {
            {"com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
            {"com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"},
            {"com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
            {"com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"},
            {"com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
            {"com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"},
            {"com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"},
            {"com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"},
            {"com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
            {"com.asus.mobilemanager", "com.asus.mobilemanager.entry.FunctionActivity"},
            {"com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"},
            {"com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"},
    };

    private static AutoStartPermissionHelper instance;

    private AutoStartPermissionHelper() {
    }

    /**
     * Synchronized so two threads can't each create an instance on first use.
     */
    public static synchronized AutoStartPermissionHelper getInstance() {
        if (instance == null) instance = new AutoStartPermissionHelper();
        return instance;
    }

    public boolean isAutoStartPermissionAvailable(Context context) {
        return findAutoStartScreen(context) != null;
    }

    /**
     * Opens the auto-start screen; false when the device has none.
     */
    public boolean getAutoStartPermission(Context context) {
        Intent intent = findAutoStartScreen(context);
        if (intent == null) return false;
        // NEW_TASK lets a non-activity context, such as a service or the application, start the
        // screen.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return true;
    }

    private Intent findAutoStartScreen(Context context) {
        PackageManager packageManager = context.getPackageManager();
        // Order matters: when one package appears with two screens, the earlier entry is preferred
        // if both resolve.
        for (String[] screen : AUTO_START_SCREENS) {
            Intent intent = new Intent().setComponent(new ComponentName(screen[0], screen[1]));
            // Null means no installed activity matches this component, so the search moves on to
            // the next entry.
            if (packageManager.resolveActivity(intent, 0) != null) return intent;
        }
        // Null when no entry resolves, as on devices whose maker has no such screen.
        return null;
    }
}
