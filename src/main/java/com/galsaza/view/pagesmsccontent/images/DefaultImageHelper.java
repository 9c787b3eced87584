package com.galsaza.view.pagesmsccontent.images;

import android.app.Activity;
import android.widget.ImageView;

/** Puts the default (placeholder) art into an image view when no picture could be had. */
public class DefaultImageHelper {

    /** Shows the drawable resId in the view; nothing when the activity is already finishing. */
    public static void setDefaultImage(ImageView view, Activity activity, int resId) {
        if (view == null || (activity != null && activity.isFinishing())) {
            return;
        }
        view.setImageResource(resId);
    }

    public static void showDefaultImage(ImageView view, Activity activity, int resId) { setDefaultImage(view, activity, resId); }
    public static void setImageResource(ImageView view, Activity activity, int resId) { setDefaultImage(view, activity, resId); }
    public static void displayImage(ImageView view, Activity activity, int resId) { setDefaultImage(view, activity, resId); }
}
