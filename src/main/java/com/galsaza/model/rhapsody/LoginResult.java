package com.galsaza.model.rhapsody;

/** The speaker's answer to a login or logout: a status and a message when it refused. */
public class LoginResult {
    public String status = "";
    public String message = "";
}
