/*
 * Stands in for Teleal Cling 1.x (UPnP library, not served by any registry): a DIDL-Lite
 * resource (res element) of a media item. Only the members the app calls, under the names it
 * calls them by.
 */
package org.teleal.cling.support.model;

public class Res {
    private String value;
    private String protocolInfo;

    public Res() {
    }

    public Res(String protocolInfo, String value) {
        this.protocolInfo = protocolInfo;
        this.value = value;
    }

    /** The resource's URI. */
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getProtocolInfo() {
        return protocolInfo;
    }
}
