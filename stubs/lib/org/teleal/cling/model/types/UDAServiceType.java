package org.teleal.cling.model.types;

/**
 * Stand-in for the UPnP library's service type of the UPnP forum (the library is not served by
 * any registry), e.g. "ContentDirectory".
 */
public class UDAServiceType {
    private final String type;

    public UDAServiceType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
