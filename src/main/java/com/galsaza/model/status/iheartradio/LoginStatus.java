package com.galsaza.model.status.iheartradio;

/** Whether the speaker still holds an iHeartRadio sign-in. */
public class LoginStatus {

    public boolean loggedIn;

    public LoginStatus(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }
}
