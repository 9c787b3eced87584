/*
 * Album rows of the streaming charts, whose taps are passed by position to the charts listener;
 * rows are filled by QobuzItemAdapter.
 */
package com.galsaza.adapter.qobuz;

import android.content.Context;
import android.support.v4.app.Fragment;

/** Album rows of the streaming charts. */
public class ChartsAdapter extends QobuzItemAdapter {

    public interface ChartsItemClickListener {
        void onItemClick(int position);
    }

    private ChartsItemClickListener listener;

    public ChartsAdapter(Context context) {
        super(context);
    }

    public ChartsAdapter(Context context, Fragment fragment) {
        super(context);
    }

    public void setItemClickListener(ChartsItemClickListener listener) {
        this.listener = listener;
        // Rows handle taps from now on, even if the listener is null, in which case a tap does
        // nothing.
        rowClicks = true;
    }

    @Override
    protected void onRowClick(int position) {
        if (listener != null) {
            listener.onItemClick(position);
        }
    }
}

