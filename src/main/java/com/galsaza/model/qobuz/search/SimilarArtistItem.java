package com.galsaza.model.qobuz.search;

import com.galsaza.model.qobuz.QobuzItem;
import com.galsaza.model.qobuz.album.AlbumInfo;

/**
 * An artist row (similar artists, featured artists, favourite artists, search). The pages name it
 * SimilarArtistItem, ArtistItem and QobuzArtist.
 */
public class SimilarArtistItem extends QobuzItem {
    public String artistId = "";
    public String artistKey = "";
    public int albumsCount = 0;

    /** The artist as the artist page takes it (id and title are the artist's). */
    public AlbumInfo toAlbumInfo(SimilarArtistItem item) {
        AlbumInfo info = new AlbumInfo();
        info.id = item.artistId;
        info.artistId = item.artistId;
        info.title = item.name;
        info.artistName = item.name;
        info.imageUrl = item.imageUrl;
        return info;
    }
}

