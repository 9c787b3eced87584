package com.galsaza.adapter;

import android.view.View;

import com.galsaza.model.DeviceInfo;

/**
 * Click handler that hands the captured owner and item, plus the clicked view, to
 * DeviceSortAdapter.access$3700.
 */
final class ItemClickListener implements View.OnClickListener {

    private final DeviceSortAdapter owner;
    private final DeviceInfo item;

    private ItemClickListener(DeviceSortAdapter owner, DeviceInfo item) {
        this.owner = owner;
        this.item = item;
    }

    public static android.view.View.OnClickListener create(DeviceSortAdapter owner, DeviceInfo item) {
        return new ItemClickListener(owner, item);
    }

    @Override
    public void onClick(View v) {
        DeviceSortAdapter.access$3700(owner, item, v);
    }
}
