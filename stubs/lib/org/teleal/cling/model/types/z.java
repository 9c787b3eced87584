package org.teleal.cling.model.types;

/**
 * Stand-in for the UPnP library's service type of the UPnP forum (the library is not served by
 * any registry), e.g. "ContentDirectory".
 */
public class z {
    private final String type;

    public z(String type) {
        this.type = type;
    }

    public String a() {
        return type;
    }
}
