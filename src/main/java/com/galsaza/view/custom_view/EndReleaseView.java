/*
 * Draws one line of hint text, centered horizontally at the top of the view, in a color and pixel
 * size that callers can change; each setter stores its value and calls invalidate so that onDraw
 * repaints with it.
 */
package com.galsaza.view.custom_view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.galsaza.Creative.R;

public class EndReleaseView extends View {
    private Paint paint = new Paint();
    private String hintText = "";
    /**
     * Pixel size resolved from a dimension resource; setTextSize also takes pixels, not scaled
     * units.
     */
    private int textSize=getResources().getDimensionPixelSize(R.dimen.ts_big);
    /**
     * A color value, resolved from the white color resource by default.
     */
    private int textColor= getResources().getColor(R.color.white);

    public EndReleaseView(Context context) {
        super(context);
    }

    public EndReleaseView(Context context,  AttributeSet attrs) {
        super(context, attrs);
    }

    public EndReleaseView(Context context,  AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int viewHeight = getHeight();
        int viewWidth = getWidth();
        paint.setColor(textColor);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setAntiAlias(true);
        paint.setTextSize(textSize);
        paint.setDither(true);
        Rect bounds = new Rect();
        // setFlags replaces the whole flag set, so the text ends up drawn anti-aliased and
        // underlined.
        paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.UNDERLINE_TEXT_FLAG);
        // The measured bounds give the text width used for centering, with integer division: a
        // 301-pixel view and 100-pixel text give x = 100.
        paint.getTextBounds(hintText, 0, hintText.length(), bounds);
        // Centered horizontally, baseline at the text height
        float x = (viewWidth - bounds.width()) /2;
        float y = bounds.height();
        canvas.drawText(hintText, x, y, paint);
        // Resetting returns the shared paint to its defaults, so each draw sets every property
        // again from the start.
        paint.reset();
    }

    public void setTextColor(int color) {
        this.textColor = color;
        invalidate();
    }

    public void setHintText(String hintText) {
        this.hintText = hintText;
        invalidate();
    }
    
    public void setTextSize(int textSize) {
        this.textSize = textSize;
        invalidate();
    }
}
