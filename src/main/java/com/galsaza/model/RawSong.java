package com.galsaza.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One song of a TTPod singer as the catalogue sends it, before it becomes an AlbumInfo: its ids,
 * names, popularity (index) and the streams it can be played from, best last.
 */
public class RawSong {

    /** One stream of a song. */
    public static class Url {
        public String url = "";
        public long duration = 0;
        public int count = 0;
    }

    public long songId = 0;
    public String songName = "";
    public String singerName = "";
    public long singerId = 0;
    public String albumName = "";
    public long albumId = 0;
    public int index = 0;
    public List<Url> urlList = new ArrayList<Url>();
}
