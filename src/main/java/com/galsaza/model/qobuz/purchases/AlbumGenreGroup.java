package com.galsaza.model.qobuz.purchases;

import com.galsaza.model.qobuz.album.AlbumEntry;

/** A purchased album (its genreIds drive the purchases genre filter). */
public class AlbumGenreGroup extends AlbumEntry {
}

