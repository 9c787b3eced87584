package com.galsaza.model.iheartradio.data;

/**
 * An iHeartRadio genre (live, custom or podcast category).
 */
public class RadioCategory {
    public String id = "";
    public String name = "";
}
