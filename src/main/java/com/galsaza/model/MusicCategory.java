package com.galsaza.model;

/**
 * A row of the playlist picker: the list's name, its icon and its song count.
 */
public class MusicCategory {
    public String name;
    public int iconRes;
    public int songCount;

    public MusicCategory(String name, int iconRes) {
        this.name = name;
        this.iconRes = iconRes;
    }

    public void setCount(int songCount) {
        this.songCount = songCount;
    }
}
