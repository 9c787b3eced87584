/*
 * A single shared listener that reports every touch as handled, so touches on the view it is
 * attached to are not passed on to other views under it.
 */
package com.galsaza.view.devsetting.creative.lighting;

import android.view.MotionEvent;
import android.view.View;

final class ConsumingTouchListener implements View.OnTouchListener {
    private static final ConsumingTouchListener INSTANCE = new ConsumingTouchListener();

    private ConsumingTouchListener() {
    }

    public static View.OnTouchListener getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        return true;
    }
}
