package com.galsaza.model.qobuz.search;

import com.galsaza.model.qobuz.QobuzItem;
import com.galsaza.model.qobuz.album.AlbumEntry;

import java.util.ArrayList;
import java.util.List;

/** The albums section of a search answer (or a page of "see all albums"). */
public class AlbumsResult extends QobuzItem {
    public int total = 0;
    public List<AlbumEntry> items = new ArrayList<AlbumEntry>();
}

