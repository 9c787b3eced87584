package com.galsaza.model.qobuz.search;

import com.galsaza.model.qobuz.QobuzItem;
import com.galsaza.model.qobuz.QobuzTrack;

import java.util.ArrayList;
import java.util.List;

/** The playlists section of a search answer, or a page of playlist search results. */
public class PlaylistsResult extends QobuzItem {
    public int total = 0;
    public List<QobuzTrack> items = new ArrayList<QobuzTrack>();
}

