package com.galsaza.view.dialog;

import android.content.Context;

/** A message with a cancel and a confirm button (see {@link ButtonDialog}). */
public class AlertDialog2 extends ButtonDialog {

    /** The same listener, told of the left and right buttons. */
    public interface AlertDialogListener extends ConfirmDialogListener {
    }

    public AlertDialog2(Context context) {
        super(context);
    }
}
