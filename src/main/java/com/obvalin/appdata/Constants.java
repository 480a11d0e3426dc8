/*
 * Holds enums that pair a server or stored code, or a string resource, with a constant. Code
 * lookups scan values() in declaration order and return the first match. An unknown code gives
 * null for AvailableStatus, TASK_LINKING_STATUS and AppLanguage, and SELECT for TransportType. The
 * two-way enums NavigationApps and MapStyleApps map 0 to their first constant and any other value
 * to their second. Every getMessage goes through Restring, so downloaded translations replace the
 * bundled texts.
 */
package com.obvalin.appdata;

import android.content.Context;

import com.obvalin.R;

/**
 * The app's fixed value sets. Codes that travel to or from the fleet server (transport type,
 * available status, linking status) are the server's numbers.
 */
public class Constants {

    /** Which launcher screen is showing. */
    public enum LaunchScreen {
        SPLASH, LOGIN, FORGOT_PASSWORD
    }

    public enum LoginMode {
        NONE, ACCESS_TOKEN, CREDENTIALS
    }

    /** The state of a login; its message shows in the launcher's status bar ("" shows none). */
    public enum LoginStatus {
        IN_PROGRESS(R.string.signing_in_text),
        /**
         * 0 means no message. getMessage returns "" for it instead of looking up a resource.
         */
        SUCCESS(0),
        FAILED(R.string.appdata_login_failed),
        NO_INTERNET(R.string.appdata_no_internet),
        PLAY_SERVICES_UNAVAILABLE(R.string.appdata_play_services_unavailable),
        NO_DEVICE_TOKEN(R.string.appdata_waiting_for_device_token),
        GPS_DISABLED(R.string.appdata_gps_disabled),
        WAITING_FOR_LOCATIONS(R.string.appdata_waiting_for_location);

        private final int messageId;

        LoginStatus(int messageId) {
            this.messageId = messageId;
        }

        public String getMessage(Context context) {
            // The zero check keeps a resource lookup with id 0 from happening. Only SUCCESS takes
            // this branch.
            return messageId == 0 ? "" : Restring.getString(context, messageId);
        }
    }

    public enum StatusDescription {
        NO_INTERNET(R.string.appdata_no_internet);

        private final int messageId;

        StatusDescription(int messageId) {
            this.messageId = messageId;
        }

        public String getMessage(Context context) {
            // There is no zero check here, so each constant must carry a real string resource.
            return Restring.getString(context, messageId);
        }
    }

    /** Splash artwork; NONE is the everyday one. */
    public enum FestivalTheme {
        NONE(R.drawable.appdata_splash_logo, R.drawable.appdata_splash_overlay);

        private final int splashLogo;
        private final int overlay;

        FestivalTheme(int splashLogo, int overlay) {
            this.splashLogo = splashLogo;
            this.overlay = overlay;
        }

        public int getSplash_logo() {
            return splashLogo;
        }

        public int getOverlay() {
            return overlay;
        }

        public static FestivalTheme getTheme() {
            // Always NONE, the only constant.
            return NONE;
        }
    }

    /** The agent's vehicle; the code is FleetInfo.transport_type. */
    public enum TransportType {
        /**
         * SELECT has code 0 and an icon id of 0, so it names no drawable. It is also what unknown
         * codes fall back to.
         */
        SELECT(0, 0, R.string.select_text),
        FOOT(1, R.drawable.walk_large, R.string.appdata_transport_foot),
        BICYCLE(2, R.drawable.cycle_large, R.string.appdata_transport_bicycle),
        SCOOTER(3, R.drawable.scooter_large, R.string.appdata_transport_scooter),
        BIKE(4, R.drawable.bike_large, R.string.appdata_transport_bike),
        CAR(5, R.drawable.car_large, R.string.appdata_transport_car),
        VAN(6, R.drawable.ic_mini_van_black, R.string.appdata_transport_van),
        TRUCK(7, R.drawable.truck_large, R.string.appdata_transport_truck),
        JETSKY(8, R.drawable.ic_jetsky_black, R.string.appdata_transport_jetsky);

        private final int code;
        private final int smallIconResourceId;
        private final int textResourceId;

        TransportType(int code, int smallIconResourceId, int textResourceId) {
            this.code = code;
            this.smallIconResourceId = smallIconResourceId;
            this.textResourceId = textResourceId;
        }

        public int getCode() {
            return code;
        }

        public int getSmallIconResourceId() {
            return smallIconResourceId;
        }

        public int getTextResourceId() {
            return textResourceId;
        }

