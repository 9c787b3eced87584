package com.galsaza.model.qobuz.search;

import com.galsaza.model.qobuz.QobuzTrack;

/** A playlist row of the search page. */
public class PlaylistItem extends QobuzTrack {

    public QobuzTrack toPlaylist(PlaylistItem item) {
        return item;
    }
}

