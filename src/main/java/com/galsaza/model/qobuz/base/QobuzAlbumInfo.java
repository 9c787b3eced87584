package com.galsaza.model.qobuz.base;

import com.galsaza.model.qobuz.album.AlbumInfo;

/** An album built by a page from a track or an artist, to open the artist or add to a playlist. */
public class QobuzAlbumInfo extends AlbumInfo {
}

