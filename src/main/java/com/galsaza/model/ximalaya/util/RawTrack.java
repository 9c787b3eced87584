package com.galsaza.model.ximalaya.util;

/**
 * A track as the catalogue lists it (an album's tracks, track search).
 */
public class RawTrack extends XimalayaBase {
    public String nickname = "";
    public String albumId = "";
    public String albumTitle = "";
    public String playUrl = "";
    public String createdAt = "";
    /** Seconds. */
    public int duration = 0;
    public int playCount = 0;
    public int favoriteCount = 0;
}
