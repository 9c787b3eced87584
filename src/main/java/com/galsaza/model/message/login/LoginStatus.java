package com.galsaza.model.message.login;

/** Whether the speaker's account of a service is signed in. */
public class LoginStatus {
    public final boolean loggedIn;

    public LoginStatus(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }
}
