/*
 * Draws a full ring and, over it, a slightly wider arc running clockwise from the top through 360
 * * progress / max degrees. Colors, stroke width, padding and max come from styled attributes in
 * the constructor, and progress starts at 0. setProgress clamps its input to max and calls
 * postInvalidate, which may be used off the UI thread.
 */
package com.galsaza.view.custom_view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.galsaza.AttrIds;

public class CircleProgressBar extends View {
    /**
     * One Paint is shared by the ring and the arc; onDraw sets its color, width and style before
     * each shape.
     */
    private Paint paint;
    /**
     * Ring color
     */
    private int circleColor;
    /**
     * Arc progress color
     */
    private int circleProgressColor;
    /**
     * Ring stroke width
     */
    private float roundWidth;
    /**
     * Space between the ring and the view edge
     */
    private float padding;
    /**
     * Maximum value
     */
    private int max;
    /**
     * Current progress
     */
    private int progress;

    public CircleProgressBar(Context context) {
        this(context, null);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint = new Paint();
        TypedArray typedArray = context.obtainStyledAttributes(attrs,AttrIds.Styleable.CircleProgressBar);
        circleColor = typedArray.getColor(0,0xFF47D8AF);
        circleProgressColor = typedArray.getColor(1,0xFF0000FF);
        roundWidth = typedArray.getDimension(2,4);
        padding = typedArray.getDimension(3,2);
        max = typedArray.getInteger(4,100);
        typedArray.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Center and radius come from the width alone, so the ring sits at y = width/2 even in a
        // non-square view. Width 100, roundWidth 4 and padding 2 give center 50 and radius 46,
        // putting the stroke's outer edge 2 px inside the view.
        int center = getWidth()/2;
        int radius = (int) (center - roundWidth/2 - padding);// Circle radius
        paint.setColor(circleColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(roundWidth);
        paint.setAntiAlias(true);
        // Anti-aliased drawing
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG));
        canvas.drawCircle(center, center, radius, paint); // Draw the ring

        /**
         * Draw the progress as an arc inside the square bounds of the ring
         */
        int rec = (int) (center - roundWidth/2 - padding);
        // The arc is two pixels wider than the ring so it covers the ring completely.
        paint.setStrokeWidth(roundWidth+2);
        paint.setColor(circleProgressColor);
        RectF oval= new RectF(center-rec, center-rec, center+rec, center+rec);  // bounds of the arc
        // The sweep uses integer math, so progress 33 of 100 gives 118 degrees after truncation,
        // and max 0 draws no arc.
        paint.setStyle(Paint.Style.STROKE);
        // the arc starts at -90 degrees (top)
        canvas.drawArc(oval, -90, max == 0 ? 0 : 360*progress/max, false, paint);
    }

    public synchronized int getMax() {
        return max;
    }

    /**
     * Leaves the stored progress as is and does not redraw.
     */
    public synchronized void setMax(int max) {
        if (max < 0) {
            throw  new IllegalArgumentException("max not less than 0");
        }
        this.max = max;
    }

    public synchronized int getProgress() {
        return progress;
    }

    /**
     * Negative values throw, and values above max are stored as max.
     */
    public synchronized void setProgress(int progress) {
        if (progress < 0) {
            throw new IllegalArgumentException("progress not less than 0");
        }
        if (progress > max) {
            progress = max;
        }
        if (progress <= max) {
            this.progress = progress;
            postInvalidate();
        }
    }
}
