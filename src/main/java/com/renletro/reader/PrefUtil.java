/*
 * Reads and writes one app-private SharedPreferences file, renletro_reader; writes use apply, so
 * they are visible to reads at once and reach disk in the background.
 */
package com.renletro.reader;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's saved settings.
 */
public class PrefUtil {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("renletro_reader", Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key) {
        // Absent keys read as null here and as false and 0 below, so a stored false or 0 cannot be
        // told from a missing key.
        return prefs(context).getString(key, null);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static int getInt(Context context, String key) {
        return prefs(context).getInt(key, 0);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }
}
