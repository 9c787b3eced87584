package com.galsaza.model.qobuz.catalog;

import com.galsaza.model.qobuz.search.SimilarArtistItem;

/** A similar-artist row of an artist's page. */
public class ArtistItem extends SimilarArtistItem {
}

