/*
 * Draws an open ring as two arcs, the first currentAngle degrees from startAngle in the stroke
 * color and the rest of sweepAngle in gray, with a bitmap mark centered just outside the ring
 * where they meet. onMeasure sets the center, radii and arc bounds. A touch becomes an angle
 * relative to startAngle, and setCurrentAngle maps that angle linearly onto
 * minProgress..maxProgress. setProgress maps the other way, and the calledFromAngle flag keeps the
 * two setters from converting back and forth.
 */
package com.galsaza.view.custom_view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.galsaza.AttrIds;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;

/**
 * Arc-shaped seek bar with a draggable progress mark.
 */
public class ArchProgressBar extends View {

    private RectF rect;
    private Paint circlePaint;

    // Extra touch tolerance around the ring, in dp
    private float adjustmentFactor=20;

    private float strokeWidth;
    /**
     * Angles follow the Canvas convention, clockwise from the positive x axis. With the defaults
     * 140 and 260 the arc runs from lower left over the top to 400, which is 40 degrees, leaving a
     * 100-degree gap at the bottom.
     */
    private float startAngle;
    private float sweepAngle;
    private float currentAngle;
    private int strokeColor;

    /**
     * Center of the mark bitmap, on a circle of radius outerRadius + pointMargin.
     */
    private float markPointX;
    private float markPointY;
    private Bitmap progressMark;

    private float centerX;
    private float centerY;
    private float innerRadius;
    private float outerRadius;
    private float padding;
    private float pointMargin;

    private Context context;
    /**
     * Set by setCurrentAngle right before its setProgress call, so that call does not turn
     * progress back into an angle; setProgress clears it each time.
     */
    private boolean calledFromAngle = false;

    private SeekChangeListener mSeekChangeListener;
    private int maxProgress = 240;
    private int minProgress = 0;
    private int progress;
    private int progressPercent;

    private boolean mMovable = true;

