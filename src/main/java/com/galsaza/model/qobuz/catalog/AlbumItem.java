package com.galsaza.model.qobuz.catalog;

import com.galsaza.model.qobuz.album.AlbumInfo;

/** An album row of an artist's page and discography. */
public class AlbumItem extends AlbumInfo {
}

