/*
 * Serializable record tying a DeviceInfo to a caller-given index and an integer state starting at
 * zero.
 */
package com.galsaza.model.alexa;

import com.galsaza.model.DeviceInfo;

import java.io.Serializable;

public class DeviceEntry implements Serializable {

	public int state 		= 0;
	public int index        = 0;
	public DeviceInfo device;

	public DeviceEntry(int index) {
		this.index = index;
	}

}
