package com.galsaza.view.pagesmsccontent;

import android.app.Activity;

import app.core.ThemeColors;

/**
 * Theme of a host activity: before a new page goes into it, its window takes the content colour
 * of the current theme.
 */
public class ActivityUtils {

    public static void applyTheme(Activity activity) {
        if (activity != null && activity.getWindow() != null) {
            activity.getWindow().getDecorView().setBackgroundColor(ThemeColors.contentBackground);
        }
    }
}
