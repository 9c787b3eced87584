/*
 * Adapts the base MusicListAdapter to other listener and method names. The two listener setters
 * wrap the given listener in the base's play or detail interface, and a null listener clears the
 * base's one. The other methods pass straight to base methods.
 */
package com.galsaza.adapter.local;

import android.content.Context;

import com.galsaza.adapter.localmusic.MusicListAdapter;
import com.galsaza.model.AlbumInfo;

import java.util.List;

/**
 * The phone's music list of the artist, album and folder pages: a MusicListAdapter whose row tap
 * goes to a PlayListener and whose "more" button to an ItemSelectListener.
 */
public class MusicListAdapter2 extends MusicListAdapter {

    public interface PlayListener {
        void onPlay(int position, List<AlbumInfo> data);
    }

    /**
     * Both methods have empty defaults, so an implementation may override either; onSelect, the
     * one called, forwards to onItemSelected unless overridden.
     */
    public interface ItemSelectListener {
        default void onItemSelected(int position, List<AlbumInfo> data) {
        }

        default void onSelect(int position, List<AlbumInfo> data) {
            onItemSelected(position, data);
        }
    }

    public MusicListAdapter2(Context context) {
        super(context);
    }

    public void setPlayListener(final PlayListener listener) {
        setOnItemPlayListener(listener == null ? null : new OnItemPlayListener() {
            @Override
            public void onItemPlay(int position, List<AlbumInfo> data) {
                listener.onPlay(position, data);
            }
        });
    }

    public void setItemSelectListener(final ItemSelectListener listener) {
        setOnItemDetailListener(listener == null ? null : new OnItemDetailListener() {
            @Override
            public void onItemDetail(int position, List<AlbumInfo> data) {
                listener.onSelect(position, data);
            }
        });
    }

    public void setLoading(boolean loading) {
        // Loading maps to the base's scrolling flag, so no covers are set on rows bound while it
        // is true.
        setScrolling(loading);
    }

    public int getPositionForLetter(char letter) {
        return positionForLetter(letter);
    }

    /**
     * These three return the same resource, which depends on the current tab.
     */
    public int getPlaceholderResId() {
        return getDefaultCoverRes();
    }

    public int getDefaultIconResId() {
        return getDefaultCoverRes();
    }

    public int getDefaultImageResId() {
        return getDefaultCoverRes();
    }

    /** the tab the list shows (0 songs, 1 artists, 2 albums, 3 folders) */
    public void setSelectedIndex(int tabIndex) {
        setTabIndex(tabIndex);
    }

    /**
     * Like setSelectedIndex, this and setPosition take a tab index, not a row position.
     */
    public void setSelectedPosition(int tabIndex) {
        setTabIndex(tabIndex);
    }

    public void setPosition(int tabIndex) {
        setTabIndex(tabIndex);
    }
}
