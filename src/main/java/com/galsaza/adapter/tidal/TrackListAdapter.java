/*
 * Wraps TidalItemAdapter for an album or playlist list. It keeps the list type string it was built
 * with, turns the row's more button off, and forwards row taps from the base class's onRowClick to
 * one AlbumClickListener. setData and setAlbums both hand their items to setItems, and each of the
 * four listener setters replaces the same single listener.
 */
package com.galsaza.adapter.tidal;

import android.content.Context;

import com.galsaza.model.tidal.MusicItem;

import java.util.List;

/** A grid of TIDAL albums or playlists (the list type given, e.g. "albums", "ALBUMS", "playlists"); at most limit show. */
public class TrackListAdapter extends TidalItemAdapter {

    public interface AlbumClickListener {
        /**
         * Implementers may override either name: onItemClick falls through to onAlbumClick, whose
         * default does nothing, so a listener overriding neither ignores taps.
         */
        default void onItemClick(int position) {
            onAlbumClick(position);
        }

        default void onAlbumClick(int position) {
        }
    }

    private final String listType;
    private AlbumClickListener listener;

    public TrackListAdapter(Context context, String listType, int limit) {
        super(context, limit, true);
        this.listType = listType;
        // Runs after super, so it replaces whatever value the base constructor left in showMore.
        this.showMore = false;
    }

    public String getListType() {
        return listType;
    }

    public void setData(List<MusicItem> items) {
        setItems(items);
    }

    public void setAlbums(List<MusicItem> items) {
        setItems(items);
    }

    public void setRefreshing(boolean refreshing) {
        setLoading(refreshing);
    }

    public void setAlbumClickListener(AlbumClickListener listener) {
        this.listener = listener;
    }

    public void setOnAlbumClickListener(AlbumClickListener listener) {
        setAlbumClickListener(listener);
    }

    public void setOnItemClickListener(AlbumClickListener listener) {
        setAlbumClickListener(listener);
    }

    public void setItemClickListener(AlbumClickListener listener) {
        setAlbumClickListener(listener);
    }

    @Override
    protected void onRowClick(int position) {
        // Taps that come before any listener is set, or after it is reset to null, are dropped.
        if (listener != null) {
            listener.onItemClick(position);
        }
    }
}
