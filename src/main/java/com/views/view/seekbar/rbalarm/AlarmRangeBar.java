/*
 * Draws a horizontal bar of evenly spaced ticks, with labels under them and one thumb at
 * leftIndex. Drawing and touch handling both take tick positions from tickX, so they agree. A
 * touch moves the thumb to the nearest tick, and the listener hears only real changes of index.
 */
package com.views.view.seekbar.rbalarm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * A bar of ticks with a label under each and one thumb that snaps to a tick; moving the thumb
 * tells the listener the new tick index.
 */
public class AlarmRangeBar extends View {

    public interface OnRangeBarChangeListener {
        void onIndexChanged(AlarmRangeBar bar, int index);
    }

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Map<Integer, String> barTexts = new HashMap<>();
    private int tickCount = 2;
    private int leftIndex;
    private OnRangeBarChangeListener listener;

    public AlarmRangeBar(Context context) {
        this(context, null);
    }

    public AlarmRangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        barPaint.setColor(Color.GRAY);
        barPaint.setStrokeWidth(2 * density);
        thumbPaint.setColor(Color.rgb(0x1E, 0x90, 0xFF));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(12 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Labels by tick index; the bar gets one tick per label.
     */
    public void setBarTexts(Map<Integer, String> texts) {
        barTexts = texts;
        // onDraw looks labels up by index, so the keys should run 0..size-1. A map with fewer than
        // two labels keeps the previous tick count.
        if (texts.size() > 1) {
            tickCount = texts.size();
        }
        invalidate();
    }

    public void setTickCount(int count) {
        tickCount = count;
        invalidate();
    }

    public void setThumbIndices(int index) {
        // Clamped to the ticks: with 5 ticks, 7 becomes 4 and -1 becomes 0. The listener is not
        // told of this change.
        leftIndex = Math.max(0, Math.min(tickCount - 1, index));
        invalidate();
    }

    public int getLeftIndex() {
        return leftIndex;
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        this.listener = listener;
    }

    private float tickX(int index) {
        // Both ends are inset by a quarter of the height plus the left padding. With no padding
        // this inset is larger than the thumb radius, which is a sixth of the height, so a thumb
        // on an end tick fits. Width 400, height 80, no padding and 5 ticks put index 2 at 20 +
        // 360*2/4 = 200. Math.max avoids a division by zero with a single tick.
        float pad = getHeight() / 4f + getPaddingLeft();
        float width = getWidth() - 2 * pad;
        return pad + width * index / Math.max(1, tickCount - 1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 3f;
        canvas.drawLine(tickX(0), y, tickX(tickCount - 1), y, barPaint);
        for (int i = 0; i < tickCount; i++) {
            canvas.drawLine(tickX(i), y - 8, tickX(i), y + 8, barPaint);
            String text = barTexts.get(i);
            if (text != null) {
                canvas.drawText(text, tickX(i), getHeight() * 0.9f, textPaint);
            }
        }
        canvas.drawCircle(tickX(leftIndex), y, getHeight() / 6f, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Runs for every action of the gesture, so the thumb follows the finger. The strict
        // comparison keeps the lower index on a tie: with ticks at 110 and 200, a touch at x 155
        // stays on 110. Returning true keeps the later events of the gesture coming here.
        int nearest = 0;
        for (int i = 1; i < tickCount; i++) {
            if (Math.abs(tickX(i) - event.getX()) < Math.abs(tickX(nearest) - event.getX())) {
                nearest = i;
            }
        }
        if (nearest != leftIndex) {
            leftIndex = nearest;
            invalidate();
            if (listener != null) {
                listener.onIndexChanged(this, nearest);
            }
        }
        return true;
    }
}
