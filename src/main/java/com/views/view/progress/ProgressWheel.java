/*
 * Draws a progress ring. Each setter stores its value or paint colour and calls invalidate, and
 * onDraw rebuilds the picture from those fields. The picture fits a centred square: an optional
 * filled disk, a full rim, the progress arc over it, and the text in the middle.
 */
package com.views.view.progress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise with the progress (0 to the maximum) around a filled circle, with a
 * text in its middle.
 */
public class ProgressWheel extends View {
    private int progress = 0;
    private int maxProgress = 100;
    private boolean showCircle = true;
    private String text = "";
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        circlePaint.setColor(Color.DKGRAY);
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(12);
        rimPaint.setColor(Color.GRAY);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(12);
        barPaint.setColor(Color.CYAN);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(40);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setProgressStardard(int progress) {
        // Clamped to 0..maxProgress: with a maximum of 100, 150 is kept as 100 and -5 as 0. A
        // negative maximum always gives 0.
        this.progress = Math.max(0, Math.min(maxProgress, progress));
        invalidate();
    }

    public void setMaxProgressStandard(int max) {
        this.maxProgress = max;
        invalidate();
    }

    public int currentProgress() {
        return progress;
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    public void setNotShowCircle(boolean notShow) {
        this.showCircle = !notShow;
        invalidate();
    }

    public void setBarColor(int color) {
        barPaint.setColor(color);
        invalidate();
    }

    public void setRimColor(int color) {
        rimPaint.setColor(color);
        invalidate();
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Taking the 12-pixel stroke off the smaller side keeps the ring's outer edge inside the
        // view: a 200 x 100 view gives size 88 and bounds 56,6 to 144,94, so the stroke's outer
        // half reaches 0 and 100.
        float size = Math.min(getWidth(), getHeight()) - 12;
        bounds.set((getWidth() - size) / 2, (getHeight() - size) / 2, (getWidth() + size) / 2, (getHeight() + size) / 2);
        if (showCircle) {
            canvas.drawOval(bounds, circlePaint);
        }
        canvas.drawArc(bounds, 0, 360, false, rimPaint);
        // The sweep starts at -90 degrees, the top, and runs clockwise: 25 of 100 sweeps 90
        // degrees, to the right side. A maximum of 0 or less draws no bar.
        canvas.drawArc(bounds, -90, maxProgress > 0 ? progress * 360f / maxProgress : 0, false, barPaint);
        // Ascent is negative and descent positive, so subtracting half their sum centres the text
        // vertically: ascent -30 and descent 8 put the baseline 11 pixels below the middle.
        canvas.drawText(text, getWidth() / 2f, getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }
}
