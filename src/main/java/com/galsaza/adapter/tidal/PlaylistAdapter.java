package com.galsaza.adapter.tidal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/** The user's own playlists to add a track to; the list view's item click picks one. */
public class PlaylistAdapter extends TidalItemAdapter {

    public PlaylistAdapter(Context context) {
        super(context, -1, false);
        this.showMore = false;
        this.showArtist = false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        // the list view's own item click handles the choice
        row.setOnClickListener(null);
        row.setOnLongClickListener(null);
        row.setClickable(false);
        row.setLongClickable(false);
        return row;
    }

    @Override
    protected void onRowClick(int position) {
    }
}
