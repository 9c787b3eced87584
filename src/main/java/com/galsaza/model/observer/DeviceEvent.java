package com.galsaza.model.observer;

import com.galsaza.model.device.DeviceAction;

/**
 * What DeviceCache tells its observers: a speaker was added or removed, or what a speaker shows
 * changed. The action names the change ("Action_Device_Added", "Action_Update_DragUI_Volume",
 * ...); data is a DragUpdateData for the row updates.
 */
public class DeviceEvent {

    private final DeviceAction action;
    private final Object data;

    public DeviceEvent(String action, Object data) {
        this.action = new DeviceAction(action);
        this.data = data;
    }

    public DeviceAction getAction() {
        return action;
    }

    public Object getData() {
        return data;
    }

    public Message getMessage() {
        return new Message(action.name, data);
    }

    /** The event as the volume dialog reads it. */
    public static class Message {
        public final String action;
        public final Object data;

        Message(String action, Object data) {
            this.action = action;
            this.data = data;
        }
    }
}
