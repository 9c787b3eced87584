package com.galsaza.model.ximalaya;

import com.galsaza.model.AlbumInfo;

/**
 * A Ximalaya track (or album entry) as the pages list and play it: an AlbumInfo with the counts
 * and dates the catalogue gives.
 */
public class XimalayaTrack extends AlbumInfo {
    public int playCount = 0;
    public int favoriteCount = 0;
    public String createdAt = "";
    public long fileSize = 0;
    public int trackIndex = 0;
    public String playUrl = "";
}
