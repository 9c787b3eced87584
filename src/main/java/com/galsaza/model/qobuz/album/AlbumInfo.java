package com.galsaza.model.qobuz.album;

import com.galsaza.model.qobuz.QobuzItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A Qobuz album as the catalogue describes it (album/get with its booklet, album lists, an
 * artist's albums, favourites, purchases, search); the pages also hand it around for an artist
 * (artistId, artistName) or the list tracks are added from. The pages name it AlbumInfo,
 * AlbumEntry, AlbumItem, BookletInfo, QobuzAlbum, QobuzAlbumItem, QobuzAlbumInfo, QobuzDataItem,
 * QobuzItemParams and AlbumGenreGroup.
 */
public class AlbumInfo extends QobuzItem {
    public String albumId = "";
    public String itemId = "";
    public String artistId = "";
    public String artistName = "";
    public String genreId = "";
    public String genreName = "";
    public String playlistId = "";
    public int trackCount = 0;
    public int mediaCount = 0;
    public long duration = 0;
    public int bitDepth = 0;
    public double sampleRate = 0;
    public boolean hiRes = false;
    public String releaseDate = "";
    public String labelName = "";
    public String description = "";
    /** The digital booklet (album/get). */
    public String url = "";
    public List<Integer> genreIds = new ArrayList<Integer>();

    /** The album as its page takes it. */
    public AlbumInfo toAlbumInfo(AlbumInfo album) {
        return album;
    }
}

