/*
 * Holds an album/get answer: the album's description in info and its tracks, both starting empty
 * instead of null.
 */
package com.galsaza.model.qobuz.album;

import com.galsaza.model.qobuz.QobuzItem;

import java.util.ArrayList;
import java.util.List;

/** album/get: the album and its tracks. */
public class AlbumContent extends QobuzItem {
    public AlbumInfo info = new AlbumInfo();
    public List<QobuzItem> tracks = new ArrayList<QobuzItem>();
}

