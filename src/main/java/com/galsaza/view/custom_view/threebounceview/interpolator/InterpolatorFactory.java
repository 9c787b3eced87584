/*
 * Picks an interpolator for the curve given by (x1, y1) and (x2, y2), choosing by platform
 * version.
 */
package com.galsaza.view.custom_view.threebounceview.interpolator;

import android.os.Build;
import android.view.animation.Interpolator;

public class InterpolatorFactory {

    public static Interpolator createInterpolator(float x1, float y1, float x2, float y2) {
        // On API 21 (Lollipop) and above, PathInterpolatorFactory is used; older versions get
        // CompatInterpolatorFactory's BezierInterpolator with the same arguments.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return PathInterpolatorFactory.createInterpolator(x1, y1, x2, y2);
        }
        return CompatInterpolatorFactory.createInterpolator(x1, y1, x2, y2);
    }
}
