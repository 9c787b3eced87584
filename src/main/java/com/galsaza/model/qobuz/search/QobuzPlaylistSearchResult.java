package com.galsaza.model.qobuz.search;

import com.galsaza.model.qobuz.QobuzItem;

import java.util.ArrayList;
import java.util.List;

/** A page of playlist search results ("see all playlists"). */
public class QobuzPlaylistSearchResult extends QobuzItem {
    public int total = 0;
    public List<QobuzPlaylist> items = new ArrayList<QobuzPlaylist>();
}

