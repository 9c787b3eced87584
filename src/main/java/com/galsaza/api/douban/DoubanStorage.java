package com.galsaza.api.douban;

import android.content.Context;
import android.content.SharedPreferences;

import com.galsaza.app.WAApplication;

/**
 * Remembers the Douban account last signed in with, so the login page can fill it in again.
 */
public class DoubanStorage {

    private static SharedPreferences prefs() {
        return WAApplication.instance.getSharedPreferences("douban", Context.MODE_PRIVATE);
    }

    /** The saved user name and password (null where none is saved). */
    public static String[] loadCredentials() {
        SharedPreferences p = prefs();
        return new String[]{p.getString("user", null), p.getString("password", null)};
    }

    public static void saveChannel(String user, String password) {
        prefs().edit().putString("user", user).putString("password", password).apply();
    }
}
