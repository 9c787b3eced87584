/*
 * Wraps the platform PathInterpolator as a cubic Bezier timing curve with control points (x1, y1)
 * and (x2, y2).
 */
package com.galsaza.view.custom_view.threebounceview.interpolator;

import android.annotation.TargetApi;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;

/**
 * The platform's cubic Bezier interpolator (API 21 and above).
 */
@TargetApi(21)
class PathInterpolatorFactory {

    static Interpolator createInterpolator(float x1, float y1, float x2, float y2) {
        return new PathInterpolator(x1, y1, x2, y2);
    }
}
