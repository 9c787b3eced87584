/*
 * Click handler that links a device row's channel bar to its adapter, passing the device and the
 * row's holder so cycleChannel can update the same row.
 */
package com.galsaza.adapter;

import android.view.View;

import com.galsaza.model.DeviceInfo;

/**
 * The row's channel bar: cycles the speaker's channel (DeviceSortAdapter.cycleChannel).
 */
final class ItemActionClickListener implements View.OnClickListener {

    private final DeviceSortAdapter owner;
    private final DeviceInfo item;
    private final DeviceSortAdapter.ViewHolder holder;

    private ItemActionClickListener(DeviceSortAdapter owner, DeviceInfo item, DeviceSortAdapter.ViewHolder holder) {
        this.owner = owner;
        this.item = item;
        this.holder = holder;
    }

    public static android.view.View.OnClickListener create(DeviceSortAdapter owner, DeviceInfo item, DeviceSortAdapter.ViewHolder holder) {
        return new ItemActionClickListener(owner, item, holder);
    }

    @Override
    public void onClick(View v) {
        // Uses the device captured when the row was bound, not a fresh lookup by uuid.
        owner.cycleChannel(item, holder);
    }
}
