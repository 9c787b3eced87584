package com.galsaza.model.iheart;

/**
 * What the iHeartRadio web API answers when this install registers as a radio client.
 */
public class ClientInfo {
    public String deviceId = "";
    public String sessionId = "";
}
