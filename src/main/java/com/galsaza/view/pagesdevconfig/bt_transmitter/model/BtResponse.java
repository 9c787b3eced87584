package com.galsaza.view.pagesdevconfig.bt_transmitter.model;

/**
 * Reply of a Bluetooth transmitter command: tag names the request, message its text.
 */
public class BtResponse extends BtResultBase {
    public String message = "";
    public String tag = "";
}