    public ArchProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        TypedArray attributes = context.obtainStyledAttributes(attrs, AttrIds.Styleable.ArchProgressBar);
        initAttrs(attributes);
    }

    private void initAttrs(TypedArray attributes) {

        // Styleable indexes 0 to 4 hold stroke width, color, start, sweep and initial angle, each
        // with the default shown.
        strokeWidth = attributes.getDimension(0, 1);
        startAngle = attributes.getInt(2, 140);
        sweepAngle = attributes.getInt(3, 260);
        currentAngle = attributes.getInt(4, 130);
        strokeColor = attributes.getColor(1, Color.BLACK);

        rect = new RectF();
        progressMark = BitmapFactory.decodeResource(context.getResources(), R.drawable.devicemanage_speed_003);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        float width = getMeasuredWidth();
        float height = getMeasuredHeight();

        // Using the smaller side keeps the ring circular: a 400x300 px view at density 1 gets
        // outerRadius 300/2 - 22 = 128.
        float min = width > height ? height : width;

        padding = dp2px(22);
        pointMargin = dp2px(17);

        centerX = width / 2;
        centerY = height / 2;

        outerRadius = min / 2 - padding;
        innerRadius = outerRadius - strokeWidth;

        float outerLeft = centerX - outerRadius;
        float outerRight = centerX + outerRadius;
        float outerTop = centerY - outerRadius;
        float outerBottom = centerY + outerRadius;

        markPointX = centerX;
        markPointY = centerY - outerRadius;

        // The mark is recomputed from currentAngle here, so a value set before the first layout,
        // while the center was still zero, ends up placed correctly.
        float currentAnglePointer = startAngle + currentAngle;
        markPointX = this.calculate4X(currentAnglePointer);
        markPointY = this.calculate4Y(currentAnglePointer);

        rect.set(outerLeft, outerTop, outerRight, outerBottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float x = getMarkLeft(markPointX);
        float y = getMarkTop(markPointY);

        if (circlePaint==null) {
            circlePaint = new Paint();
            circlePaint.setAntiAlias(true);
        }
        circlePaint.setColor(strokeColor);
        circlePaint.setStrokeWidth(strokeWidth);
        circlePaint.setStyle(Paint.Style.STROKE);

        canvas.drawArc(rect, startAngle, currentAngle, false, circlePaint);

        circlePaint.setColor(Color.GRAY);
        canvas.drawArc(rect, startAngle + currentAngle, sweepAngle - currentAngle, false, circlePaint);

        canvas.drawBitmap(progressMark, x, y, null);

        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true for every event, movable or not, keeps this view receiving the rest of
        // each gesture.
        if(mMovable){
            float currentX = event.getX();
            float currentY = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    moved(currentX, currentY, false);
                    break;
                case MotionEvent.ACTION_MOVE:
                    moved(currentX, currentY, false);
                    break;
                case MotionEvent.ACTION_UP:
                    moved(currentX, currentY, true);
                    break;
            }
        }

        return true;
    }

    private void moved(float currentX, float currentY, boolean isUp) {
        // A touch counts only inside the ring widened by adjustmentFactor dp on each side, and
        // only at or above the height of the arc's start point; with the default angles that
        // rejects the bottom gap.
        float centerdis = (float) Math.sqrt(Math.pow(currentX - centerX, 2) + Math.pow(currentY - centerY, 2));

        if (centerdis < outerRadius +dp2px(adjustmentFactor) && centerdis >innerRadius -dp2px(adjustmentFactor)
                && currentY <= calculate4Y(startAngle))
        {
            // Each branch yields the touch's Canvas angle minus startAngle; the lower-right branch
            // adds 360 because that quadrant lies past 360 on this arc. With the defaults, a touch
            // straight above the center takes the upper-right branch with atan2 = 0, giving 270 -
            // 140 = 130, half the sweep.
            float swipeAngle = 0;
            // Lower-left quadrant
            if (currentY >= centerY && currentX < centerX)
            {
                swipeAngle = (float) (Math.atan2(centerX - currentX, currentY - centerY) * (180 / Math.PI) - (startAngle - 90));
            }
            // Lower-right quadrant
            if (currentY >= centerY && currentX >= centerX)
            {
                swipeAngle = (float) (450 - startAngle - Math.atan2(currentX - centerX, currentY - centerY) * (180 / Math.PI));
            }
            // Upper-right quadrant
            if (currentY < centerY && currentX >= centerX)
            {
                swipeAngle = (float) (270 - startAngle + Math.atan2(currentX - centerX, centerY - currentY) * (180 / Math.PI));
            }
            // Upper-left quadrant
            if (currentY < centerY && currentX < centerX)
            {
                swipeAngle = (float) (270 - startAngle - Math.atan2(centerX - currentX, centerY - currentY) * (180 / Math.PI));
            }

            // Touches beyond either end snap to 0 or sweepAngle.
            if (swipeAngle < 0) {
                swipeAngle = 0;
            } else if (swipeAngle > sweepAngle) {
                swipeAngle = sweepAngle;
            }

            float currentAnglePointer = startAngle + swipeAngle;
            markPointX = calculate4X(currentAnglePointer);
            markPointY = calculate4Y(currentAnglePointer);

            // The mark is moved here because setCurrentAngle neither moves it nor redraws.
            this.setCurrentAngle(swipeAngle);
        }
        invalidate();
    }

    public float dp2px(float f) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, f, WAApplication.instance.getResources().getDisplayMetrics());
    }

    /**
     * Before onMeasure the center and radii are zero, so both helpers return 0.
     */
    private float calculate4X(double degrees) {
        return (float) (centerX + (outerRadius + pointMargin) * Math.cos(Math.PI * degrees / 180));
    }

    private float calculate4Y(double degrees) {
        return (float) (centerY + (outerRadius + pointMargin) * Math.sin(Math.PI * degrees / 180));
    }

    public float getMarkLeft(float markX) {
        // Returns the left edge that centers the bitmap on markX.
        return markX - progressMark.getWidth()/2;
    }

    public float getMarkTop(float markY) {
        return markY - progressMark.getHeight()/2;
    }

    public float getCurrentAngle() {
        return currentAngle;
    }

    /**
     * The mapping is linear: with sweep 260 and range 0..240, angle 130 gives 50 percent and
     * progress 120. The flag makes the following setProgress store that value without converting
     * it back.
     */
    public void setCurrentAngle(float currentAngle) {
        this.currentAngle = currentAngle;
        float percent = (this.currentAngle /sweepAngle *100);
        float angleProgress = (percent / 100 * getDeltaProgress()) + getMinProgress();
        setProgressPercent(Math.round(percent));
        calledFromAngle = true;
        setProgress(Math.round(angleProgress));
    }

    public void setSeekBarChangeListener(SeekChangeListener listener) {
        mSeekChangeListener = listener;
    }

    public int getMaxProgress() {
        return maxProgress;
    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
    }

    public int getMinProgress() {
        return minProgress;
    }

    public void setMinProgress(int minProgress) {
        this.minProgress = minProgress;
    }

    public int getDeltaProgress() {
        return maxProgress - minProgress;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Only a changed integer is stored and reported. A value set from outside is converted to an
     * angle, so 60 in 0..240 gives 25 percent and 65 degrees. The percent is then overwritten with
     * the truncated value, and this path does not move the mark or redraw.
     */
    public void setProgress(int progress) {
        if (this.progress != progress) {
            this.progress = progress;
            if (!calledFromAngle) {
                float percent = ((float) (this.progress - minProgress) / getDeltaProgress() * 100);
                float angleByProgress = (percent / 100) * sweepAngle;
                setCurrentAngle(angleByProgress);
                setProgressPercent((int) percent);
            }
            if (mSeekChangeListener != null) mSeekChangeListener.onProgressChanged(this, getProgress());
        }
        calledFromAngle = false;
    }

    /**
     * Storing the value first means the setProgress reached through setCurrentAngle normally finds
     * it unchanged and does not notify the listener. Unlike setProgress, this method also moves
     * the mark and redraws.
     */
    public void setInitProgress(int prog){
        this.progress = prog;

        float percent = ((float) (this.progress - minProgress) / getDeltaProgress() * 100);
        float angleByProgress = (percent / 100) * sweepAngle;
        setCurrentAngle(angleByProgress);
        markPointX = calculate4X(startAngle+angleByProgress);
        markPointY = calculate4Y(angleByProgress+startAngle);
        invalidate();
    }

    public int getProgressPercent() {
        return progressPercent;
    }

    public void setProgressPercent(int progressPercent) {
        this.progressPercent = progressPercent;
    }

    public void setMovable(boolean enable){
        this.mMovable = enable;
    }

    public void setOnProgressSave(ProgressSaveListener saveListener){
        this.mProgressSaveListener = saveListener;
    }

    private ProgressSaveListener mProgressSaveListener;

    public interface ProgressSaveListener{
    }

    public interface SeekChangeListener {
        void onProgressChanged(ArchProgressBar archBar, int progress);
    }

}