        /** Unknown codes give SELECT. */
        public static TransportType getTransportTypeByCode(int code) {
            for (TransportType type : values()) {
                if (type.code == code) return type;
            }
            // For example, code 5 returns CAR, while code 9 or a negative code matches nothing and
            // returns SELECT.
            return SELECT;
        }
    }

    /** In stored-level order: 0 = long, 1 = system. */
    public enum VibrationLevel {
        /**
         * A stored vibration level is read as an index in this order, so reordering these
         * constants would change what saved values mean.
         */
        LONG(R.string.long_text),
        SYSTEM(R.string.system_text);

        private final int messageId;

        VibrationLevel(int messageId) {
            this.messageId = messageId;
        }

        public String getMessage(Context context) {
            return Restring.getString(context, messageId);
        }
    }

    /** The languages the app offers translations for; the code is the server's "lang". */
    public enum AppLanguage {
        ENGLISH("en", "English"),
        FRENCH("fr", "Français"),
        SPANISH("es", "Español"),
        GERMAN("de", "Deutsch");

        private final String code;
        private final String langName;

        AppLanguage(String code, String langName) {
            this.code = code;
            this.langName = langName;
        }

        public String getLangName() {
            return langName;
        }

        /** The language with that code, or null. */
        public static AppLanguage getLanguageByCode(String code) {
            for (AppLanguage language : values()) {
                // The match ignores case, so "FR" finds FRENCH. equalsIgnoreCase(null) is false,
                // so a null code returns null.
                if (language.code.equalsIgnoreCase(code)) return language;
            }
            return null;
        }
    }

    /** Stored value 0 = Google Maps, any other = Waze. */
    public enum NavigationApps {
        GOOGLE_MAPS(R.string.google_map),
        WAZE(R.string.waze);

        private final int res;

        NavigationApps(int res) {
            this.res = res;
        }

        public int getRes() {
            return res;
        }

        public static NavigationApps getNavigationApp(int value) {
            // For example, 0 returns GOOGLE_MAPS, while 1, 7 and -1 all return WAZE.
            return value == 0 ? GOOGLE_MAPS : WAZE;
        }
    }

    /** Stored value 0 = light (day), any other = dark (night). */
    public enum MapStyleApps {
        DAY(R.string.day_view),
        NIGHT(R.string.night_view);

        private final int styleName;

        MapStyleApps(int styleName) {
            this.styleName = styleName;
        }

        public int getStyleName() {
            return styleName;
        }

        public static MapStyleApps getMapStyleApp(int value) {
            // For example, 0 returns DAY, and any other stored value, negative ones included,
            // returns NIGHT.
            return value == 0 ? DAY : NIGHT;
        }
    }

    public enum FileType {
        LOG_FILE
    }

    /** A schedule slot's status code. */
    public enum AvailableStatus {
        /**
         * These codes equal the ordinals, but the lookup compares the code field, so the ordinals
         * are not what it relies on.
         */
        UNAVAILABLE(0),
        AVAILABLE(1),
        BUSY(2);

        private final int code;

        AvailableStatus(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /** The status with that code, or null. */
        public static AvailableStatus getStatusByCode(int code) {
            for (AvailableStatus status : values()) {
                if (status.code == code) return status;
            }
            // Any code other than 0, 1 or 2, such as 3, returns null.
            return null;
        }
    }

    /** Where a task sits in a chain of linked tasks; a value matching none is a middle task. */
    public enum TASK_LINKING_STATUS {
        ONLY_TASK(0),
        FIRST_TASK(1),
        LAST_TASK(2);

        private final int status;

        TASK_LINKING_STATUS(int status) {
            this.status = status;
        }

        public int getStatus() {
            return status;
        }

        /** The linking status with that value, or null. */
        public static TASK_LINKING_STATUS getLinkingStatusByValue(int status) {
            for (TASK_LINKING_STATUS linkingStatus : values()) {
                if (linkingStatus.status == status) return linkingStatus;
            }
            // A null result here is an expected case, not a failure. Value 3, for example, is read
            // as a task in the middle of the chain.
            return null;
        }
    }

    public enum TaskType {
        /**
         * Each constant carries only a label resource, with no code and no lookup method, unlike
         * the code-bearing enums above.
         */
        PICK_UP(R.string.pickup),
        DELIVERY(R.string.delivery_text),
        APPOINTMENT(R.string.appdata_appointment),
        MOBILE_WORKFORCE(R.string.appdata_mobile_workforce);

        private final int resourceId;

        TaskType(int resourceId) {
            this.resourceId = resourceId;
        }

        public int getResourceId() {
            return resourceId;
        }
    }
}
