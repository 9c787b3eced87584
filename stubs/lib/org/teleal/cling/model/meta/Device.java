package org.teleal.cling.model.meta;

import org.teleal.cling.model.types.UDAServiceType;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the UPnP library's Device (the library is not served by any registry): a device
 * found on the network, its identity (getIdentity()), its friendly name (getDisplayString()) and its services
 * (findService(type)).
 */
public class Device {
    private final DeviceIdentity identity;
    private final String friendlyName;
    private final String deviceType;
    private final List<Service> services = new ArrayList<Service>();

    public Device(String udn, String friendlyName) {
        this(udn, friendlyName, "");
    }

    public Device(String udn, String friendlyName, String deviceType) {
        this.identity = new DeviceIdentity(udn);
        this.friendlyName = friendlyName;
        this.deviceType = deviceType;
    }

    public DeviceIdentity getIdentity() {
        return identity;
    }

    /** the name to show */
    public String getDisplayString() {
        return friendlyName;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void addService(Service service) {
        service.setDevice(this);
        services.add(service);
    }

    /** the service of that type, or null */
    public Service findService(UDAServiceType type) {
        for (Service service : services) {
            if (service.getServiceType().contains(":service:" + type.getType() + ":") || service.getServiceType().equals(type.getType())) {
                return service;
            }
        }
        return null;
    }
}
