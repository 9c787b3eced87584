/*
 * Album rows whose taps reach the page's listener as a position; title, second line and icon come
 * from QobuzItemAdapter.
 */
package com.galsaza.adapter.qobuz;

import android.content.Context;
import android.support.v4.app.Fragment;

/** Album rows (purchased albums, album search results). */
public class AlbumListAdapter extends QobuzItemAdapter {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private OnItemClickListener listener;

    public AlbumListAdapter(Context context) {
        super(context);
    }

    public AlbumListAdapter(Context context, Fragment fragment) {
        super(context);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
        // Switches rows to handling their own taps; with a null listener a tap is then swallowed.
        rowClicks = true;
    }

    @Override
    protected void onRowClick(int position) {
        if (listener != null) {
            listener.onItemClick(position);
        }
    }
}

