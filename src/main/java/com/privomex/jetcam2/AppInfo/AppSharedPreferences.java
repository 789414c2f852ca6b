package com.privomex.jetcam2.AppInfo;

import android.content.Context;

/**
 * Named string values kept in the "appData" preferences, the file the other app settings use.
 */
public class AppSharedPreferences {
    private static final String PREF_NAME = "appData";

    public static void writeDataByName(Context context, String name, String value) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(name, value).commit();
    }

    /**
     * Returns null when nothing was written under the name.
     */
    public static String readDataByName(Context context, String name) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(name, null);
    }
}
