/*
 * Holds one lazily made instance over a private preferences file named "silence_upgrade" and
 * stores one string per speaker key. A key never stored reads back as an empty string.
 */
package com.galsaza.utils.silenceupgrade;

import android.content.Context;
import android.content.SharedPreferences;

import com.galsaza.app.WAApplication;

/**
 * Keeps the silent-upgrade window last set for each speaker, by speaker key.
 */
public class SilenceUpgradePrefs {

    private static SilenceUpgradePrefs instance;

    private final SharedPreferences preferences;

    private SilenceUpgradePrefs() {
        preferences = WAApplication.instance.getSharedPreferences("silence_upgrade", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that two first callers cannot build two instances. WAApplication.instance
     * must already be set.
     */
    public static synchronized SilenceUpgradePrefs getInstance() {
        if (instance == null) {
            instance = new SilenceUpgradePrefs();
        }
        return instance;
    }

    /**
     * The value comes before the key, the reverse of SharedPreferences.
     */
    public void put(String value, String key) {
        // commit writes synchronously before returning, unlike apply.
        preferences.edit().putString(key, value).commit();
    }

    public String get(String key) {
        return preferences.getString(key, "");
    }
}
