/*
 * Deferred volume change for a multiroom slave. create captures the device and values, and run,
 * when the handler fires, resolves the master by masterUuid and sends the command through it.
 */
package com.galsaza.adapter;

import com.galsaza.model.DeviceInfo;
import com.galsaza.service.DeviceManager2;
import com.galsaza.api.MultiroomApi;

/**
 * Sets a grouped slave's volume through its master (the step DeviceSortAdapter.setVolume posts
 * in multiroom); the to position is the volume.
 */
final class DelayedItemRunnable implements Runnable {
    private final DeviceInfo item;
    private final int fromPosition;
    private final int toPosition;

    private DelayedItemRunnable(DeviceInfo item, int fromPosition, int toPosition) {
        this.item = item;
        this.fromPosition = fromPosition;
        this.toPosition = toPosition;
    }

    public static java.lang.Runnable create(DeviceInfo item, int fromPosition, int toPosition) {
        return new DelayedItemRunnable(item, fromPosition, toPosition);
    }

    @Override
    public void run() {
        // The master is looked up when run fires, not when the task is posted; if it is not found,
        // neither the cached status nor the device changes.
        DeviceInfo master = DeviceManager2.getInstance().getDevice(item.masterUuid);
        if (master != null) {
            // The cached status takes the new volume before the request is sent.
            item.status.setVolume(toPosition);
            MultiroomApi.setSlaveVolume(master, item, toPosition);
        }
    }
}
