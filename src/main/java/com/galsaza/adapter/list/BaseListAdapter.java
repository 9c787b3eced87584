package com.galsaza.adapter.list;

import android.widget.BaseAdapter;

import java.util.List;

/**
 * A list adapter that reports taps and long presses on its rows with the row's position and the
 * list it shows.
 */
public abstract class BaseListAdapter extends BaseAdapter {

    public interface OnItemClickListener<T> {
        void onItemClick(int position, List<T> data);
    }

    public interface OnItemLongClickListener<T> {
        void onItemLongClick(int position, List<T> data);
    }

    protected OnItemClickListener onItemClickListener;
    protected OnItemLongClickListener onItemLongClickListener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.onItemLongClickListener = listener;
    }
}
