/*
 * A plain Dialog whose content, built once in the constructor, is a centred vertical layout with a
 * spinner above a line of text. setMessage changes that text and setGravity moves the dialog's
 * window.
 */
package com.galsaza.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A spinner with an optional message.
 */
public class LoadingDialog extends Dialog {
    private final TextView messageView;

    public LoadingDialog(Context context) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(30, 30, 30, 30);
        layout.addView(new ProgressBar(context));
        // Empty until setMessage is called, so at first the dialog shows only the spinner.
        messageView = new TextView(context);
        messageView.setGravity(Gravity.CENTER);
        layout.addView(messageView);
        setContentView(layout);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    public void setGravity(int gravity) {
        getWindow().setGravity(gravity);
    }
}
