package com.views.view.dslv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Over the speaker list while a speaker is dragged: a dashed line from the dragged row to the
 * room it would join (two y positions; equal ones draw nothing).
 */
public class DragLineView extends View {

    private float y1, y2;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DragLineView(Context context) {
        this(context, null);
    }

    public DragLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xff00acc1);
        paint.setStrokeWidth(4);
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(new DashPathEffect(new float[]{12, 8}, 0));
    }

    public void setPointYs(float y1, float y2) {
        this.y1 = y1;
        this.y2 = y2;
        invalidate();
    }

    public void clearPoints() {
        setPointYs(0, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (y1 != y2) {
            float x = getWidth() - 40;
            int[] loc = new int[2];
            getLocationInWindow(loc);
            canvas.drawLine(x, y1 - loc[1], x, y2 - loc[1], paint);
        }
    }
}
