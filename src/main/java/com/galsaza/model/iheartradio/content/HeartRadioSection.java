package com.galsaza.model.iheartradio.content;

import java.util.List;

/**
 * A "Perfect For" section (an activity or mood) and its groups of stations.
 */
public class HeartRadioSection {
    public String id = "";
    public String title = "";
    public List<HeartRadioGroup> groups;
}
