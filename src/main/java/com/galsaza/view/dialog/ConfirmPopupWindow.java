/*
 * Builds a full-width popup of two stacked buttons with the system OK and Cancel labels. Confirm
 * closes the popup and then runs the caller's click listener; cancel only closes it.
 */
package com.galsaza.view.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

/**
 * A bottom popup with a confirm and a cancel button. Confirm closes it and runs the listener.
 */
public class ConfirmPopupWindow extends PopupWindow {
    private View.OnClickListener confirmListener;

    public ConfirmPopupWindow(Context context) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.DKGRAY);
        Button confirm = new Button(context);
        confirm.setText(android.R.string.ok);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is dismissed before the listener runs, so the listener sees it already
                // closed. The listener receives the confirm button as its view.
                dismiss();
                if (confirmListener != null) {
                    confirmListener.onClick(v);
                }
            }
        });
        Button cancel = new Button(context);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel tells no one, since there is no cancel callback.
                dismiss();
            }
        });
        layout.addView(confirm);
        layout.addView(cancel);
        setContentView(layout);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable so the popup takes focus and key events while it shows.
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));
    }

    /**
     * Only one listener is kept, and null leaves confirm just closing the popup.
     */
    public void setOnConfirmListener(View.OnClickListener listener) {
        this.confirmListener = listener;
    }
}
