/*
 * A single-line text prompt whose views are created only in onCreate, which runs on the first
 * show. Until then, setTitle, setMessage, setInput and setHint just store their values in fields,
 * and onCreate applies them; after that the same setters update the views directly. OK routes
 * through the listener's default-method chain: an empty field reaches onNoPassword and any other
 * text reaches onConfirm, and both end in onSubmit unless overridden. Cancel goes to the
 * listener's onCancel, which by default dismisses.
 */
package com.galsaza.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galsaza.Creative.R;

/**
 * Asks for one line of text (a speaker's SSID or name, a playlist name, a password): title,
 * message, a text field, Cancel and OK. OK hands the text to the listener (an empty one to
 * onNoPassword), which dismisses the dialog when it accepts it.
 */
public class HiddenSsidDialog extends Dialog {

    public interface HiddenSsidDialogListener {
        /**
         * Does nothing by default, so OK on a listener with no overrides leaves the dialog open.
         */
        default void onSubmit(Dialog dialog, String text) {
        }

        default void onConfirm(Dialog dialog, String text) {
            onSubmit(dialog, text);
        }

        /**
         * The default forwards an empty string, so a listener that overrides only onConfirm or
         * onSubmit also sees empty input.
         */
        default void onNoPassword(Dialog dialog) {
            onConfirm(dialog, "");
        }

        /**
         * The default closes the dialog; an override must call dismiss itself if the dialog should
         * close.
         */
        default void onCancel(Dialog dialog) {
            dialog.dismiss();
        }
    }

    private HiddenSsidDialogListener listener;
    private CharSequence title = "";
    private CharSequence message = "";
    private TextView titleView;
    private TextView messageView;
    private EditText input;
    private String text = "";
    private String hint;

    public HiddenSsidDialog(Context context) {
        super(context);
    }

    /** Starts with text in the field and title as the title. */
    public HiddenSsidDialog(Context context, String text, String title) {
        super(context);
        setInput(text);
        setTitle(title);
    }

    public void setListener(HiddenSsidDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void setTitle(CharSequence title) {
        this.title = title == null ? "" : title;
        if (titleView != null) {
            titleView.setText(this.title);
        }
    }

    public void setMessage(CharSequence message) {
        this.message = message == null ? "" : message;
        if (messageView != null) {
            messageView.setText(this.message);
        }
    }

    /** the text typed so far */
    public String getText() {
        // Returns "" before the first show even after setInput, since the field exists only after
        // onCreate. The text is not trimmed.
        return input == null ? "" : input.getText().toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, as it does here, because requesting a window
        // feature after the content is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Context context = getContext();
        // 16 dp by density, for example 48 px at density 3.
        int pad = Math.round(16 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundResource(R.drawable.bg_create_dlg);
        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(18);
        titleView.setText(title);
        messageView = new TextView(context);
        messageView.setTextColor(0xFFBBBBBB);
        messageView.setText(message);
        input = new EditText(context);
        input.setSingleLine(true);
        input.setTextColor(Color.WHITE);
        input.setHintTextColor(0xFF8A8A92);
        // Applies the text and hint stored before the views existed.
        input.setText(text);
        input.setHint(hint);
        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        Button cancel = new Button(context);
        cancel.setText(android.R.string.cancel);
        Button ok = new Button(context);
        ok.setText(android.R.string.ok);
        buttons.addView(cancel);
        buttons.addView(ok);
        root.addView(titleView);
        root.addView(messageView);
        root.addView(input);
        root.addView(buttons);
        setContentView(root);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener, Cancel still closes the dialog.
                if (listener != null) {
                    listener.onCancel(HiddenSsidDialog.this);
                } else {
                    dismiss();
                }
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a field of length 0 goes to onNoPassword, so spaces count as text. With no
                // listener, OK does nothing and the dialog stays open.
                if (listener != null && getText().length() == 0) {
                    listener.onNoPassword(HiddenSsidDialog.this);
                } else if (listener != null) {
                    listener.onConfirm(HiddenSsidDialog.this, getText());
                }
            }
        });
    }

    /** the text the field starts with */
    public void setInput(String text) {
        // Null is stored as "", so the field and the cursor position never see null.
        this.text = text == null ? "" : text;
        if (input != null) {
            input.setText(this.text);
            // Puts the cursor after the text, so typing appends to it.
            input.setSelection(this.text.length());
        }
    }

    public void setHint(String hint) {
        this.hint = hint;
        if (input != null) {
            input.setHint(hint);
        }
    }
}
