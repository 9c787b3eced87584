package com.galsaza.model.iheartradio;

/**
 * An entry of the iHeartRadio slide menu.
 */
public class MenuItem {
    public String label = "";
    public boolean selected;
}
