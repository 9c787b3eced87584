package com.galsaza.utils;

import android.util.Log;

import app.core.AppFlags;

/**
 * Debug logging that is written only in debug builds (AppFlags.debug), errors always.
 */
public class DebugLog {

    public static void log(String tag, String msg) {
        if (AppFlags.debug) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void d(String tag, String msg) { log(tag, msg); }
    public static void debug(String tag, String msg) { log(tag, msg); }
    public static void info(String tag, String msg) { log(tag, msg); }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
