/*
 * Builds an action-sheet Dialog through chained calls. reset creates a fresh Dialog holding a
 * vertical LinearLayout whose first child is a hidden title; the setters configure that dialog,
 * addItem appends tappable rows and show displays it. reset must come first, because every other
 * call uses the dialog, list or title view it creates, and calling it again discards the previous
 * sheet. Tapping a row closes the dialog and passes the row's position, counted from zero among
 * the items, to that row's listener.
 */
package com.galsaza.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A list of choices in a dialog (an action sheet): each item shows its text in its colour and runs
 * its listener when tapped, then the dialog closes.
 */
public class ListPickerDialog {
    private final Context context;
    private Dialog dialog;
    private LinearLayout list;
    private TextView titleView;

    public ListPickerDialog(Context context) {
        this.context = context;
    }

    /** A new, empty sheet. */
    public ListPickerDialog reset() {
        dialog = new Dialog(context);
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        titleView = new TextView(context);
        // Stays hidden until setTitle gives it text, so a sheet without a title shows only its
        // items.
        titleView.setVisibility(View.GONE);
        titleView.setPadding(30, 30, 30, 20);
        list.addView(titleView);
        dialog.setContentView(list);
        return this;
    }

    public ListPickerDialog setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    public ListPickerDialog setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    /** The colour of the title. */
    public ListPickerDialog setTextColor(int color) {
        titleView.setTextColor(color);
        return this;
    }

    /** Called when the sheet is closed without a choice. */
    public ListPickerDialog setOnCancelListener(final OnCancelListener listener) {
        // Adapts the Android cancel callback, raised by the back key or by an outside touch when
        // that is enabled, to the no-argument listener.
        dialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(android.content.DialogInterface d) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
        return this;
    }

    public ListPickerDialog setTitle(String title) {
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
        return this;
    }

    public ListPickerDialog addItem(String text, int color, final ListPickerListener listener) {
        TextView item = new TextView(context);
        item.setText(text);
        item.setTextColor(color);
        item.setPadding(30, 30, 30, 30);
        // Read before this row is added. The title is child 0, so the first item gets 1 - 1 = 0,
        // the second gets 1, and so on.
        final int index = list.getChildCount() - 1;
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sheet closes before the listener runs. A null listener makes the row only
                // close the sheet.
                dialog.dismiss();
                if (listener != null) {
                    listener.onItemSelected(index);
                }
            }
        });
        list.addView(item);
        return this;
    }

    public void show() {
        dialog.show();
    }

    public interface OnCancelListener {
        void onCancel();
    }

    public interface ListPickerListener {
        void onItemSelected(int index);
    }
}
