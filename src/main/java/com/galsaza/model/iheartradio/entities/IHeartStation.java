package com.galsaza.model.iheartradio.entities;

/**
 * A station of an iHeartRadio list (For You, live radio by genre): contentType / type is
 * LIVE, ARTIST or LINK; link is the page a LINK station opens.
 */
public class IHeartStation {
    public String id = "";
    public String name = "";
    public String type = "";
    public String stationType = "";
    public String contentType = "";
    public String link = "";
    public String subtitle = "";
}
