/*
 * The album page's track rows, each with the more button shown. Row taps reach the track listener
 * and button taps the menu listener, both by the row's position.
 */
package com.galsaza.adapter.qobuz;

import android.content.Context;
import android.support.v4.app.Fragment;

/** The album page's tracks. */
public class TracksAdapter extends QobuzItemAdapter {

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackMenuListener {
        void onMenuClick(int position);
    }

    private OnTrackClickListener rowListener;
    private OnTrackMenuListener moreListener;

    public TracksAdapter(Context context) {
        super(context);
        // Set in this constructor so that both constructors show the button on every row.
        moreShown = true;
    }

    public TracksAdapter(Context context, Fragment fragment) {
        this(context);
    }

    public void setOnTrackClickListener(OnTrackClickListener listener) {
        rowListener = listener;
        rowClicks = true;
    }

    public void setOnTrackMenuListener(OnTrackMenuListener listener) {
        // Leaves rowClicks unchanged, since the button's handler is attached at every bind
        // regardless.
        moreListener = listener;
    }

    @Override
    protected void onRowClick(int position) {
        if (rowListener != null) {
            rowListener.onTrackClick(position);
        }
    }

    @Override
    protected void onMoreClick(int position) {
        if (moreListener != null) {
            moreListener.onMenuClick(position);
        }
    }
}

