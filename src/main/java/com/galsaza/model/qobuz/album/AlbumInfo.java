package com.galsaza.model.qobuz.album;

import com.galsaza.model.qobuz.QobuzItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A Qobuz album as the catalogue describes it (album/get, album lists, favourites, purchases);
 * the pages also hand it around for an artist (artistId, artistName) or a playlist to add to.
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
    public List<Integer> genreIds = new ArrayList<Integer>();

    /** The album as its page takes it. */
    public AlbumInfo toAlbumInfo(AlbumInfo album) {
        return album;
    }
}

