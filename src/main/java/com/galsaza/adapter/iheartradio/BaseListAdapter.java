/*
 * Keeps the items in a list that setItems replaces (null becomes empty) before refreshing the
 * view. getView binds each reused row with the subclass's title and optional subtitle, then
 * rewires its tap and long-press handlers. Subclasses provide getTitle and may override
 * getSubtitle, whose default of null hides the subtitle. Both handlers hand the captured position
 * and the adapter's current list to the listeners, and while alarmMode is on a long press is left
 * unhandled.
 */
package com.galsaza.adapter.iheartradio;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galsaza.Creative.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The iHeartRadio lists' adapter: one row (title, subtitle) per item; a tap or a long press on
 * a row hands its position and the whole list to the page's listener. Subclasses say what a row
 * shows.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

    public interface OnItemClickListener<T> {
        void onItemClick(int position, List<T> items);
    }

    public interface OnItemLongClickListener<T> {
        void onItemLongClick(int position, List<T> items);
    }

    protected List<T> items = new ArrayList<T>();
    /**
     * Read when a long press happens, so switching it also affects rows already bound.
     */
    protected boolean alarmMode = false;
    private OnItemClickListener<T> clickListener;
    private OnItemLongClickListener<T> longClickListener;

    public void setItems(List<T> list) {
        items = list == null ? new ArrayList<T>() : list;
        notifyDataSetChanged();
    }

    public List<T> getItems() {
        return items;
    }

    public void setAlarmMode(boolean alarmMode) {
        this.alarmMode = alarmMode;
    }

    public void setOnItemClickListener(OnItemClickListener<T> listener) {
        this.clickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener<T> listener) {
        this.longClickListener = listener;
    }

    /**
     * Another name for setOnItemLongClickListener.
     */
    public void setCallback(OnItemLongClickListener<T> listener) {
        setOnItemLongClickListener(listener);
    }

    protected abstract String getTitle(T item);

    protected String getSubtitle(T item) {
        return null;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_iheartradio_row, parent, false);
        }
        T item = getItem(position);
        ((TextView) convertView.findViewById(R.id.vtitle)).setText(getTitle(item));
        TextView subtitle = (TextView) convertView.findViewById(R.id.vsubtitle);
        String text = getSubtitle(item);
        subtitle.setText(text == null ? "" : text);
        // Null and "" both hide the subtitle, so an empty line takes no space in the row.
        subtitle.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
        // Rows answer taps themselves only when a listener is set; otherwise the list's own
        // item click (setOnItemClickListener on the grid) gets them.
        if (clickListener != null) {
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onItemClick(position, items);
                }
            });
        } else {
            // setOnClickListener marks a view clickable even when given null, so clickable is
            // cleared after it. Otherwise a recycled row would keep taps that the list should
            // receive.
            convertView.setOnClickListener(null);
            convertView.setClickable(false);
        }
        if (longClickListener != null) {
            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (alarmMode) {
                        // Returning false leaves the long press unconsumed, so it is not reported
                        // as handled.
                        return false;
                    }
                    longClickListener.onItemLongClick(position, items);
                    return true;
                }
            });
        } else {
            // As with taps, the null listener alone would leave the row long-clickable.
            convertView.setOnLongClickListener(null);
            convertView.setLongClickable(false);
        }
        return convertView;
    }
}
