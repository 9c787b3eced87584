/*
 * Stands in for the speaker vendor's logging helper (com.wiimu.util, not served by any registry):
 * writes to the Android log under the tag "wiimu".
 */
package com.wiimu.util;

import android.util.Log;

public class Logger {
    private static final String TAG = "wiimu";

    public static void log(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void log(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void logWithTag(String tag, String msg) { log(tag, msg); }
    public static void debug(String msg) { log(msg); }
    public static void info(String msg) { Log.i(TAG, String.valueOf(msg)); }
    public static void d(String msg) { log(msg); }
}
