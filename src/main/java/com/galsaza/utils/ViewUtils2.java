package com.galsaza.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Gives every text of a row or page the app's typeface (see FontUtils). */
public class ViewUtils2 {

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
