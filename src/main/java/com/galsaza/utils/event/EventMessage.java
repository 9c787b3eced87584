package com.galsaza.utils.event;

/**
 * One message on the app's {@link EventBus}: a type and the data that goes with it.
 */
public class EventMessage {

    public enum EventType {
        EVENT_UPDATE_ALARM_ITEM,
        EVENT_UPDATE_ALARM_LIST,
        EVENT_UPDATE_DEVICE_ALARM,
        EVENT_UPDATE_LIGHT_ITEM,
        EVENT_UPDATE_SOUNDSPA
    }

    private final EventType type;
    private final Object data;

    public EventMessage(EventType type, Object data) {
        this.type = type;
        this.data = data;
    }

    public EventType getType() {
        return type;
    }

    public Object getData() {
        return data;
    }
}
