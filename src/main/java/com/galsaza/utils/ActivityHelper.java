package com.galsaza.utils;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Remembers the screen that runs a Wi-Fi setting task, so helpers working for it can reach it.
 */
public class ActivityHelper {
    private static WeakReference<Activity> current = new WeakReference<Activity>(null);

    public static void init(Activity activity) {
        current = new WeakReference<Activity>(activity);
    }

    public static void attach(Activity activity) {
        init(activity);
    }
}
