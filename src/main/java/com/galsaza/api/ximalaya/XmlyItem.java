package com.galsaza.api.ximalaya;

/**
 * An album or a track of the Ximalaya catalogue as AlbumApi lists them; a track carries its
 * playUrl, an album its track count.
 */
public class XmlyItem {
    public int id = 0;
    public String title = "";
    public String coverUrl = "";
    public String coverUrlLarge = "";
    public String playUrl = null;
    public String nickname = "";
    public String artist = "";
    public String intro = "";
    public int count = 0;
    public int playCount = 0;
    public int favoriteCount = 0;
}
