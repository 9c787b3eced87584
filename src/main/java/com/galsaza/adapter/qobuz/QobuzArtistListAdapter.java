package com.galsaza.adapter.qobuz;

import android.content.Context;
import android.support.v4.app.Fragment;

/** Artist rows of the "selected by the media" list. */
public class QobuzArtistListAdapter extends QobuzItemAdapter {

    public interface OnArtistClickListener {
        void onArtistClick(int position);
    }

    private OnArtistClickListener listener;

    public QobuzArtistListAdapter(Context context) {
        super(context);
    }

    public QobuzArtistListAdapter(Context context, Fragment fragment) {
        super(context);
    }

    public void setOnArtistClickListener(OnArtistClickListener listener) {
        this.listener = listener;
        rowClicks = true;
    }

    @Override
    protected void onRowClick(int position) {
        if (listener != null) {
            listener.onArtistClick(position);
        }
    }
}

