package com.galsaza.adapter.tidal;

import android.content.Context;

import com.galsaza.model.tidal.MusicItem;

import java.util.List;

/** The first tracks of a TIDAL section (at most limit): a tap plays, "more" opens the track's options. */
public class TrackListAdapter2 extends TidalItemAdapter {

    public interface TrackClickListener {
        default void onItemClick(int position) {
            onTrackClick(position);
        }

        default void onTrackClick(int position) {
        }
    }

    /** The "more" button of a row: its position and the adapter's tracks. */
    public interface TrackLoadListener {
        default void onMoreClick(int position, List<MusicItem> items) {
            onTrackLoad(position, items);
        }

        default void onTrackLoad(int position, List<MusicItem> items) {
            onTracksLoaded(position, items);
        }

        default void onTracksLoaded(int position, List<MusicItem> items) {
        }
    }

    private TrackClickListener clickListener;
    private TrackLoadListener loadListener;

    public TrackListAdapter2(Context context, int limit) {
        super(context, limit, false);
    }

    public void setData(List<MusicItem> items) {
        setItems(items);
    }

    public void setItemClickListener(TrackClickListener listener) {
        this.clickListener = listener;
    }

    public void setOnItemClickListener(TrackClickListener listener) {
        setItemClickListener(listener);
    }

    public void setTrackClickListener(TrackClickListener listener) {
        setItemClickListener(listener);
    }

    public void setOnTrackClickListener(TrackClickListener listener) {
        setItemClickListener(listener);
    }

    public void setTrackLoadListener(TrackLoadListener listener) {
        this.loadListener = listener;
    }

    public void setOnLoadListener(TrackLoadListener listener) {
        setTrackLoadListener(listener);
    }

    @Override
    protected void onRowClick(int position) {
        if (clickListener != null) {
            clickListener.onItemClick(position);
        }
    }

    @Override
    protected void onMoreClick(int position) {
        if (loadListener != null) {
            loadListener.onMoreClick(position, items);
        }
    }
}
