/*
 * Fixes the holder type to ViewHolder, which it creates or reuses from the stored layout id, so
 * subclasses only need to implement bindViewHolder.
 */
package com.galsaza.view.alarm.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public abstract class SimpleListAdapter<T> extends LoadMoreAdapter<T, ViewHolder> {
    public SimpleListAdapter(Context context, int layoutId, List<T> items) {
        super(context, layoutId, items);
    }

    @Override
    protected ViewHolder createViewHolder(int i, View view, ViewGroup viewGroup) {
        return ViewHolder.obtain(context, view, viewGroup, layoutId, i);
    }
}
