package com.galsaza.adapter.iheartradio;

import android.support.v4.app.Fragment;

import com.galsaza.model.iheart.entity.SongItem;

/**
 * The artists of a custom-radio genre, each with its sub-label.
 */
public class SongListAdapter extends BaseListAdapter<SongItem> {
    public SongListAdapter(Fragment page) {
    }

    @Override
    protected String getTitle(SongItem item) {
        return item.name;
    }

    @Override
    protected String getSubtitle(SongItem item) {
        return item.artistName;
    }
}
