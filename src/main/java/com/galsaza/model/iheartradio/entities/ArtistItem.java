package com.galsaza.model.iheartradio.entities;

/**
 * An artist found by an iHeartRadio search; playing it starts the artist's custom radio.
 */
public class ArtistItem {
    public String id = "";
    public String name = "";
    public String description = "";
}
