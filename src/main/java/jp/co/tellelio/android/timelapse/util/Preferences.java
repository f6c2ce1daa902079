/*
 * Static getters and setters for the app's default SharedPreferences. All callers share one
 * preference file, so a key written here can be read by any other code that uses the same default
 * file.
 */
package jp.co.tellelio.android.timelapse.util;

import android.content.Context;
import android.preference.PreferenceManager;

public final class Preferences {

    /**
     * SharedPreferences throws ClassCastException when a key holds a value of a different type
     * than the getter asks for.
     */
    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defaultValue);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        // apply() updates the in-memory values at once, so a get right after sees the new value,
        // while the disk write happens asynchronously.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static void putInt(Context context, String key, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).apply();
    }

    public static void putString(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }

}
