package com.galsaza.model.qingting;

/**
 * The access token the Qingting API hands out; every token call carries it.
 */
public class SessionInfo {
    public String token = "";
    public long expiresIn = 0;
}
