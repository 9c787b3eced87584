package com.galsaza.view.pagesdevconfig.bt_transmitter.model;

import java.io.Serializable;

/**
 * Base of the Bluetooth transmitter replies: the "result" code the speaker returns.
 */
public class BtResultBase implements Serializable {
    public int result = 0;
}
