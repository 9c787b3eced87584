package com.galsaza.model.qobuz.album;

import com.galsaza.model.qobuz.QobuzItem;

import java.util.ArrayList;
import java.util.List;

/** album/get: the album and its tracks. */
public class AlbumContent extends QobuzItem {
    public BookletInfo info = new BookletInfo();
    public List<QobuzItem> tracks = new ArrayList<QobuzItem>();
}

