package org.teleal.cling.model.c;

/**
 * Stand-in for the UPnP library's response operation (the library is not served by any
 * registry): the HTTP status of a failed action, 0 when the device was not reached.
 */
public class UpnpResponse {
    private final int status;
    private final String message;

    public UpnpResponse(int status, String message) {
        this.status = status;
        this.message = message;
    }

    public int getStatusCode() {
        return status;
    }

    public String getStatusMessage() {
        return message;
    }
}
