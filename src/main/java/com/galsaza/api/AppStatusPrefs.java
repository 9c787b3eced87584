/*
 * Stores the first-start flag in the private app_status_shared preferences, behind a static method
 * that delegates to a nested holder.
 */
package com.galsaza.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.galsaza.app.WAApplication;

import java.io.Serializable;

public class AppStatusPrefs implements Serializable {

    /**
     * The holder's preferences field is set up only when the holder class is first used, so the
     * preferences open on the first setFirstStart call.
     */
    private static class PrefsHolder {
        final static SharedPreferences preferences = WAApplication.instance.getSharedPreferences(
                "app_status_shared", Context.MODE_PRIVATE);

        public static void setFirstStart(boolean b) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("first_start", b);
            // commit writes synchronously, so the flag is stored before setFirstStart returns.
            editor.commit();
        }
    }

    public static void setFirstStart(boolean b) {
        PrefsHolder.setFirstStart(b);
    }

}
