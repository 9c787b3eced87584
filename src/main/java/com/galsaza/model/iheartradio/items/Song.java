package com.galsaza.model.iheartradio.items;

/**
 * An iHeartRadio podcast (show): its episodes are paged by id.
 */
public class Song {
    public String id = "";
    public String title = "";
    public String description = "";
    public String imageUrl = "";
}
