package com.galsaza.model.qingting.search;

/**
 * One search hit: a station (QingtingRadioResult), an album (QingtingAlbumResult) or a programme
 * (QingtingProgramResult).
 */
public class AlbumItem {
    public int id = 0;
    public String title = "";
    public String description = "";
    public String coverUrl = "";
    public String albumArtUri = "";
}
