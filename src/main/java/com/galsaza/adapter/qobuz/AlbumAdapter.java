/*
 * Turns taps on album tiles into position callbacks for the page; all row content comes from
 * QobuzItemAdapter.
 */
package com.galsaza.adapter.qobuz;

import android.content.Context;
import android.support.v4.app.Fragment;

/** Album tiles (new releases, an artist's albums, discography). */
public class AlbumAdapter extends QobuzItemAdapter {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private OnItemClickListener listener;

    public AlbumAdapter(Context context) {
        super(context);
    }

    public AlbumAdapter(Context context, Fragment fragment) {
        super(context);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
        // From now on rows take taps themselves rather than through the list's item click; this
        // holds even for a null listener, in which case a tap does nothing.
        rowClicks = true;
    }

    @Override
    protected void onRowClick(int position) {
        if (listener != null) {
            listener.onItemClick(position);
        }
    }
}

