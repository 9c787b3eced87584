package com.galsaza.model.iheartradio.data;

/**
 * An iHeartRadio genre (live, custom or podcast category).
 */
public class RadioCategory {
    public String id = "";
    public String name = "";
    /** A "Perfect For" activity's groups of stations (none for a genre). */
    public java.util.List<com.galsaza.model.iheartradio.content.HeartRadioGroup> groups;
}
