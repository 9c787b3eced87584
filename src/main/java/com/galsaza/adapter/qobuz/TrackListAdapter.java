/*
 * Track rows with the more button on every row. Row taps go to the item listener and button taps
 * to the menu listener, both by position.
 */
package com.galsaza.adapter.qobuz;

import android.content.Context;
import android.support.v4.app.Fragment;

/** Track rows (favourite tracks, purchased tracks, track search results). */
public class TrackListAdapter extends QobuzItemAdapter {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /** The "more" button of a row; pages override one of the two names. */
    public interface OnItemMenuClickListener {
        /**
         * The default methods form a chain: the adapter calls onMenuClick, which forwards to
         * onItemMenuClick, which does nothing. Example: a page that overrides only onItemMenuClick
         * still gets the call. A page that overrides onMenuClick replaces the forward, so its
         * onItemMenuClick is not reached through the adapter.
         */
        default void onMenuClick(int position) {
            onItemMenuClick(position);
        }

        default void onItemMenuClick(int position) {
        }
    }

    private OnItemClickListener rowListener;
    private OnItemMenuClickListener menuListener;

    public TrackListAdapter(Context context, Fragment fragment) {
        super(context);
        // This is the only constructor, so every instance shows the button on all rows.
        moreShown = true;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        rowListener = listener;
        rowClicks = true;
    }

    public void setOnItemMenuClickListener(OnItemMenuClickListener listener) {
        menuListener = listener;
    }

    @Override
    protected void onRowClick(int position) {
        if (rowListener != null) {
            rowListener.onItemClick(position);
        }
    }

    @Override
    protected void onMoreClick(int position) {
        if (menuListener != null) {
            menuListener.onMenuClick(position);
        }
    }
}
