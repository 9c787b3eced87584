package com.galsaza.view.pagesdevconfig.bt_transmitter.model;

import java.io.Serializable;

/**
 * Base of the Bluetooth transmitter replies.
 */
public class BtResultBase implements Serializable {
}
