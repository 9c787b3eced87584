package com.galsaza.model.server;

/**
 * A speaker's Alexa sign-in state ("login" when signed in), or the tokens of a finished sign-in.
 */
public class AlexaLoginResult {
    public String status = "";
    public String message = "";
    public String authCode = "";
    public String tokenKey = "";
    public String accessToken = "";
    public String refreshToken = "";
    public String tokenType = "";
    public String expiresIn = "";

    /** Sets the sign-in state. */
    public void setStatus(String status) {
        this.status = status;
    }
}
