package com.galsaza.model.event;

/**
 * An event posted to the observers of the content pages: its type and an optional payload.
 */
public class FragmentEvent {

    private final FragmentEventType type;
    private final Object data;

    public FragmentEvent(FragmentEventType type) {
        this(type, null);
    }

    public FragmentEvent(FragmentEventType type, Object data) {
        this.type = type;
        this.data = data;
    }

    public FragmentEventType getType() {
        return type;
    }

    public FragmentEventType getEventType() {
        return type;
    }

    public Object getData() {
        return data;
    }

    public Object getPayload() {
        return data;
    }
}
