package com.galsaza.view.dialog;

import android.content.Context;

/** A message with a cancel and a confirm button (see {@link ButtonDialog}). */
public class ConfirmDialog extends ButtonDialog {

    public ConfirmDialog(Context context) {
        super(context);
    }
}
