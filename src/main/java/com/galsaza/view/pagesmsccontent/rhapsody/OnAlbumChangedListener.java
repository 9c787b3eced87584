package com.galsaza.view.pagesmsccontent.rhapsody;

import com.galsaza.model.rhapsody.AlbumItem;

/** Told by a library album's page when the album left the user's collection, so the library list can refresh. */
public interface OnAlbumChangedListener {
    void onAlbumChanged(AlbumItem album);
}
