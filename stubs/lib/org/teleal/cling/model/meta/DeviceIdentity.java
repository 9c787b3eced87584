package org.teleal.cling.model.meta;

/**
 * Stand-in for the UPnP library's device identity (the library is not served by any registry):
 * getUdn() is the device's unique device name.
 */
public class DeviceIdentity {
    private final String udn;

    public DeviceIdentity(String udn) {
        this.udn = udn;
    }

    public String getUdn() {
        return udn;
    }
}
