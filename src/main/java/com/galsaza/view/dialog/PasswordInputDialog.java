package com.galsaza.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Asks for a network password, filled with the one saved before; the title names the speaker.
 */
public class PasswordInputDialog extends Dialog {
    private final TextView messageView;
    private final EditText passwordEdit;
    private Listener listener;

    public PasswordInputDialog(Context context, String passphrase, String deviceName) {
        super(context);
        setTitle(deviceName);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        messageView = new TextView(context);
        layout.addView(messageView);
        passwordEdit = new EditText(context);
        passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordEdit.setText(passphrase);
        layout.addView(passwordEdit);
        Button confirm = new Button(context);
        confirm.setText(android.R.string.ok);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onConfirm(false, passwordEdit.getText().toString());
                }
            }
        });
        Button cancel = new Button(context);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
        layout.addView(confirm);
        layout.addView(cancel);
        setContentView(layout);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onCancel();

        void onConfirm(boolean more, String password);
    }
}
