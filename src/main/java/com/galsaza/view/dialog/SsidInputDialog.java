package com.galsaza.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Asks for the speaker hotspot's new password. An empty field goes to onNoPassword.
 */
public class SsidInputDialog extends Dialog {
    private final EditText passwordEdit;
    private SsidInputDialogListener listener;

    public SsidInputDialog(Context context) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        passwordEdit = new EditText(context);
        passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        layout.addView(passwordEdit);
        Button confirm = new Button(context);
        confirm.setText(android.R.string.ok);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null) {
                    return;
                }
                String password = passwordEdit.getText().toString();
                if (password.length() == 0) {
                    listener.onNoPassword(SsidInputDialog.this);
                } else {
                    listener.onConfirm(SsidInputDialog.this, password);
                }
            }
        });
        Button cancel = new Button(context);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancel(SsidInputDialog.this);
                }
            }
        });
        layout.addView(confirm);
        layout.addView(cancel);
        setContentView(layout);
    }

    public void setListener(SsidInputDialogListener listener) {
        this.listener = listener;
    }

    public interface SsidInputDialogListener {
        void onConfirm(Dialog dialog, String password);

        void onNoPassword(Dialog dialog);

        void onCancel(Dialog dialog);
    }
}
