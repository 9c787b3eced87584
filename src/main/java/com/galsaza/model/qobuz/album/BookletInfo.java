package com.galsaza.model.qobuz.album;

/** The album page's full album (album/get): the album and the address of its digital booklet. */
public class BookletInfo extends AlbumInfo {
    public String url = "";
}

