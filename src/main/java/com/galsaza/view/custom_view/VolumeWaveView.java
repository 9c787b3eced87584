/*
 * Draws nine bars, tallest in the middle, whose heights scale with a volume clamped to 0-100.
 * While stopped, every bar is a 2 px line. The view starts stopped, so updateAnim(false) is needed
 * before setVolume shows anything. Each setter only stores its value and invalidates.
 */
package com.galsaza.view.custom_view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Bars that follow the microphone level (setVolume, 0-100) while the voice page listens; a stopped
 * wave (updateAnim(true)) draws flat.
 */
public class VolumeWaveView extends View {

    private static final int BARS = 9;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int volume = 0;
    private boolean stopped = true;

    public VolumeWaveView(Context context) {
        super(context);
    }

    public VolumeWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPaintColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setVolume(int volume) {
        this.volume = Math.max(0, Math.min(100, volume));
        invalidate();
    }

    public int getVolume() {
        return volume;
    }

    public void updateAnim(boolean stop) {
        stopped = stop;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        float slot = w / (float) BARS;
        for (int i = 0; i < BARS; i++) {
            // the middle bar is the tallest; a stopped wave keeps a thin line
            float shape = 1f - Math.abs(i - BARS / 2) / (float) (BARS / 2 + 1);
            // At volume 50 on a 100 px view the middle bar is 50 px tall. Quiet bars never drop
            // below 2 px.
            float barH = stopped ? 2f : Math.max(2f, h * shape * volume / 100f);
            // Each bar is half its slot wide and is centred by starting a quarter slot in.
            float left = i * slot + slot / 4;
            canvas.drawRect(left, (h - barH) / 2, left + slot / 2, (h + barH) / 2, paint);
        }
    }
}
