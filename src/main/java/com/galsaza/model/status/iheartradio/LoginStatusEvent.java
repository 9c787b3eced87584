package com.galsaza.model.status.iheartradio;

/** Sent to the observing iHeartRadio pages when the sign-in changed. */
public class LoginStatusEvent {

    private final EventType type;
    private final LoginStatus status;

    public LoginStatusEvent(EventType type, LoginStatus status) {
        this.type = type;
        this.status = status;
    }

    public EventType getType() {
        return type;
    }

    public LoginStatus getStatus() {
        return status;
    }
}
