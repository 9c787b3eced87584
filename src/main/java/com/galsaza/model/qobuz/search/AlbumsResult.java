package com.galsaza.model.qobuz.search;

import com.galsaza.model.qobuz.QobuzItem;
import com.galsaza.model.qobuz.album.AlbumInfo;

import java.util.ArrayList;
import java.util.List;

/** The albums section of a search answer, or a page of album search results. */
public class AlbumsResult extends QobuzItem {
    public int total = 0;
    public List<AlbumInfo> items = new ArrayList<AlbumInfo>();
}

