/*
 * Groups a catalog/search answer into one section per kind. Every section starts as an empty
 * result, so a kind that is never filled reads as a zero total and an empty list rather than null.
 * The has flags are plain fields and are not worked out from the sections here.
 */
package com.galsaza.model.qobuz.search;

import com.galsaza.model.qobuz.QobuzItem;

/** catalog/search: one section per kind. */
public class SearchResult extends QobuzItem {
    public boolean hasResults;
    public boolean hasAlbums;
    public boolean hasTracks;
    public boolean hasArtists;
    public boolean hasPlaylists;
    public boolean hasOther;
    public AlbumsResult albums = new AlbumsResult();
    public TracksResult tracks = new TracksResult();
    public ArtistsResult artists = new ArtistsResult();
    public PlaylistsResult playlists = new PlaylistsResult();
    public ExtraResult other = new ExtraResult();
}

