/*
 * Click handler for a device row's update badge; both prompts are delegated to the owning
 * DeviceSortAdapter.
 */
package com.galsaza.adapter;

import android.view.View;

import com.galsaza.model.DeviceInfo;
import com.galsaza.service.DeviceManager2;

/**
 * The row's update badge: offers the backup recovery, else the firmware upgrade.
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
        // Resolves the device by uuid at click time, so the prompts see the manager's current
        // record rather than the object captured at bind time.
        DeviceInfo device = DeviceManager2.getInstance().getDevice(item.uuid);
        // The upgrade is offered only when promptBackupRecovery returns false.
        if (!owner.promptBackupRecovery(device)) {
            owner.promptUpgrade(device);
        }
    }
}
