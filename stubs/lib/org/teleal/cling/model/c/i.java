package org.teleal.cling.model.c;

/**
 * Stand-in for the UPnP library's response operation (the library is not served by any
 * registry): the HTTP status of a failed action, 0 when the device was not reached.
 */
public class i {
    private final int status;
    private final String message;

    public i(int status, String message) {
        this.status = status;
        this.message = message;
    }

    public int a() {
        return status;
    }

    public String b() {
        return message;
    }
}
