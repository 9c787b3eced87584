package com.galsaza.model.iheart;

/**
 * The iHeartRadio web API's answer to a new account: the profile and session it opened.
 */
public class CreateUserResult {
    public String profileId = "";
    public String sessionId = "";
}
