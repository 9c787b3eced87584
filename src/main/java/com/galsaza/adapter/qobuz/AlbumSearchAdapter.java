/*
 * Artist rows of the search "see all" page, whose row taps are forwarded by position to the page's
 * listener; binding is done by QobuzItemAdapter.
 */
package com.galsaza.adapter.qobuz;

import android.content.Context;
import android.support.v4.app.Fragment;

/** Artist rows of the search "see all" page. */
public class AlbumSearchAdapter extends QobuzItemAdapter {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private OnItemClickListener listener;

    public AlbumSearchAdapter(Context context) {
        super(context);
    }

    public AlbumSearchAdapter(Context context, Fragment fragment) {
        super(context);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
        // Any call, even with null, makes rows take taps instead of the list's own item click.
        rowClicks = true;
    }

    @Override
    protected void onRowClick(int position) {
        if (listener != null) {
            listener.onItemClick(position);
        }
    }
}

