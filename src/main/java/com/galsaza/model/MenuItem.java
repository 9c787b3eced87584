package com.galsaza.model;

import java.io.Serializable;
import java.util.List;

/**
 * A row of a menu: a music source of the source menu (icon, title and the key of its page), or a
 * row of My Music (its MenuItemType, and the format its count is shown with).
 */
public class MenuItem implements Serializable {
    public int type = -1;
    public int icon;
    public String title;
    public String key;
    public String format;
    /** How many entries the row stands for; -1 while unknown. */
    public int count = -1;
    public boolean visible = true;
    /** The songs of a storage row (the speaker's USB disk or card). */
    public List<AlbumInfo> tracks;

    public MenuItem(int icon, String title, String key) {
        this.icon = icon;
        this.title = title;
        this.key = key;
    }

    public MenuItem(int type, String title, int icon, String format) {
        this.type = type;
        this.title = title;
        this.icon = icon;
        this.format = format;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** The row's songs; their number becomes its count. */
    public void setTracks(List<AlbumInfo> tracks) {
        this.tracks = tracks;
        this.count = tracks.size();
    }
}
