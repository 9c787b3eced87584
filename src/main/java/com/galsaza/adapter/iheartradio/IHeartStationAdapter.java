/*
 * Shows IHeartStation items by name, with the subtitle field under it, hidden when that is null or
 * empty.
 */
package com.galsaza.adapter.iheartradio;

import android.support.v4.app.Fragment;

import com.galsaza.model.iheartradio.entities.IHeartStation;

/**
 * A list of iHeartRadio stations with their subtitles.
 */
public class IHeartStationAdapter extends BaseListAdapter<IHeartStation> {
    public IHeartStationAdapter(Fragment page) {
    }

    @Override
    protected String getTitle(IHeartStation item) {
        return item.name;
    }

    @Override
    protected String getSubtitle(IHeartStation item) {
        return item.subtitle;
    }
}
