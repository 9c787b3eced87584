/*
 * Reads and writes strings in one private preferences file. The file is opened once when the class
 * loads, so WAApplication.instance must exist by then.
 */
package com.galsaza.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.galsaza.app.WAApplication;

public class PreferencesHelper {
    private static SharedPreferences preferences = WAApplication.instance.getApplicationContext().getSharedPreferences("sp_config", Context.MODE_PRIVATE);

    public static void saveString(String key, String data) {
        // apply() writes to disk in the background, but the new value is visible to loadString at
        // once.
        preferences.edit().putString(key, data).apply();
    }

    public static String loadString(String key, String d) {
        String config = preferences.getString(key, d);
        return config;
    }
}
