package com.galsaza.adapter.qobuz;

import android.content.Context;
import android.support.v4.app.Fragment;

/** Album rows of the "selected by Qobuz" list. */
public class QobuzAlbumListAdapter extends QobuzItemAdapter {

    public interface OnAlbumClickListener {
        void onAlbumClick(int position);
    }

    private OnAlbumClickListener listener;

    public QobuzAlbumListAdapter(Context context) {
        super(context);
    }

    public QobuzAlbumListAdapter(Context context, Fragment fragment) {
        super(context);
    }

    public void setOnAlbumClickListener(OnAlbumClickListener listener) {
        this.listener = listener;
        rowClicks = true;
    }

    @Override
    protected void onRowClick(int position) {
        if (listener != null) {
            listener.onAlbumClick(position);
        }
    }
}

