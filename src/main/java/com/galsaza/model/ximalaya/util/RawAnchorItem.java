package com.galsaza.model.ximalaya.util;

/**
 * An album as the catalogue lists it (an anchor's albums, album search).
 */
public class RawAnchorItem extends XimalayaBase {
    /** Number of tracks, as the catalogue writes it. */
    public String count = "0";
    public int trackCount = 0;
    public String intro = "";
    public String latestTrackTitle = "";
}
