package com.galsaza.view.pagesmsccontent.rhapsody;

import android.app.Activity;
import android.view.View;

import com.galsaza.Creative.R;
import com.galsaza.view.dialog.MessageDialog;

/** The one message dialog the Napster pages show at a time: a notice with one button, or a question with two. */
public class DialogHelper {

    private static MessageDialog dialog;

    /** A notice; the button calls the listener (which dismisses it). */
    public static void show(Activity activity, String title, String message, String buttonTitle,
                            View.OnClickListener listener) {
        MessageDialog d = create(activity);
        d.setTitle(title);
        d.setMessage(message);
        d.setConfirmText(buttonTitle);
        d.setConfirmListener(listener);
    }

    /** A question: cancel on the left, the option on the right. */
    public static void show(Activity activity, String title, String message, String cancelText, String optionText,
                            MessageDialog.DialogActionListener listener) {
        MessageDialog d = create(activity);
        d.setTwoButtonMode(true);
        d.setTitle(title);
        d.setMessage(message);
        d.setCancelText(cancelText);
        d.setOptionText(optionText);
        d.setActionListener(listener);
    }

    public static void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    private static MessageDialog create(Activity activity) {
        dismiss();
        dialog = new MessageDialog(activity, R.style.CustomDialog);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }
}
