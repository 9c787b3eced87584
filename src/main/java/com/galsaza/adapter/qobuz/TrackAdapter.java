/*
 * Track rows of a playlist, with the more button shown on every row. A row tap reports a play
 * request and a button tap a more request, each by position.
 */
package com.galsaza.adapter.qobuz;

import android.content.Context;
import android.support.v4.app.Fragment;

/** A playlist's tracks. */
public class TrackAdapter extends QobuzItemAdapter {

    public interface PlayListener {
        void onPlay(int position);
    }

    public interface MoreListener {
        void onMoreClick(int position);
    }

    private PlayListener rowListener;
    private MoreListener moreListener;

    public TrackAdapter(Context context) {
        super(context);
        // Every row shows the more button; the two-argument constructor delegates here, so it gets
        // the same behaviour.
        moreShown = true;
    }

    public TrackAdapter(Context context, Fragment fragment) {
        this(context);
    }

    public void setPlayListener(PlayListener listener) {
        rowListener = listener;
        // Row taps now go through onRowClick instead of the list's item click.
        rowClicks = true;
    }

    public void setMoreListener(MoreListener listener) {
        // The more button's handler is always attached, so rowClicks is left unchanged; with no
        // listener set, a button tap does nothing.
        moreListener = listener;
    }

    @Override
    protected void onRowClick(int position) {
        if (rowListener != null) {
            rowListener.onPlay(position);
        }
    }

    @Override
    protected void onMoreClick(int position) {
        if (moreListener != null) {
            moreListener.onMoreClick(position);
        }
    }
}

