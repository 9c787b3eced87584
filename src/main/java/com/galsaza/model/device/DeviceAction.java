package com.galsaza.model.device;

/**
 * What happened to a speaker in a DeviceEvent, by name ("Action_Device_Added",
 * "Action_Update_DragUI_Volume", ...).
 */
public class DeviceAction {
    public final String name;

    public DeviceAction(String name) {
        this.name = name;
    }
}
