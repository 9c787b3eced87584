/*
 * Custom view that draws a row of vertical bars whose heights rise and fall while animating.
 * startAnim schedules a Timer that calls postInvalidate every refreshInterval milliseconds. Each
 * onDraw steps the shared preHeight from bar to bar and keeps it across frames, so the wave shifts
 * on every redraw. stopAnim cancels the timer and makes onDraw draw nothing.
 */
package com.galsaza.view.pageintercomview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.galsaza.Creative.R;
import com.galsaza.AttrIds;
import com.galsaza.app.WAApplication;

import java.util.Timer;
import java.util.TimerTask;

public class MyVoiceAnimView extends View {
    private int lineColor = WAApplication.instance.getResources().getColor(R.color.blue);
    private Timer animTimer = null;
    private boolean bStartAnim = false;
    private int spaceWidth = 15;
    private int lineWidth = 15;
    private final int ABS_HEIGHT = 70;
    private int LINE_COUNT = 5;
    private final int WU_CHA = 10;
    private int preHeight = 0;
    private int refreshInterval = 280;
    private boolean normal = true;

    public MyVoiceAnimView(Context context) {
        super(context);
    }

    public MyVoiceAnimView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only this constructor reads the styled attributes for color, bar width, LINE_COUNT and
     * refresh interval; the one- and two-argument constructors, including the one used when
     * inflating from XML, keep the defaults.
     */
    public MyVoiceAnimView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.MyVoiceAnimView, defStyle, 0);
        lineColor = a.getColor(0, WAApplication.instance.getResources().getColor(R.color.blue));
        lineWidth = a.getInteger(1, 15);
        LINE_COUNT = a.getInteger(3, 5);
        refreshInterval = a.getInt(4, 280);
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int h = this.getHeight();
        int w = this.getWidth();
        int lineOldX = 0;
        float strokeWidth = lineWidth;
        float spaceW = spaceWidth;

        // Bars fill the width: a 300-pixel view with 15-pixel bars and 15-pixel gaps gets 300 / 30
        // = 10 bars.
        int lineCount = w / (lineWidth + spaceWidth);

        int retH = h - ABS_HEIGHT;
        // The step is 70 / (LINE_COUNT - 1), so LINE_COUNT must be at least 2; the default 5 gives
        // 17 after integer division.
        int FenGe = (h - retH) / (LINE_COUNT - 1);

        if (bStartAnim) {

            Paint p = new Paint();
            p.setColor(lineColor);

            for (int i = 0; i < lineCount; i++) {
                float lineX11 = lineOldX;
                float lineX22 = lineX11 + strokeWidth;
                // bounce the bar height between retH and h
                if (preHeight > h) {
                    preHeight = h - FenGe;
                    normal = false;
                }
                // With h = 200 the range is 130 to 200 and the step 17: bars go 130, 147, 164,
                // 181, 198, then 215 overflows and turns downward at 183, 166, 149, 132, and 115
                // turns back up at 147.
                if (preHeight < retH || preHeight + WU_CHA < retH) {
                    preHeight = retH + FenGe;
                    normal = true;
                }

                float lineY11;
                float lineY22;
                if ((normal)) {
                    // Each bar is centered vertically; the half-gap is worked out in integers
                    // before it becomes a float.
                    lineY11 = (h - preHeight) / 2;
                    lineY22 = lineY11 + preHeight;
                    preHeight = preHeight + FenGe;
                } else {
                    lineY11 = (h - preHeight) / 2;
                    lineY22 = lineY11 + preHeight;
                    preHeight = preHeight - FenGe;
                }

                lineOldX = (int) (lineOldX + strokeWidth + spaceW);
                canvas.drawRect(lineX11, lineY11, lineX22, lineY22, p);
            }
        }
    }

    public void startAnim() {
        bStartAnim = true;
        // Before layout the height is 0, which gives a preHeight of -70; the lower bound in onDraw
        // lifts it back into range on the first bar.
        int h = this.getHeight();
        preHeight = h - ABS_HEIGHT;

        // Cancelling any earlier timer keeps repeated calls from stacking redraw timers.
        if (animTimer != null) {
            animTimer.cancel();
            animTimer = null;
        }
        animTimer = new Timer();
        animTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the timer's own thread, so postInvalidate is used to ask
                // for the redraw on the UI thread.
                postInvalidate();
            }
        }, 0, refreshInterval);
    }

    public void stopAnim() {
        Log.i("MUZO-UI", "stopAnim...");
        // With the timer gone no more redraws are forced; the last bars stay until the view
        // redraws for another reason, and that redraw draws nothing.
        bStartAnim = false;
        if (animTimer != null) {
            animTimer.cancel();
            animTimer = null;
        }
    }
}
