/*
 * Builds a BezierInterpolator from the four given curve coordinates, passed through unchanged.
 */
package com.galsaza.view.custom_view.threebounceview.interpolator;

import android.view.animation.Interpolator;

class CompatInterpolatorFactory {
    
    public static Interpolator createInterpolator(float x1, float y1, float x2, float y2) {
        return new BezierInterpolator(x1, y1, x2, y2);
    }
}
