/*
 * Stands in for the speaker vendor's logging helper (com.wiimu.util, not served by any registry):
 * writes to the Android log under the tag "wiimu".
 */
package com.wiimu.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class Logger {
    private static final String TAG = "wiimu";
    private static File logFile;

    /** From now on every line is also appended to the app's log file (files/log/app.log). */
    public static synchronized void initLogFile(Context context) {
        File dir = new File(context.getFilesDir(), "log");
        dir.mkdirs();
        logFile = new File(dir, "app.log");
    }

    private static synchronized void toFile(String tag, String msg) {
        if (logFile == null) {
            return;
        }
        try {
            FileWriter w = new FileWriter(logFile, true);
            w.write(tag + ": " + msg + "\n");
            w.close();
        } catch (IOException e) {
            Log.w(TAG, "log file: " + e);
        }
    }

    public static void log(String msg) {
        log(TAG, msg);
    }

    public static void log(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
        toFile(tag, String.valueOf(msg));
    }

    public static void logWithTag(String tag, String msg) { log(tag, msg); }
    public static void debug(String msg) { log(msg); }
    public static void info(String msg) { log(TAG, msg); }
    public static void d(String msg) { log(msg); }
}
