package com.obvalin.appdata;

import android.content.Context;

import java.util.Map;

/**
 * The app's texts in the chosen language: the translation downloaded for it
 * (AppManager.setLanguageStrings), keyed by the string resource's entry name, else the app's own
 * string.
 */
public class Restring {

    /** The stored translation, loaded once per application. */
    private static Map<String, String> strings;
    private static Context loadedFor;

    public static String getString(Context context, int id) {
        if (context == null) return "";
        Context application = context.getApplicationContext();
        if (strings == null || loadedFor != application) {
            strings = AppManager.getInstance().loadLanguageStrings(context);
            loadedFor = application;
        }
        String text = strings.get(context.getResources().getResourceEntryName(id));
        return text != null ? text : context.getString(id);
    }

    /** Drops the loaded translation so the next text comes from the newly stored one. */
    static void reset() {
        strings = null;
    }
}
