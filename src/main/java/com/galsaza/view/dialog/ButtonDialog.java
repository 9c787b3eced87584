/*
 * Builds the whole two-button dialog in code at construction: a vertical column of title, icon,
 * message and extra area above a row holding the confirm and cancel buttons, each taking half of
 * the row. Setters change those views directly and never rebuild them, and reset() brings back the
 * look of a fresh dialog. Button taps only forward to the one stored listener through the
 * default-method chain of ConfirmDialogListener. A listener that overrides none of the methods
 * therefore makes both buttons do nothing, and the dialog stays open.
 */
package com.galsaza.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galsaza.Creative.R;

/**
 * A dialog of a title, an optional icon, a message, an optional extra area and a row of two
 * buttons: confirm on the left, cancel on the right (the callers' onLeftClick/onRightClick and
 * their button texts rest on that). The views exist from construction on, so every setter works
 * before and after show(). The buttons leave dismissing to the listener.
 */
public class ButtonDialog extends Dialog {

    /**
     * Told which button was pressed. The confirm (left) button calls {@link #onConfirm}, the cancel
     * (right) button {@link #onCancel}; the other names are the same actions: override whichever
     * pair suits.
     */
    public interface ConfirmDialogListener {
        /**
         * The confirm side runs from onConfirm to onPositive to onLeftClick, so a listener may
         * override any one level. Overriding onConfirm itself skips the two below it, and with no
         * override the tap ends in the empty onLeftClick.
         */
        default void onConfirm(Dialog dialog) { onPositive(dialog); }

        default void onPositive(Dialog dialog) { onLeftClick(dialog); }

        default void onLeftClick(Dialog dialog) { }

        /**
         * The cancel side uses the same kind of chain: onCancel goes to onNegative, then to
         * onRightClick, whose empty body ends it when nothing is overridden.
         */
        default void onCancel(Dialog dialog) { onNegative(dialog); }

        default void onNegative(Dialog dialog) { onRightClick(dialog); }

        default void onRightClick(Dialog dialog) { }
    }

    /**
     * Public so callers can restyle or fill these views directly. They are created once in the
     * constructor, and reset() and the setters only change their text and visibility.
     */
    public TextView titleText;
    public ImageView iconView;
    public TextView messageText;
    public FrameLayout extraView;
    public TextView cancelText;
    public TextView actionText;
    private ConfirmDialogListener listener;

    public ButtonDialog(Context context) {
        super(context, R.style.CustomDialog);
        // At density 2 the padding is 32 px and the minimum width dp(280) is 560 px.
        int pad = dp(16);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setMinimumWidth(dp(280));
        root.setBackgroundResource(R.color.dialog_background);
        titleText = text(context, 18);
        titleText.setTypeface(Typeface.DEFAULT_BOLD);
        titleText.setPadding(pad, pad, pad, 0);
        iconView = new ImageView(context);
        messageText = text(context, 15);
        messageText.setPadding(pad, pad, pad, pad);
        extraView = new FrameLayout(context);
        root.addView(titleText, wrap());
        root.addView(iconView, wrap());
        root.addView(messageText, wrap());
        root.addView(extraView, wrap());

        LinearLayout buttons = new LinearLayout(context);
        cancelText = button(context, R.string.cancel);
        actionText = button(context, R.string.confirm);
        // The confirm button is added first, so it sits on the left. Width 0 with weight 1 splits
        // the row evenly, and when one button is GONE the other takes the full width.
        buttons.addView(actionText, new LinearLayout.LayoutParams(0, dp(48), 1f));
        buttons.addView(cancelText, new LinearLayout.LayoutParams(0, dp(48), 1f));
        root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);

        // Neither button dismisses the dialog; a listener that wants it closed calls dismiss() on
        // the Dialog it is handed.
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancel(ButtonDialog.this);
                }
            }
        });
        actionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onConfirm(ButtonDialog.this);
                }
            }
        });
        // Hides the icon and extra area until a caller shows them, and puts the default button
        // words in place.
        reset();
    }

    /**
     * Converts dp to whole pixels by the screen density, rounding to the nearest pixel: dp(48) at
     * density 1.5 is 72 px.
     */
    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getContext().getResources().getDisplayMetrics()));
    }

    /**
     * Full width and the height of the content, with the child centred horizontally.
     */
    private static LinearLayout.LayoutParams wrap() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        return params;
    }

    private static TextView text(Context context, int sp) {
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(context.getResources().getColor(R.color.dialog_text));
        return view;
    }

    private static TextView button(Context context, int label) {
        TextView view = text(context, 16);
        view.setText(label);
        // A colour state list lets the button text change with the pressed or disabled state, and
        // it replaces the plain colour that text() set.
        view.setTextColor(context.getResources().getColorStateList(R.color.dialog_button_text));
        view.setBackgroundResource(R.drawable.dialog_button_bg);
        return view;
    }

    /** Back to the first look: title shown, no icon or extra area, both buttons with their own words. */
    public void reset() {
        // The title text, the message colour and the listener are left as they are; only
        // visibility, the message text and the button words go back to their start.
        titleText.setVisibility(View.VISIBLE);
        iconView.setVisibility(View.GONE);
        extraView.setVisibility(View.GONE);
        messageText.setText("");
        cancelText.setText(R.string.cancel);
        actionText.setText(R.string.confirm);
        cancelText.setVisibility(View.VISIBLE);
        actionText.setVisibility(View.VISIBLE);
    }

    public void init() { reset(); }
    public void initView() { reset(); }

    /**
     * Sets only the title view and not the window title, because super is not called.
     */
    @Override
    public void setTitle(CharSequence title) {
        titleText.setText(title);
    }

    public void setTitleText(String title) { setTitle(title); }

    public void hideTitle() {
        titleText.setVisibility(View.GONE);
    }

    public void setMessage(String message) {
        messageText.setText(message);
    }

    public void setMessageText(String message) { setMessage(message); }

    public void setMessageColor(int color) {
        messageText.setTextColor(color);
    }

    /** The words of the cancel (right) and confirm (left) buttons. */
    public void setButtons(String cancel, String confirm) {
        cancelText.setText(cancel);
        actionText.setText(confirm);
    }

    public void setButtonTexts(String cancel, String confirm) { setButtons(cancel, confirm); }

    public void setCancelVisible(boolean visible) {
        cancelText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setConfirmVisible(boolean visible) {
        actionText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void hideCancelButton() { setCancelVisible(false); }
    public void showNegativeButton(boolean visible) { setCancelVisible(visible); }
    public void showPositiveButton(boolean visible) { setConfirmVisible(visible); }

    /** Only the confirm button. */
    public void setSingleButtonMode() { setCancelVisible(false); }

    /**
     * Changes only the confirm button's words; pair it with setSingleButtonMode() to show just
     * that one button.
     */
    public void setSingleButtonText(String text) {
        actionText.setText(text);
    }

    public void setConfirmText(String text) { setSingleButtonText(text); }

    /**
     * Keeps one listener at a time: each of the alias setters below replaces the previous one, and
     * null makes both buttons inert.
     */
    public void setListener(ConfirmDialogListener listener) {
        this.listener = listener;
    }

    public void setConfirmListener(ConfirmDialogListener listener) { setListener(listener); }
    public void setConfirmDialogListener(ConfirmDialogListener listener) { setListener(listener); }
    public void setDialogListener(ConfirmDialogListener listener) { setListener(listener); }
    public void setOnButtonClickListener(ConfirmDialogListener listener) { setListener(listener); }
}
