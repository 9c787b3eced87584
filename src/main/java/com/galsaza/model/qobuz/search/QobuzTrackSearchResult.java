package com.galsaza.model.qobuz.search;

/** A page of track search results. */
public class QobuzTrackSearchResult extends TracksResult {
}

