package com.galsaza.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Lets go of a closing activity's pictures, so they can be collected at once. An activity that is
 * not closing (a page of it went away) keeps its views.
 * applyStyle gives every text of a row or page the app's typeface.
 */
public class ViewUtils {

    public static void unbindDrawables(Activity activity) {
        if (activity != null && activity.getWindow() != null && (activity.isFinishing() || activity.isDestroyed())) {
            unbindDrawables(activity.getWindow().getDecorView());
        }
    }

    public static void cleanUp(Activity activity) { unbindDrawables(activity); }
    public static void release(Activity activity) { unbindDrawables(activity); }

    public static void unbindDrawables(View view) {
        if (view == null) {
            return;
        }
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(null);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                unbindDrawables(group.getChildAt(i));
            }
            if (!(view instanceof AdapterView)) {
                group.removeAllViews();
            }
        }
    }

    /** Gives every text of a row or page the app's typeface (see FontUtils). */
    public static void applyStyle(ViewGroup group) {
        if (group == null) {
            return;
        }
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView) {
                FontUtils.applyFont((TextView) child);
            } else if (child instanceof ViewGroup) {
                applyStyle((ViewGroup) child);
            }
        }
    }

    public static void applySkin(ViewGroup group) { applyStyle(group); }
    public static void applyTheme(ViewGroup group) { applyStyle(group); }
    public static void applyViewStyle(ViewGroup group) { applyStyle(group); }
}
