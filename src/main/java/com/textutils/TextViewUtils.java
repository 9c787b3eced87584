package com.textutils;

import android.graphics.Typeface;
import android.widget.TextView;

/**
 * Sets a text view's text and the style of its typeface. A style below 0 keeps the typeface the
 * view has; 0 and up is a {@link Typeface} style (NORMAL, BOLD, ITALIC, BOLD_ITALIC).
 */
public class TextViewUtils {

    public static void setText(TextView view, CharSequence text, int style) {
        if (view == null) {
            return;
        }
        view.setText(text);
        if (style >= 0) {
            view.setTypeface(Typeface.create(view.getTypeface(), style));
        }
    }

    public static void setText(TextView view, int resId, int style) {
        if (view == null) {
            return;
        }
        setText(view, view.getResources().getText(resId), style);
    }
}
