package com.galsaza.model;

/**
 * One of the user's playlists: its name and how many songs it holds.
 */
public class MusicFolder {
    public String name;
    public int songCount;

    public MusicFolder(String name, int songCount) {
        this.name = name;
        this.songCount = songCount;
    }
}
