package com.galsaza.model.iheartradio.entities;

/**
 * A live station found by an iHeartRadio search.
 */
public class LiveStation {
    public String id = "";
    public String name = "";
    public String description = "";
}
