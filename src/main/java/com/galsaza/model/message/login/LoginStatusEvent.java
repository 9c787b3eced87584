package com.galsaza.model.message.login;

/** Sent to the observing pages when a service's sign-in on the speaker changed (a sign-out the speaker reports). */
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
