package com.galsaza.model.rhapsody;

/**
 * The Napster account of a speaker as the speaker reports it ({@link #msg} / {@link #state}: "Auto_Define" when a
 * user is signed in, "not login", "action timeout"), with the user's name, the access token ({@link #data}) and
 * whether the subscription is restricted; {@link #username}/{@link #password} are the credentials last entered.
 */
public class AccountStatus {
    public String msg = "";
    public String state = "";
    public String name = "";
    public String userName = "";
    public String data = "";
    public boolean loggedIn;
    public boolean restricted;
    public String username = "";
    public String password = "";

    @Override
    public String toString() {
        return "AccountStatus{msg=" + msg + ", state=" + state + ", userName=" + userName + ", loggedIn=" + loggedIn
                + ", restricted=" + restricted + "}";
    }
}
