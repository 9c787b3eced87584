/*
 * Plain holder for a list entry's title, visibility flag, device and connected flag; visibility
 * defaults to true. copyFrom copies all four values from src into dest, sharing the same
 * DeviceInfo reference rather than duplicating it, and the title is only read there.
 */
package com.galsaza.view.pagesmsccontent.easylink.setup.model;

import com.galsaza.model.DeviceInfo;

public class LinkDeviceItem {

    private String title;
    private boolean visible = true;
    private DeviceInfo device;
    private boolean connected;

    public void setTitle(String title) {
        this.title = title;
    }


    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setDevice(DeviceInfo device) {
        this.device = device;
    }

    public DeviceInfo getDevice() {
        return device;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public static void copyFrom(LinkDeviceItem dest, LinkDeviceItem src) {
        dest.title = src.title;
        dest.visible = src.visible;
        dest.setConnected(src.isConnected());
        dest.setDevice(src.getDevice());
    }
}
