/*
 * Click handler for a device row's play button; the toggle itself and the redraw are done by the
 * owning adapter.
 */
package com.galsaza.adapter;

import android.view.View;

import com.galsaza.model.DeviceInfo;
import com.galsaza.model.PlayStatus;
import com.galsaza.app.WAApplication;

/**
 * The row's play button: plays or pauses its speaker and shows the new state.
 */
final class ItemSecondaryClickListener implements View.OnClickListener {
    private final DeviceSortAdapter owner;
    private final DeviceInfo item;
    private final DeviceSortAdapter.ViewHolder holder;

    private ItemSecondaryClickListener(DeviceSortAdapter owner, DeviceInfo item, DeviceSortAdapter.ViewHolder holder) {
        this.owner = owner;
        this.item = item;
        this.holder = holder;
    }

    public static android.view.View.OnClickListener create(DeviceSortAdapter owner, DeviceInfo item, DeviceSortAdapter.ViewHolder holder) {
        return new ItemSecondaryClickListener(owner, item, holder);
    }

    @Override
    public void onClick(View v) {
        // The tapped device becomes the app's current device before playback is toggled.
        WAApplication.instance.currentDevice = item;
        PlayStatus ps = item.playStatus;
        // togglePlayback returns the new state, which is stored in the device's play status and
        // then drawn by updatePlayButton.
        ps.setState(owner.togglePlayback(item));
        owner.updatePlayButton(holder, ps);
    }
}
