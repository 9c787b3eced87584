package com.galsaza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the catalogue list adapters: one row per item of items. Subclasses set the items and
 * fill the rows in getView; row() gives the row to fill (convertView, or a new one).
 */
public abstract class ItemListAdapter<T> extends WABaseAdapter {

    protected final Context context;
    protected List<T> items = new ArrayList<T>();

    protected ItemListAdapter(Context context) {
        this.context = context;
    }

    protected View row(View convertView, ViewGroup parent, int layout) {
        return convertView != null ? convertView : LayoutInflater.from(context).inflate(layout, parent, false);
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
        return position;
    }
}
