package com.galsaza.model.qobuz;

import com.galsaza.model.qobuz.album.AlbumInfo;

/** An album tile of the charts and "selected by" lists. */
public class QobuzAlbum extends AlbumInfo {
}

