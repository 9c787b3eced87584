package com.galsaza.model.qobuz.params;

import com.galsaza.model.qobuz.album.AlbumInfo;

/** A track's album or artist as the search pages hand it to the artist and add-to-playlist pages. */
public class QobuzItemParams extends AlbumInfo {
}

