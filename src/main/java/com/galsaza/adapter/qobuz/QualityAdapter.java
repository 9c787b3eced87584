/*
 * Streaming quality rows whose taps are forwarded by position; the base binding shows a quality's
 * icon only while it is checked.
 */
package com.galsaza.adapter.qobuz;

import android.content.Context;
import android.support.v4.app.Fragment;

/** The streaming quality rows (the checked one shows its mark). */
public class QualityAdapter extends QobuzItemAdapter {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    private ItemClickListener listener;

    public QualityAdapter(Context context) {
        super(context);
    }

    public QualityAdapter(Context context, Fragment fragment) {
        super(context);
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.listener = listener;
        // Rows now handle taps themselves; a null listener makes them do nothing.
        rowClicks = true;
    }

    @Override
    protected void onRowClick(int position) {
        if (listener != null) {
            listener.onItemClick(position);
        }
    }
}

