package com.galsaza.model.qobuz;

import com.galsaza.model.qobuz.album.AlbumInfo;

/** An album tile of the streaming charts. */
public class QobuzAlbumItem extends AlbumInfo {
}

