package com.galsaza.model.qobuz.album;

/** An album row of a list (favourites, purchases, search). */
public class AlbumEntry extends AlbumInfo {
}

