package com.galsaza.model.qobuz.search;

/** A playlist row of the search "see all playlists" page. */
public class QobuzPlaylist extends PlaylistItem {
}
