package com.galsaza.model.qobuz.search;

/** A page of artist search results. */
public class SimilarArtistResult extends ArtistsResult {
}

