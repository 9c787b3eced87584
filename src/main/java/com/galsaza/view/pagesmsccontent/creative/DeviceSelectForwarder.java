/*
 * Carries a ContentController, a list and a row index from create, and when a device is picked
 * passes all three with that device to the static ContentController.handleDeviceSelection. The
 * constructor is private, so create is the only way to make one.
 */
package com.galsaza.view.pagesmsccontent.creative;

import com.galsaza.model.DeviceInfo;

import java.util.List;

/**
 * Captures the list and row position so ContentController.handleDeviceSelection knows which entry
 * the picked device applies to.
 */
final class DeviceSelectForwarder implements DevicesFragment.DeviceSelectListener {
    private final ContentController owner;
    private final List items;
    private final int position;

    private DeviceSelectForwarder(ContentController owner, List items, int position) {
        this.owner = owner;
        this.items = items;
        this.position = position;
    }

    public static DevicesFragment.DeviceSelectListener create(ContentController owner, List items, int position) {
        return new DeviceSelectForwarder(owner, items, position);
    }

    @Override
    public void onDeviceSelected(DeviceInfo device) {
        ContentController.handleDeviceSelection(owner, items, position, device);
    }
}
