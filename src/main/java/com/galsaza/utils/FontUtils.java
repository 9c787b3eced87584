package com.galsaza.utils;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

/** The app's typeface and screen-relative sizes. */
public class FontUtils {

    /** Screen width, in pixels, that the px* dimensions were drawn for. */
    static final float DESIGN_WIDTH = 1080f;

    /** The app's text face: sans-serif in the view's own style (bold stays bold). */
    public static void applyFont(TextView view) {
        if (view != null) {
            Typeface current = view.getTypeface();
            view.setTypeface(Typeface.create(Typeface.SANS_SERIF, current == null ? Typeface.NORMAL : current.getStyle()));
        }
    }

    /** Gives the text view the app's face and lays the page out again. */
    public static void applyFont(View root, TextView view) {
        applyFont(view);
        if (root != null) {
            root.requestLayout();
        }
    }

    public static int getScreenHeight(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }

    /** A size drawn for a DESIGN_WIDTH-wide screen, scaled to this screen's width. */
    public static int scale(int px) {
        return Math.round(px * Resources.getSystem().getDisplayMetrics().widthPixels / DESIGN_WIDTH);
    }
}
