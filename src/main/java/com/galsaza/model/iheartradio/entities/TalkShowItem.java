package com.galsaza.model.iheartradio.entities;

/**
 * A podcast (talk show) found by an iHeartRadio search.
 */
public class TalkShowItem {
    public String id = "";
    public String title = "";
    public String description = "";
}
