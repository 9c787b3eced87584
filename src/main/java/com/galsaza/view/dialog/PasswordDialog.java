/*
 * A themed Dialog built from the dialog_password layout. Both its confirm path and its cancel path
 * close the dialog and then notify one listener. The confirm button and the keyboard's done action
 * both go through confirm, which reads the field's text at that moment; cancel calls onCancel. The
 * views are public fields, and the listener is read only when a tap happens, so it can be set at
 * any time before one.
 */
package com.galsaza.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galsaza.Creative.R;

/**
 * Asks for a password. Confirm (the button or the keyboard's done key) hands the typed text to
 * the listener's onConfirm; Cancel calls onCancel. Either closes the dialog.
 */
public class PasswordDialog extends Dialog {

    public interface PasswordDialogListener {
        void onConfirm(String password);

        void onCancel();
    }

    public TextView titleText;
    public TextView messageText;
    public EditText passwordEdit;
    public Button confirmButton;
    public Button cancelButton;
    private PasswordDialogListener listener;

    public PasswordDialog(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.dialog_password);
        titleText = (TextView) findViewById(R.id.dlg_title);
        messageText = (TextView) findViewById(R.id.dlg_message);
        passwordEdit = (EditText) findViewById(R.id.dlg_password);
        confirmButton = (Button) findViewById(R.id.dlg_confirm);
        cancelButton = (Button) findViewById(R.id.dlg_cancel);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
        passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, android.view.KeyEvent event) {
                // Only the done action confirms. Returning false for any other action leaves it to
                // the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    confirm();
                    return true;
                }
                return false;
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
    }

    /**
     * The text is read after the dialog closes. An empty field gives an empty string, not null.
     */
    private void confirm() {
        dismiss();
        if (listener != null) {
            listener.onConfirm(passwordEdit.getText().toString());
        }
    }

    public void setListener(PasswordDialogListener listener) {
        this.listener = listener;
    }

    /**
     * Overridden to write into the layout's own title view instead of the window title.
     */
    @Override
    public void setTitle(CharSequence title) {
        titleText.setText(title);
    }

    /** Whether the typed text is hidden. */
    public void setPasswordMode(boolean hidden) {
        // Replaces the whole input type, so any other flags the layout set on the field are
        // dropped. Both modes stay plain text and differ only in whether the characters are
        // masked.
        passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT
                | (hidden ? InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD));
    }
}
