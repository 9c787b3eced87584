/*
 * Sets the scale type and then the bitmap on an image view. A null view or null bitmap leaves the
 * view unchanged.
 */
package com.galsaza.view.pagesmsccontent.common;

import android.graphics.Bitmap;
import android.widget.ImageView;

/** Puts a loaded picture into an image view. */
public class ImageViewHelper {

    public static void setImage(ImageView imageView, Bitmap bitmap, ImageView.ScaleType scaleType) {
        if (imageView == null || bitmap == null) {
            return;
        }
        imageView.setScaleType(scaleType);
        imageView.setImageBitmap(bitmap);
    }
}
