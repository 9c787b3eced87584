package com.galsaza.model.qobuz.data;

import com.galsaza.model.qobuz.album.AlbumInfo;

/** What the add-to-playlist page is handed with the tracks (a playlist or album the tracks come from). */
public class QobuzDataItem extends AlbumInfo {
}

