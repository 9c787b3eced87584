package com.galsaza.adapter.search;

import android.content.Context;

import com.galsaza.adapter.localmusic.MusicListAdapter;
import com.galsaza.model.AlbumInfo;

import java.util.List;

/**
 * Phone music search results of one kind (type 0 songs, 1 artists, 2 albums): a tap on a row
 * goes to the action listener with the row's type (play the songs, open the artist, open the
 * album); the "more" button, or a tap in edit mode, to the click listener.
 */
public class SearchResultAdapter extends MusicListAdapter {

    public interface OnItemActionListener {
        void onItemAction(int position, int type, List<AlbumInfo> data);
    }

    public interface OnItemClickListener {
        void onItemClick(int position, List<AlbumInfo> data);
    }

    private OnItemActionListener actionListener;
    private OnItemClickListener clickListener;
    private boolean editMode = false;

    public SearchResultAdapter(Context context) {
        super(context);
    }

    public void setType(int type) {
        setTabIndex(type);
    }

    public void setPosition(int type) {
        setTabIndex(type);
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public int getPlaceholderResId() {
        return getDefaultCoverRes();
    }

    public void setOnItemActionListener(OnItemActionListener listener) {
        this.actionListener = listener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    protected void onRowClick(int position) {
        if (editMode) {
            onMoreClick(position);
        } else if (actionListener != null) {
            actionListener.onItemAction(position, tabIndex, data);
        }
    }

    @Override
    protected void onMoreClick(int position) {
        if (clickListener != null) {
            clickListener.onItemClick(position, data);
        }
    }
}
