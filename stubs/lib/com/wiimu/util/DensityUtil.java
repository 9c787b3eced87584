/*
 * Stand-in for the speaker vendor's util SDK (com.wiimu.util), which no registry serves: the
 * one member the app calls.
 */
package com.wiimu.util;

import android.content.res.Resources;

public class DensityUtil {

    /**
     * dp to pixels on this screen.
     */
    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
