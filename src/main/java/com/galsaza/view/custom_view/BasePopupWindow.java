package com.galsaza.view.custom_view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A bottom-sheet popup over an activity. The subclass builds its content from the data once, in
 * {@link #createContentView}; the window spans the screen's width and closes on an outside touch.
 */
public abstract class BasePopupWindow<T> extends PopupWindow {

    protected final Context context;
    protected final T data;

    public BasePopupWindow(Context context, T data) {
        super(context);
        this.context = context;
        this.data = data;
        setContentView(createContentView(data));
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setFocusable(true);
        setOutsideTouchable(true);
    }

    protected abstract View createContentView(T data);

    /** Shows the popup at the bottom of the activity's window. */
    public void show(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        View anchor = activity.getWindow().getDecorView();
        showAtLocation(anchor, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }
}
