package com.galsaza.adapter.tidal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.galsaza.model.tidal.MusicItem;

import java.util.List;

/**
 * My Music's list of one category (0 playlists, 1 albums, 2 artists, 3 tracks): albums and
 * artists show as a grid. The grid / list view's own item click opens an item; "more" on a
 * track row hands its position and the tracks to the listener.
 */
public class MusicAdapter extends TidalItemAdapter {

    public interface OnItemsLoadedListener {
        void onItemsLoaded(int position, List<MusicItem> items);
    }

    private int category = 0;
    private OnItemsLoadedListener listener;

    public MusicAdapter(Context context) {
        super(context, -1, false);
    }

    public void setItems(int category, List<MusicItem> items) {
        this.category = category;
        this.grid = category == 1 || category == 2;
        this.showMore = category == 3;
        setItems(items);
    }

    public int getCategory() {
        return category;
    }

    public void setOnItemsLoadedListener(OnItemsLoadedListener listener) {
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // rows are built for the current shape (grid cell or list row)
        View row = super.getView(position, convertView != null && isGridRow(convertView) == grid ? convertView : null, parent);
        row.setOnClickListener(null);
        row.setOnLongClickListener(null);
        row.setClickable(false);
        row.setLongClickable(false);
        return row;
    }

    private static boolean isGridRow(View row) {
        return row instanceof android.widget.LinearLayout
                && ((android.widget.LinearLayout) row).getOrientation() == android.widget.LinearLayout.VERTICAL;
    }

    @Override
    protected void onRowClick(int position) {
    }

    @Override
    protected void onMoreClick(int position) {
        if (listener != null) {
            listener.onItemsLoaded(position, items);
        }
    }
}
