package com.galsaza.model.iheartradio.entities;

/**
 * A song found by an iHeartRadio search; playing it starts a custom radio from the track.
 */
public class TrackItem {
    public String trackId = "";
    public String title = "";
    public String artistId = "";
    public String description = "";
}
