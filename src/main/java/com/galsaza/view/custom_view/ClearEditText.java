/*
 * Shows a grey round mark as the right compound drawable whenever the field holds text, and
 * empties the field when the mark is tapped. The view listens to its own text changes to show or
 * hide the mark. onTouchEvent counts a tap when the lifting finger is inside the right padding
 * where the mark is drawn.
 */
package com.galsaza.view.custom_view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * A text field with a clear mark at its right end while it holds text; tapping the mark empties
 * it.
 */
public class ClearEditText extends EditText implements TextWatcher {

    private final Drawable clearMark;

    public ClearEditText(Context context) {
        this(context, null);
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        GradientDrawable mark = new GradientDrawable();
        mark.setShape(GradientDrawable.OVAL);
        mark.setColor(0xFF8A8A92);
        // The mark is 18dp square. setCompoundDrawables uses the drawable's own bounds, so they
        // must be set here.
        int size = Math.round(18 * getResources().getDisplayMetrics().density);
        mark.setBounds(0, 0, size, size);
        clearMark = mark;
        addTextChangedListener(this);
        showClearMark(false);
    }

    private void showClearMark(boolean shown) {
        Drawable[] drawables = getCompoundDrawables();
        // Keeps the left, top and bottom drawables and swaps only the right one.
        setCompoundDrawables(drawables[0], drawables[1], shown ? clearMark : null, drawables[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // getTotalPaddingRight includes the right drawable's width, so an x past width minus it
        // lies over the mark. The tap only counts while the mark is shown.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
                && event.getX() > getWidth() - getTotalPaddingRight()) {
            // Emptying the text fires onTextChanged, which hides the mark.
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        showClearMark(s.length() > 0);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
