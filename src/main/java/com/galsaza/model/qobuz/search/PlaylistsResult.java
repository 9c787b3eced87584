package com.galsaza.model.qobuz.search;

import com.galsaza.model.qobuz.QobuzItem;

import java.util.ArrayList;
import java.util.List;

/** The playlists section of a search answer. */
public class PlaylistsResult extends QobuzItem {
    public int total = 0;
    public List<PlaylistItem> items = new ArrayList<PlaylistItem>();
}

