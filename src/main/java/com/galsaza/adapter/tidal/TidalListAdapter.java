package com.galsaza.adapter.tidal;

import android.content.Context;

import com.galsaza.model.tidal.MusicItem;

import java.util.List;

/** Search results of one type: 0 artists, 1 tracks, 2 albums, 3 playlists. */
public class TidalListAdapter extends TidalItemAdapter {

    public interface OnItemClickListener {
        void onItemClick(int position, List<MusicItem> items);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(int position, List<MusicItem> items);
    }

    private int itemType = 1;
    private OnItemClickListener clickListener;
    private OnItemLongClickListener longClickListener;

    public TidalListAdapter(Context context) {
        super(context, -1, false);
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
        this.showArtist = itemType == 1 || itemType == 2;
        this.showAlbum = itemType == 1;
        this.showMore = itemType == 1;
    }

    public int getItemType() {
        return itemType;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.clickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.longClickListener = listener;
    }

    @Override
    protected void onRowClick(int position) {
        if (clickListener != null) {
            clickListener.onItemClick(position, items);
        }
    }

    @Override
    protected boolean onRowLongClick(int position) {
        if (longClickListener == null || itemType != 1) {
            return false;
        }
        longClickListener.onItemLongClick(position, items);
        return true;
    }

    @Override
    protected void onMoreClick(int position) {
        onRowLongClick(position);
    }
}
