/*
 * Shows one message dialog at a time from static helpers, keeping it in a single shared static
 * field so any later call can replace or close it. Both show methods dismiss a dialog that is
 * still showing, then build a new one, show it and fill in its title, message and buttons.
 * dismissDialog closes it from elsewhere.
 */
package com.galsaza.view.pagesmsccontent.qobuz;

import android.content.Context;
import android.view.View;

import com.galsaza.Creative.R;
import app.core.ThemeColors;
import com.galsaza.view.dialog.MessageDialog;

public class QobuzDialogUtil {
    /**
     * Shared by all three methods; only the most recently built dialog is tracked here.
     */
    private static MessageDialog dialog = null;

    /**
     * One-button mode that cannot be cancelled by touching outside or by back, so the confirm
     * button or dismissDialog are the only ways out. listener may be null, in which case the
     * wrapper passes nothing on.
     */
    public static void showDialog(Context context, String title, String msg, String buttonTxt, View.OnClickListener listener) {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            }
        }
        dialog = new MessageDialog(context, R.style.dialog_tran);
        dialog.show();
        dialog.setTitle(title);
        dialog.setMessage(msg);
        dialog.setConfirmTextAndColor(buttonTxt, ThemeColors.accentPrimary);
        dialog.setTwoButtonMode(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onClick(v);
            }
        });
    }

    /**
     * Two-button mode: touching outside does not close it, while cancelling by back is left as
     * MessageDialog sets it. A null listener is allowed, and the wrapper then forwards neither
     * button.
     */
    public static void showDialogWithCallbacks(Context context, String title, String msg, String cancelTxt, String okTxt, final MessageDialog.DialogActionListener listener) {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            }
        }
        dialog = new MessageDialog(context, R.style.dialog_tran);
        dialog.show();
        dialog.setTitle(title);
        dialog.setMessage(msg);
        dialog.setCancelText(cancelTxt);
        dialog.setOptionTextAndColor(okTxt, ThemeColors.accentPrimary);
        dialog.setTwoButtonMode(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setActionListener(new MessageDialog.DialogActionListener() {
            @Override
            public void onOption() {
                if (listener != null)
                    listener.onOption();
            }

            @Override
            public void onCancel() {
                if (listener != null)
                    listener.onCancel();
            }
        });
    }

    public static void dismissDialog() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            }
        }
    }
}
