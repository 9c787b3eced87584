/*
 * Shows a popup with three text buttons (rename, delete and cancel), whose labels come from
 * StringResources, and passes the chosen action to an OnActionListener. createContentView builds
 * the view from the layout and makes this window the click handler of all three buttons. onClick
 * closes the window and then calls the listener for rename or delete. setListener must be called
 * before either of those buttons is tapped, because onClick uses the listener without a null
 * check.
 */
package com.galsaza.view.custom_view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.skin.StringResources;
import com.galsaza.Creative.R;

public class RenamePopupWindow extends BasePopupWindow<Void> implements View.OnClickListener {

    /**
     * Stays null until setListener is called.
     */
    OnActionListener listener;

    public RenamePopupWindow(Context context, Void data) {
        super(context, data);
    }

    @Override
    protected View createContentView(Void data) {
        context.getContentResolver();
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View contentView = layoutInflater.inflate(R.layout.pupup_window_rename_layout, null, false);

        TextView textViewOther = contentView.findViewById(R.id.bt_popup_window_other);
        textViewOther.setText(StringResources.get("devicelist_Rename"));
        textViewOther.setOnClickListener(this);

        // The view with the confirm id is the delete button.
        TextView textViewDelete = contentView.findViewById(R.id.bt_popup_window_confirm);
        textViewDelete.setText(StringResources.get("content_Delete"));
        textViewDelete.setOnClickListener(this);

        TextView textViewCancel = contentView.findViewById(R.id.bt_popup_window_cancle);
        textViewCancel.setText(StringResources.get("devicelist_Cancel"));
        textViewCancel.setOnClickListener(this);

        return contentView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_popup_window_other: {
                // The window closes before the callback runs, so anything the listener opens
                // appears with the popup already gone.
                dismiss();
                this.listener.onRename();
            }
            break;

            case R.id.bt_popup_window_confirm:
                dismiss();
                this.listener.onDelete();
                break;

            // Cancel only closes the window and never reaches the listener.
            case R.id.bt_popup_window_cancle:
                dismiss();
                break;

            default:
                break;
        }
    }

    public void setListener(OnActionListener listener) {
        this.listener = listener;
    }

    public interface OnActionListener {
        void onRename();
        void onDelete();
    }
}
