/*
 * Hides the soft keyboard for an input dialog's text field each time that dialog is dismissed, by
 * calling back into the owning LightingFragment. The factory binds the fragment and the dialog
 * when the listener is created.
 */
package com.galsaza.view.devsetting.creative.lighting;

import android.content.DialogInterface;

import com.galsaza.view.dialog.InputDialog;

final class DialogDismissListener implements DialogInterface.OnDismissListener {
    private final LightingFragment owner;
    private final InputDialog dialog;

    private DialogDismissListener(LightingFragment owner, InputDialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    public static DialogInterface.OnDismissListener create(LightingFragment owner, InputDialog dialog) {
        return new DialogDismissListener(owner, dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Runs on any dismissal, including a back press, not only on the dialog's own buttons.
        owner.hideKeyboard(this.dialog.editText);
    }
}
