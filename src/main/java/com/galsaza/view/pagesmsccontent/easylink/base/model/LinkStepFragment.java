package com.galsaza.view.pagesmsccontent.easylink.base.model;

import com.galsaza.model.DeviceInfo;

/**
 * One speaker row of the room pages: the speaker, whether it is (to be) in the room, and whether
 * the user may change that (the room's master may not).
 */
public class LinkStepFragment {
    private String title;
    private DeviceInfo device;
    private boolean connected;
    private boolean visible;

    public static void copyFrom(LinkStepFragment to, LinkStepFragment from) {
        to.title = from.title;
        to.device = from.device;
        to.connected = from.connected;
        to.visible = from.visible;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public DeviceInfo getDevice() {
        return device;
    }

    public void setDevice(DeviceInfo device) {
        this.device = device;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
