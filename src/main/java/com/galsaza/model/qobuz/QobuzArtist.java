package com.galsaza.model.qobuz;

import com.galsaza.model.qobuz.search.SimilarArtistItem;

/** An artist tile of the "selected by the media" list. */
public class QobuzArtist extends SimilarArtistItem {
}

