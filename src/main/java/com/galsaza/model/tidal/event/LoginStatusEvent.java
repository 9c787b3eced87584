package com.galsaza.model.tidal.event;

/** Sent to the observing TIDAL pages when the sign-in or one of the user's lists changed. */
public class LoginStatusEvent {

    private final EventType type;
    private final String status;

    public LoginStatusEvent(EventType type) {
        this(type, "");
    }

    public LoginStatusEvent(EventType type, String status) {
        this.type = type;
        this.status = status;
    }

    public EventType getType() {
        return type;
    }

    public EventType getEventType() {
        return type;
    }

    public String getStatus() {
        return status;
    }
}
