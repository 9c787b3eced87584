package com.galsaza.model.qobuz.search;

/** A page of album search results. */
public class AlbumEntryResult extends AlbumsResult {
}

