package com.galsaza.api.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galsaza.utils.FontUtils;
import com.galsaza.utils.ViewUtils;

/** Gives a view, or every text inside it, the app's typeface. */
public class ViewStyler {

    public static void applyStyle(View view) {
        if (view instanceof TextView) {
            FontUtils.applyFont((TextView) view);
        } else if (view instanceof ViewGroup) {
            ViewUtils.applyStyle((ViewGroup) view);
        }
    }
}
