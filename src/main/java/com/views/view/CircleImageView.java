/*
 * Draws its drawable as a circle cropped from the picture's centre, with an optional ring drawn
 * inside the edge. Turning is a self-posting Runnable: each run adds one step to the angle,
 * redraws and posts itself again, while onDraw rotates the shader matrix by that angle. The
 * rotating flag is the shared state that start, pause and cancel set and the Runnable checks.
 * Detaching from the window removes the pending post, and attaching posts it again if the view is
 * still turning.
 */
package com.views.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image shown in a circle with an optional border, that can turn like a record: once started
 * it turns by the step angle every "smoothness" milliseconds, clockwise unless reversed, until
 * paused (keeps its angle) or cancelled (back to upright). It reports itself activated while
 * turning.
 */
public class CircleImageView extends ImageView {

    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix shaderMatrix = new Matrix();
    private int borderWidth;
    private int borderColor = Color.BLACK;
    /**
     * At the defaults of 1 degree every 20 ms there are 50 steps a second, so one full turn takes
     * 7.2 seconds.
     */
    private int stepAngle = 1;
    private int smoothness = 20;
    private boolean reversal;
    private boolean rotating;
    private float angle;

    private final Runnable turn = new Runnable() {
        @Override
        public void run() {
            // A run already queued when the rotating flag turns false ends here without posting
            // again, so the loop stops.
            if (!rotating) {
                return;
            }
            // The % 360 keeps the angle between -359 and 359; turning backwards makes it negative,
            // which rotates the same way as its positive equivalent.
            angle = (angle + (reversal ? -stepAngle : stepAngle)) % 360;
            invalidate();
            postDelayed(this, smoothness);
        }
    };

    public CircleImageView(Context context) {
        this(context, null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    public void setBorderWidth(int width) {
        borderWidth = width;
        invalidate();
    }

    public void setBorderColor(int color) {
        borderColor = color;
        invalidate();
    }

    public void setStepAngle(int degrees) {
        stepAngle = degrees;
    }

    /** Milliseconds between two steps. */
    public void setSmoothness(int millis) {
        // At least 1 ms, so the runnable is never posted with no delay.
        smoothness = Math.max(1, millis);
    }

    public void setRoatateReversal(boolean reversal) {
        this.reversal = reversal;
    }

    public void roatateStart() {
        // The guard stops a second post of the same runnable, which would make two loops and
        // double the speed.
        if (!rotating) {
            rotating = true;
            setActivated(true);
            postDelayed(turn, smoothness);
        }
    }

    /** Stops turning where it is. */
    public void roatatePause() {
        rotating = false;
        setActivated(false);
        // removeCallbacks drops the next queued step; the angle is kept, so a later start goes on
        // from there.
        removeCallbacks(turn);
    }

    /** Stops turning and stands upright again. */
    public void roatateCancel() {
        roatatePause();
        resetRoatate();
    }

    public void resetRoatate() {
        angle = 0;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The pending step is removed while detached; rotating stays set, so onAttachedToWindow
        // can start the loop again.
        removeCallbacks(turn);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (rotating) {
            postDelayed(turn, smoothness);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap bitmap = bitmapOf(getDrawable());
        if (bitmap == null) {
            // With no drawable the plain ImageView drawing is used.
            super.onDraw(canvas);
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The radius comes from the padded content size, while the centre uses the full width and
        // height.
        float radius = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        // The shorter side of the picture fills the diameter, so the circle is cropped from the
        // middle: a 400x300 picture in a 200x200 view gives scale 2/3, a scaled size of about
        // 267x200 and an x offset of about -33.
        float scale = 2 * radius / Math.min(bitmap.getWidth(), bitmap.getHeight());
        shaderMatrix.reset();
        shaderMatrix.setScale(scale, scale);
        shaderMatrix.postTranslate(cx - bitmap.getWidth() * scale / 2f, cy - bitmap.getHeight() * scale / 2f);
        // The rotation is applied to the shader and not the canvas, so the picture turns inside a
        // fixed circle.
        shaderMatrix.postRotate(angle, cx, cy);
        shader.setLocalMatrix(shaderMatrix);
        bitmapPaint.setShader(shader);
        canvas.drawCircle(cx, cy, radius, bitmapPaint);
        if (borderWidth > 0) {
            borderPaint.setColor(borderColor);
            borderPaint.setStrokeWidth(borderWidth);
            // A stroke is drawn centred on its path, so the radius is cut by half the width to
            // keep the whole ring inside the circle.
            canvas.drawCircle(cx, cy, radius - borderWidth / 2f, borderPaint);
        }
    }

    private static Bitmap bitmapOf(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Other drawables are drawn into a new bitmap at their own size, or 1x1 when they have no
        // size, so the shader has pixels to sample.
        int w = Math.max(1, drawable.getIntrinsicWidth());
        int h = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }
}
