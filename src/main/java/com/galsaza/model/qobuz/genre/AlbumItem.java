package com.galsaza.model.qobuz.genre;

import com.galsaza.model.qobuz.QobuzItem;

/** A genre of the genre filter: id is the catalogue's genre id (decimal), selected whether it filters. */
public class AlbumItem extends QobuzItem {
}

