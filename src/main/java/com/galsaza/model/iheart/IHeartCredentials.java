package com.galsaza.model.iheart;

/**
 * A speaker's iHeartRadio session together with the email and password it was opened with.
 */
public class IHeartCredentials extends IHeartAccount {
    public String email = "";
    public String password = "";
}
