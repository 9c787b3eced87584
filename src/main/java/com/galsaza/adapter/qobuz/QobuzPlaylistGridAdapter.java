/*
 * Playlist tiles whose taps reach the page's listener as a position; binding and icons come from
 * QobuzItemAdapter.
 */
package com.galsaza.adapter.qobuz;

import android.content.Context;
import android.support.v4.app.Fragment;

/** Playlist tiles of the Qobuz playlists. */
public class QobuzPlaylistGridAdapter extends QobuzItemAdapter {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private OnItemClickListener listener;

    public QobuzPlaylistGridAdapter(Context context) {
        super(context);
    }

    public QobuzPlaylistGridAdapter(Context context, Fragment fragment) {
        super(context);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
        // From here on rows take their own taps instead of the list's item click, even with a null
        // listener.
        rowClicks = true;
    }

    @Override
    protected void onRowClick(int position) {
        if (listener != null) {
            listener.onItemClick(position);
        }
    }
}

