/*
 * Three on/off settings, each pairing the key string it is stored under with a default value;
 * every default here is false.
 */
package com.obvalin.appdata;

/**
 * Keys of the stored on/off settings (AppManager.getSetting / saveSetting).
 */
public class Keys {

    public enum Setting {
        TRAFFIC_ON_MAP("setting_traffic_on_map", false),
        POWER_SAVING("setting_power_saving", false),
        REPEAT_NOTIFICATIONS("setting_repeat_notifications", false);

        /**
         * Package-private fields, so only code in com.obvalin.appdata reads them directly.
         */
        final String key;
        final boolean defaultValue;

        Setting(String key, boolean defaultValue) {
            this.key = key;
            this.defaultValue = defaultValue;
        }
    }
}
