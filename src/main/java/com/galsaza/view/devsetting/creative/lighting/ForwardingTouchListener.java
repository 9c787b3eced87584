package com.galsaza.view.devsetting.creative.lighting;

import android.view.MotionEvent;
import android.view.View;

/**
 * One shared, stateless listener that swallows every touch on the motion page.
 */
final class ForwardingTouchListener implements View.OnTouchListener {
    private static final ForwardingTouchListener INSTANCE = new ForwardingTouchListener();

    private ForwardingTouchListener() {
    }

    public static View.OnTouchListener getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        return true;
    }
}
