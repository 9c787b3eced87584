package com.galsaza.model;

/**
 * A speaker as a screen is handed it: the kind of entry ("upnp") and the speaker.
 */
public class UpnpDeviceInfo {
    public String type;
    public DeviceInfo device;

    public UpnpDeviceInfo(String type, DeviceInfo device) {
        this.type = type;
        this.device = device;
    }
}
