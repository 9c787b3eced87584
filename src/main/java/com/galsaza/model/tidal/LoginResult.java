package com.galsaza.model.tidal;

/** The speaker's answer to a sign-in or sign-out of a service. */
public class LoginResult {

    public String status = "";
}
