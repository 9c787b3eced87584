/*
 * Shows Song items titled by their title, with the description below, hidden when null or empty.
 * setData passes to setItems, so null gives no rows.
 */
package com.galsaza.adapter.media;

import android.support.v4.app.Fragment;

import com.galsaza.adapter.iheartradio.BaseListAdapter;
import com.galsaza.model.iheartradio.items.Song;

import java.util.List;

/**
 * The podcasts of an iHeartRadio category.
 */
public class SongListAdapter2 extends BaseListAdapter<Song> {
    public SongListAdapter2(Fragment page) {
    }

    public void setData(List<Song> shows) {
        setItems(shows);
    }

    @Override
    protected String getTitle(Song item) {
        return item.title;
    }

    @Override
    protected String getSubtitle(Song item) {
        return item.description;
    }
}
