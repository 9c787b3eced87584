/*
 * Builds the prompt's whole view tree in the constructor with the given theme, so every setter
 * works before and after show(). The two buttons only forward to the single stored
 * InputDialogListener, with confirm passing the field's current text. A separate watcher sees each
 * edit together with the confirm button so it can enable or disable it. Nothing here dismisses the
 * dialog on a button tap.
 */
package com.galsaza.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galsaza.Creative.R;

/**
 * Asks for one line of text: a title, a message, a text field and a cancel and a confirm button.
 * Confirm hands the listener the text as typed; the listener dismisses the dialog.
 */
public class InputDialog extends Dialog {

    public interface InputDialogListener {
        /**
         * Receives the raw field text, untrimmed and possibly empty; any check is up to the
         * listener.
         */
        void onConfirm(String text);

        /**
         * Only the cancel button calls this; closing by back or by an outside tap does not.
         */
        void onCancel();
    }

    /** Told each change of the text, with the confirm button (to enable or disable it). */
    public interface InputDialogWatcher {
        void onTextChanged(CharSequence text, Button confirmButton);
    }

    public TextView titleText;
    public TextView messageText;
    public EditText editText;
    public Button cancelButton;
    public Button confirmButton;
    private InputDialogListener listener;
    private InputDialogWatcher watcher;

    public InputDialog(Context context, int theme) {
        super(context, theme);
        // At density 2 the padding is 32 px and the minimum width dp(280) is 560 px.
        int pad = dp(16);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setMinimumWidth(dp(280));
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundResource(R.color.dialog_background);
        int textColor = context.getResources().getColor(R.color.dialog_text);
        titleText = new TextView(context);
        titleText.setTypeface(Typeface.DEFAULT_BOLD);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleText.setGravity(Gravity.CENTER);
        titleText.setTextColor(textColor);
        messageText = new TextView(context);
        messageText.setGravity(Gravity.CENTER);
        messageText.setTextColor(textColor);
        editText = new EditText(context);
        editText.setSingleLine(true);
        editText.setTextColor(textColor);
        cancelButton = new Button(context);
        cancelButton.setText(R.string.cancel);
        confirmButton = new Button(context);
        confirmButton.setText(R.string.confirm);
        LinearLayout buttons = new LinearLayout(context);
        // Cancel is added first, so it sits on the left and confirm on the right. Weight 1 with
        // width 0 splits the row evenly, and a GONE cancel leaves confirm the full width.
        buttons.addView(cancelButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        buttons.addView(confirmButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        int match = ViewGroup.LayoutParams.MATCH_PARENT;
        int wrap = ViewGroup.LayoutParams.WRAP_CONTENT;
        root.addView(titleText, new LinearLayout.LayoutParams(match, wrap));
        root.addView(messageText, new LinearLayout.LayoutParams(match, wrap));
        root.addView(editText, new LinearLayout.LayoutParams(match, wrap));
        root.addView(buttons, new LinearLayout.LayoutParams(match, wrap));
        setContentView(root);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null listener the button does nothing and the dialog stays open.
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onConfirm(editText.getText().toString());
                }
            }
        });
        // Calls the watcher on every change, including those made by setInputText, so a watcher
        // set first also sees the starting text.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (watcher != null) {
                    watcher.onTextChanged(s, confirmButton);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Converts dp to pixels, rounded to the nearest: dp(280) at density 1.5 is 420.
     */
    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getContext().getResources().getDisplayMetrics()));
    }

    /**
     * Sets only the title view, not the window title, since super is not called.
     */
    @Override
    public void setTitle(CharSequence title) {
        titleText.setText(title);
    }

    public void setTitleText(String title) { setTitle(title); }

    public void setTitleVisible(boolean visible) {
        titleText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setMessage(String message) {
        messageText.setText(message);
        // A null or empty message hides the line so it takes no space, and any other text shows it
        // again.
        messageText.setVisibility(message == null || message.length() == 0 ? View.GONE : View.VISIBLE);
    }

    public void setMessageText(String message) { setMessage(message); }

    public void setHint(String hint) {
        editText.setHint(hint);
    }

    public void setInputText(String text) {
        // With null the field is cleared and the cursor is left alone; otherwise the cursor goes
        // to the end, for example after the 4th character for "Rock".
        editText.setText(text);
        if (text != null) {
            editText.setSelection(text.length());
        }
    }

    public EditText getEditText() {
        return editText;
    }

    public void setInputVisible(boolean visible) {
        editText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** With false only the confirm button shows. */
    public void setTwoButtonMode(boolean twoButtons) {
        // Only cancel is hidden or shown here; confirm always stays.
        cancelButton.setVisibility(twoButtons ? View.VISIBLE : View.GONE);
    }

    /**
     * The single colour replaces any state-based colour of the button text.
     */
    public void setCancelButton(String text, int color) {
        cancelButton.setText(text);
        cancelButton.setTextColor(color);
    }

    public void setConfirmButton(String text, int color) {
        confirmButton.setText(text);
        confirmButton.setTextColor(color);
    }

    public void setNegativeButton(String text, int color) { setCancelButton(text, color); }
    public void setPositiveButton(String text, int color) { setConfirmButton(text, color); }

    /**
     * Maps to the dialog's own setting: true lets a tap outside cancel the dialog, which closes it
     * without calling the listener.
     */
    public void setOutsideTouchable(boolean touchable) {
        setCanceledOnTouchOutside(touchable);
    }

    /**
     * Keeps one listener at a time; each of the alias setters below replaces it.
     */
    public void setListener(InputDialogListener listener) {
        this.listener = listener;
    }

    public void setInputListener(InputDialogListener listener) { setListener(listener); }
    public void setInputDialogListener(InputDialogListener listener) { setListener(listener); }

    /**
     * The watcher is kept apart from the listener, and null stops the per-change calls.
     */
    public void setTextWatcher(InputDialogWatcher watcher) {
        this.watcher = watcher;
    }

    public void setTextChangedListener(InputDialogWatcher watcher) { setTextWatcher(watcher); }
}
