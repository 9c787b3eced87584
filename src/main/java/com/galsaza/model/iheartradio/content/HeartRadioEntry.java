package com.galsaza.model.iheartradio.content;

/**
 * A station of a "Perfect For" group: type "live" (a live station) or "featured" (a playlist).
 */
public class HeartRadioEntry {
    public String id = "";
    public String name = "";
    public String type = "";
}
