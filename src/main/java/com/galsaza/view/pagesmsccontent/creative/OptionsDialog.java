/*
 * Bottom-anchored dialog that lists caller-supplied options, each with its own listener, plus an
 * optional header and a cancel view. onCreate builds the list from the options and header texts,
 * so callers must set them before the dialog is first shown. Tapping an enabled option calls its
 * listener with the option id; the cancel view and the dialog's root view dismiss the dialog.
 * Choosing an option does not dismiss the dialog on its own.
 */
package com.galsaza.view.pagesmsccontent.creative;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galsaza.Creative.R;

import java.util.List;

public class OptionsDialog extends Dialog {

    private Context context;

    private ListView listView;
    private TextView cancelView;

    private List<OptionItem> options;

    private View contentView = null;

    private float textSize = -1f;

    static Handler handler = new Handler();

    /**
     * Both start empty, which keeps the header out unless both are given non-empty values.
     */
    private String headerTitle = "",
                   headerName = "";

    public interface OptionListener {
        void onOptionSelected(int id);
    }

    /**
     * One row of the dialog: id is handed back to the listener, and setting enabled to false shows
     * the row in a faded color and ignores its taps.
     */
    public static class OptionItem {
        public int id = -1;
        public String text = null;
        public boolean enabled = true;
        public OptionListener listener;

        public OptionItem(){ }
        public OptionItem(int id, String text, OptionListener listener) {
            this.id = id;
            this.text = text;
            this.listener = listener;
        }
    }

    public OptionsDialog(Context context) {
        super(context, R.style.ShareDialog);

        this.context = context;
        contentView = LayoutInflater.from(context).inflate(R.layout.dlg_song_options_creative, null);
        setContentView(contentView);

        // Stretches the window to full width, sizes it to its content and pins it to the bottom of
        // the screen.
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.BOTTOM;
        window.setAttributes(lp);
    }

    public void setHeaderTitle(String title) { headerTitle = title; }

    public void setHeaderName(String name) { headerName = name; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        bindListeners();
    }

    private void initViews() {
        listView = (ListView) contentView.findViewById(R.id.vlist);
        listView.setBackgroundResource(R.drawable.bg_create_dlg);
        listView.setSelector(R.drawable.transparent);
        cancelView = (TextView) contentView.findViewById(R.id.vcancel);
        textSize = context.getResources().getDisplayMetrics().density * 13f;

        // The header is added only when both texts are non-empty, and it is marked non-selectable
        // so that tapping it selects no item.
        if (!TextUtils.isEmpty(headerTitle) && !TextUtils.isEmpty(headerName)) {
            View headerView = LayoutInflater.from(context).inflate(R.layout.item_option_header_info_creative, null);
            TextView tv = (TextView) headerView.findViewById(R.id.vtitle);
            TextView tv2 = (TextView) headerView.findViewById(R.id.vname);

            tv.setText(headerTitle == null ? "" : headerTitle);
            tv2.setText(headerName == null ? "" : headerName);
            headerView.setClickable(false);

            listView.addHeaderView(headerView, null, false);
        }

        // A new adapter is built in each onCreate from whatever options were set at that point.
        OptionAdapter adapter = new OptionAdapter();
        adapter.setItems(options);
        listView.setAdapter(adapter);
    }

    private void bindListeners() {
        cancelView.setOnClickListener(clickListener);
        contentView.setOnClickListener(clickListener);
    }

    /**
     * Shared by the cancel view and the root view; the identity check limits dismissal to those
     * two views.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == cancelView || view == contentView) {
                dismiss();
            }
        }
    };

    public void setOptions(List<OptionItem> options) {
        this.options = options;
    }

    /**
     * Adapter over the option list; taps are handled by a listener attached to each row view
     * rather than by the ListView's item click.
     */
    public class OptionAdapter extends BaseAdapter {
        private List<OptionItem> items;

        public void setItems(List<OptionItem> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the option's own id, so ids are only as distinct as the caller makes them.
            return items.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView tv;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_song_option, null);
                tv = (TextView) convertView.findViewById(R.id.vtitle);
                convertView.setTag(tv);
            } else {
                tv = (TextView) convertView.getTag();
            }
            final OptionItem option = options.get(position);

            tv.setText(option.text);
            // Disabled options use the translucent form of the same accent color.
            tv.setTextColor(context.getResources().getColor(
                    option.enabled ?
                            R.color.color_00ACC1 :
                            R.color.color_5500ACC1));
            // A new listener is attached on every bind, so a recycled row always acts for the
            // option it now shows.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (option.listener != null && option.enabled) {
                        option.listener.onOptionSelected(option.id);
                    }
                }
            });

            return convertView;
        }
    }
}
