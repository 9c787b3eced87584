/*
 * Draws three evenly spaced concentric rings, plus one white dot per entry in the list given to
 * setCountOfDevices. Only the list's size is kept, and each call redraws the view.
 */
package com.galsaza.view.custom_view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

/**
 * Search radar: rings, and one blip per speaker found so far.
 */
public class Radar extends View {
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint blipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int count = 0;

    public Radar(Context context) {
        this(context, null);
    }

    public Radar(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(0xFF00ACC1);
        blipPaint.setColor(0xFFFFFFFF);
    }

    public void setCountOfDevices(List<?> devices) {
        count = devices == null ? 0 : devices.size();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // r is half the smaller side, so the outer ring touches the nearer pair of edges.
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy);
        for (int i = 1; i <= 3; i++) {
            canvas.drawCircle(cx, cy, r * i / 3f, ringPaint);
        }
        for (int i = 0; i < count; i++) {
            // Blips sit evenly around a circle at 60% of r. With 4 devices they fall at 0, 90, 180
            // and 270 degrees, turning clockwise from the right because y grows downward.
            double angle = 2 * Math.PI * i / count;
            canvas.drawCircle(cx + (float) (Math.cos(angle) * r * 0.6), cy + (float) (Math.sin(angle) * r * 0.6), r / 12f, blipPaint);
        }
    }
}
