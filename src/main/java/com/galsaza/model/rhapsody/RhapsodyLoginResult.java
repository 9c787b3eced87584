package com.galsaza.model.rhapsody;

/** The login answer of the Napster service of the speaker. */
public class RhapsodyLoginResult extends LoginResult {

    @Override
    public String toString() {
        return "RhapsodyLoginResult{status=" + status + ", message=" + message + "}";
    }
}
