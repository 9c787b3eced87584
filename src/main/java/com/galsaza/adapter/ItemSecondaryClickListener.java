package com.galsaza.adapter;

import android.view.View;

import com.galsaza.model.DeviceInfo;

/**
 * Click handler that hands the captured owner, item and row holder, plus the clicked view, to
 * DeviceSortAdapter.access$4100.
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
        DeviceSortAdapter.access$4100(owner, item, holder, v);
    }
}
