package com.galsaza.database;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The Wi-Fi passwords the user typed, kept per network name so the next setup prefills them.
 */
public class PasswordStore {
    private static final String PREFS = "wifi_passwords";
    private final SharedPreferences prefs;

    public PasswordStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The password saved for ssid, or null when none was saved. */
    public String getPassword(String ssid) {
        return ssid == null ? null : prefs.getString(ssid, null);
    }

    public void savePassword(String ssid, String password) {
        if (ssid != null) {
            prefs.edit().putString(ssid, password).apply();
        }
    }

    public void save(String ssid, String password) {
        savePassword(ssid, password);
    }
}
