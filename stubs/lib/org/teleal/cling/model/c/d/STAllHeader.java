package org.teleal.cling.model.c.d;

/**
 * Stand-in for the UPnP library's "ssdp:all" search target header (the library is not served by
 * any registry): a search with it looks for every device.
 */
public class STAllHeader {
    public String getString() {
        return "ssdp:all";
    }
}
