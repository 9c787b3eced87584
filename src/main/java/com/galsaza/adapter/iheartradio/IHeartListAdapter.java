package com.galsaza.adapter.iheartradio;

import android.support.v4.app.Fragment;

import com.galsaza.model.iheartradio.data.RadioCategory;

/**
 * A list of iHeartRadio genres ("Perfect For" activities).
 */
public class IHeartListAdapter extends BaseListAdapter<RadioCategory> {
    public IHeartListAdapter(Fragment page) {
    }

    @Override
    protected String getTitle(RadioCategory item) {
        return item.name;
    }
}
