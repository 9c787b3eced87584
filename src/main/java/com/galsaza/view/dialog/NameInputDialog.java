package com.galsaza.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Asks for a name; confirm hands the text to the listener.
 */
public class NameInputDialog extends Dialog {
    private final EditText nameEdit;
    private NameInputDialogListener listener;

    public NameInputDialog(Context context) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        nameEdit = new EditText(context);
        layout.addView(nameEdit);
        Button confirm = new Button(context);
        confirm.setText(android.R.string.ok);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onConfirm(NameInputDialog.this, nameEdit.getText().toString());
                }
            }
        });
        Button cancel = new Button(context);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancel(NameInputDialog.this);
                }
            }
        });
        layout.addView(confirm);
        layout.addView(cancel);
        setContentView(layout);
    }

    public void setName(String name) {
        nameEdit.setText(name);
    }

    public void setListener(NameInputDialogListener listener) {
        this.listener = listener;
    }

    public interface NameInputDialogListener {
        void onCancel(Dialog dialog);

        void onConfirm(Dialog dialog, String name);
    }
}
