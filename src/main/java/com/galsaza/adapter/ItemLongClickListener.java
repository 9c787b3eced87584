/*
 * Click handler for a device row that passes the row's device to the adapter's activateDevice.
 */
package com.galsaza.adapter;

import android.view.View;

import com.galsaza.model.DeviceInfo;

/**
 * The row itself: makes its speaker the current one.
 */
final class ItemLongClickListener implements View.OnClickListener {
    private final DeviceSortAdapter owner;
    private final DeviceInfo item;

    private ItemLongClickListener(DeviceSortAdapter owner, DeviceInfo item) {
        this.owner = owner;
        this.item = item;
    }

    public static android.view.View.OnClickListener create(DeviceSortAdapter owner, DeviceInfo item) {
        return new ItemLongClickListener(owner, item);
    }

    @Override
    public void onClick(View v) {
        // Uses the device object captured when the row was bound.
        owner.activateDevice(item);
    }
}
