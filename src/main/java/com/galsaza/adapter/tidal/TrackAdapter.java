package com.galsaza.adapter.tidal;

import android.content.Context;

import com.galsaza.model.tidal.MusicItem;

import java.util.List;

/** The playlists of a mood. */
public class TrackAdapter extends TidalItemAdapter {

    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    private TrackClickListener listener;

    public TrackAdapter(Context context) {
        super(context, -1, false);
        this.showMore = false;
    }

    public void setTracks(List<MusicItem> items) {
        setItems(items);
    }

    public List<MusicItem> getTracks() {
        return getItems();
    }

    public void setTrackClickListener(TrackClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onRowClick(int position) {
        if (listener != null) {
            listener.onTrackClick(position);
        }
    }
}
