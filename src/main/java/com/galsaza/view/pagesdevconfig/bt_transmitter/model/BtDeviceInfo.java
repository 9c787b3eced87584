package com.galsaza.view.pagesdevconfig.bt_transmitter.model;

import java.io.Serializable;

/**
 * A Bluetooth device seen or paired by the speaker's transmitter. state ("ct") is 1 when
 * connected, 0 when not; expanded is the row's open state in the device list.
 */
public class BtDeviceInfo implements Serializable {
    public String name = "";
    public String address = "";
    public int state = 0;
    public boolean expanded = false;
}
