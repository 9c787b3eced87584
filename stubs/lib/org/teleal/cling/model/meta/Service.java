package org.teleal.cling.model.meta;

/**
 * Stand-in for the UPnP library's Service (the library is not served by any registry): its type,
 * the absolute address actions are posted to, and the device it belongs to (getDevice()).
 */
public class Service {
    private final String serviceType;
    private final String controlUrl;
    private Device device;

    public Service(String serviceType, String controlUrl) {
        this.serviceType = serviceType;
        this.controlUrl = controlUrl;
    }

    public String getServiceType() {
        return serviceType;
    }

    public String getControlUrl() {
        return controlUrl;
    }

    void setDevice(Device device) {
        this.device = device;
    }

    public Device getDevice() {
        return device;
    }
}
