/*
 * Wraps one private preferences file in static getters and setters, all of which need
 * getSharedPreferences to have run first.
 */
package com.evvirio.shagy.manicure.myshagy.util;

import android.content.Context;
import android.content.SharedPreferences;

/*
	The app's preferences (UserId, LoggedIn, FCMId, HasSeenHelp, NotificationRecd) behind static calls;
	getSharedPreferences opens them for the calls that follow
 */
public class SharedPrefManager {
    private static final String PREFS_NAME = "ManicurePrefs";
    /**
     * Null until getSharedPreferences runs, so each screen opens it in onCreate before any other
     * call here.
     */
    private static SharedPreferences preferences;

    public static SharedPreferences getSharedPreferences(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return preferences;
    }

    public static String getString(String key) {
        // Returns null for a missing key, unlike the two-argument form, which takes its own
        // default.
        return getString(key, null);
    }

    public static String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public static void putString(String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after sees the new value.
        preferences.edit().putString(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }
}
