package com.skin;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;

/**
 * Returns a copy of a drawable tinted with one colour; the original is left as it is.
 */
public class DrawableTint {

    public static Drawable tint(Context context, Drawable drawable, int color) {
        if (drawable == null) {
            return null;
        }
        Drawable.ConstantState state = drawable.getConstantState();
        Drawable copy = state != null ? state.newDrawable(context.getResources()).mutate() : drawable.mutate();
        Drawable wrapped = DrawableCompat.wrap(copy);
        DrawableCompat.setTint(wrapped, color);
        return wrapped;
    }
}
