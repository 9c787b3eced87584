package com.galsaza.model.iheartradio.content;

import java.util.List;

/**
 * A group of stations in a "Perfect For" section.
 */
public class HeartRadioGroup {
    public String title = "";
    public List<HeartRadioEntry> entries;
}
