package com.galsaza.model.qobuz.event;

/** The speaker's Qobuz sign-in state, as a login-status FilterEvent carries it. */
public class LoginStatus {
    public boolean loggedIn;

    public LoginStatus(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }
}

