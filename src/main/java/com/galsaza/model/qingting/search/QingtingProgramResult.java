package com.galsaza.model.qingting.search;

/** A programme found by the search, with the album it belongs to. */
public class QingtingProgramResult extends AlbumItem {
    public int albumId = 0;
    public String albumName = "";
}
