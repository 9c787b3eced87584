package com.galsaza.utils;

import android.content.Context;

/** The app's own package details. */
public class AppVersionUtils {

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }
}
