package com.galsaza.model.iheartradio.items;

/**
 * An episode of an iHeartRadio podcast.
 */
public class Episode {
    public String showId = "";
    public String episodeId = "";
    public String title = "";
    public String showTitle = "";
}
