package com.galsaza.view.custom_view.threebounceview.interpolator;

import android.view.animation.Interpolator;

/**
 * The cubic Bezier timing curve from (0,0) to (1,1) with control points (x1,y1) and (x2,y2), as
 * CSS cubic-bezier(): for a time t it finds the curve's parameter whose x is t and returns its y.
 */
public class BezierInterpolator implements Interpolator {

    private final float x1, y1, x2, y2;

    public BezierInterpolator(float x1, float y1, float x2, float y2) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    private static float bezier(float s, float p1, float p2) {
        float u = 1 - s;
        return 3 * u * u * s * p1 + 3 * u * s * s * p2 + s * s * s;
    }

    @Override
    public float getInterpolation(float t) {
        if (t <= 0) {
            return 0;
        }
        if (t >= 1) {
            return 1;
        }
        // x(s) rises with s for control x in [0,1]: bisect for x(s) = t
        float lo = 0, hi = 1, s = t;
        for (int i = 0; i < 30; i++) {
            s = (lo + hi) / 2;
            if (bezier(s, x1, x2) < t) {
                lo = s;
            } else {
                hi = s;
            }
        }
        return bezier(s, y1, y2);
    }
}
