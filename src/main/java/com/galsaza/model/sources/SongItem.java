package com.galsaza.model.sources;

/**
 * A music source as the source lists show it: its title, icon and source id, and whether it is
 * switched on.
 */
public class SongItem {
    public String title;
    public int icon;
    public int code;
    public boolean enabled;
    public boolean selectable;
    public boolean visible;
}
