/*
 * Wraps TidalItemAdapter for a track list and routes two kinds of taps out: onRowClick goes to a
 * TrackClickListener, and onMoreClick goes to a TrackDataListener together with the adapter's
 * items. Setters expose the base's showAlbum, showArtist, showCover and showMore flags. Items go
 * in through setData or setTracks and come back through getData or getTracks, all via setItems and
 * getItems. Each group of listener setters replaces one stored listener.
 */
package com.galsaza.adapter.tidal;

import android.content.Context;

import com.galsaza.model.tidal.MusicItem;

import java.util.List;

/** All loaded tracks of a TIDAL list: a tap plays, "more" opens the track's options. */
public class TrackListAdapter3 extends TidalItemAdapter {

    /**
     * onItemClick defaults to onTrackClick, which does nothing, so a listener may override either
     * name.
     */
    public interface TrackClickListener {
        default void onItemClick(int position) {
            onTrackClick(position);
        }

        default void onTrackClick(int position) {
        }
    }

    /** The "more" button of a row: its position and the adapter's tracks. */
    public interface TrackDataListener {
        /**
         * Falls through to onTrackData, whose default is empty, so overriding either name receives
         * the call.
         */
        default void onMoreClick(int position, List<MusicItem> items) {
            onTrackData(position, items);
        }

        default void onTrackData(int position, List<MusicItem> items) {
        }
    }

    private TrackClickListener clickListener;
    private TrackDataListener dataListener;

    public TrackListAdapter3(Context context, int limit) {
        // Passes false as the base's third flag, where the album grid passes true.
        super(context, limit, false);
    }

    public void setData(List<MusicItem> items) {
        setItems(items);
    }

    public void setTracks(List<MusicItem> items) {
        setItems(items);
    }

    public List<MusicItem> getData() {
        return getItems();
    }

    public List<MusicItem> getTracks() {
        return getItems();
    }

    public void setRefreshing(boolean refreshing) {
        setLoading(refreshing);
    }

    public void setShowAlbum(boolean show) {
        this.showAlbum = show;
    }

    public void setShowArtist(boolean show) {
        this.showArtist = show;
    }

    public void setShowCover(boolean show) {
        this.showCover = show;
    }

    /**
     * setShowMoreButton also lands here, so both names set the same flag.
     */
    public void setShowMore(boolean show) {
        this.showMore = show;
    }

    public void setShowMoreButton(boolean show) {
        setShowMore(show);
    }

    public void setTrackClickListener(TrackClickListener listener) {
        this.clickListener = listener;
    }

    public void setOnTrackClickListener(TrackClickListener listener) {
        setTrackClickListener(listener);
    }

    public void setOnItemClickListener(TrackClickListener listener) {
        setTrackClickListener(listener);
    }

    public void setTrackDataListener(TrackDataListener listener) {
        this.dataListener = listener;
    }

    public void setOnTrackDataListener(TrackDataListener listener) {
        setTrackDataListener(listener);
    }

    public void setOnMoreClickListener(TrackDataListener listener) {
        setTrackDataListener(listener);
    }

    @Override
    protected void onRowClick(int position) {
        if (clickListener != null) {
            clickListener.onItemClick(position);
        }
    }

    @Override
    protected void onMoreClick(int position) {
        if (dataListener != null) {
            // Hands over the base's items field rather than the tapped row's item, so the listener
            // takes its entry at position from the list the adapter holds at tap time.
            dataListener.onMoreClick(position, items);
        }
    }
}
