package com.galsaza.view.pagesmsccontent.images;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

    /** The drawable resId (a picture) made into the blurred banner (BlurBannerHelper) in the view. */
    public static void setBlurredImage(ImageView view, Activity activity, int resId) {
        if (view == null || (activity != null && activity.isFinishing())) {
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeResource(view.getResources(), resId);
        if (bitmap == null) {
            setDefaultImage(view, activity, resId);
        } else {
            BlurBannerHelper.setBlurredImage(view, bitmap);
        }
    }
}
