/*
 * Draws five dots across the view's width and lights one at a time. Each draw moves the lit dot on
 * by one and schedules the next draw 300 ms later, so the view animates by itself once shown.
 */
package com.galsaza.view.custom_view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots lit one after another while the speaker is being linked.
 */
public class RaceLamp extends View {
    private static final int DOTS = 5;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int lit = 0;

    public RaceLamp(Context context) {
        this(context, null);
    }

    public RaceLamp(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFFFFFFFF);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float step = getWidth() / (float) DOTS;
        // The radius is a quarter of the smaller of slot width and height, so the dots fit
        // whichever is tighter.
        float radius = Math.min(step, getHeight()) / 4f;
        int color = paint.getColor();
        for (int i = 0; i < DOTS; i++) {
            // setAlpha rewrites the alpha of the paint's colour. This is why the colour is saved
            // before the loop and restored after it.
            paint.setAlpha(i == lit ? 255 : 80);
            canvas.drawCircle(step * i + step / 2f, getHeight() / 2f, radius, paint);
        }
        paint.setColor(color);
        // Wraps from 4 back to 0.
        lit = (lit + 1) % DOTS;
        postInvalidateDelayed(300);
    }
}
