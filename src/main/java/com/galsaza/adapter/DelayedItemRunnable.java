package com.galsaza.adapter;

import com.galsaza.model.DeviceInfo;

/**
 * Carries one item with a from and a to position, fixed at creation, and passes them to
 * DeviceSortAdapter.access$4200 when run.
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
        DeviceSortAdapter.access$4200(item, fromPosition, toPosition);
    }
}
