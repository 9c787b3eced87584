package com.galsaza.model.qobuz.params;

import com.galsaza.model.DidlItem;
import com.galsaza.model.qobuz.QobuzItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A Qobuz track (album tracks, playlist tracks, favourites, purchases, search) and the song the
 * speaker's queue shows for it. The pages name it TrackParams, QobuzTrack (search, favourites,
 * purchases), TrackItem and FavoriteTrack.
 */
public class TrackParams extends QobuzItem {
    public String trackId = "";
    public String artistId = "";
    public String artistName = "";
    public String albumId = "";
    public String albumTitle = "";
    public String genreId = "";
    public List<Integer> genreIds = new ArrayList<Integer>();
    public long duration = 0;
    public int trackNumber = 0;
    public boolean hiRes = false;

    /** The song for the queue and the song-options sheet. */
    public com.galsaza.model.AlbumInfo toAlbumInfo(QobuzItem item) {
        if (!(item instanceof TrackParams)) {
            return null;
        }
        DidlItem song = new DidlItem();
        ((TrackParams) item).fill(song);
        return song;
    }

    public com.galsaza.model.AlbumInfo convert(QobuzItem item) {
        return toAlbumInfo(item);
    }

    public DidlItem toDidlItem(QobuzItem item) {
        return (DidlItem) toAlbumInfo(item);
    }

    /** The album the track comes from, to open its page. */
    public com.galsaza.model.qobuz.album.AlbumInfo toAlbum(TrackParams track) {
        com.galsaza.model.qobuz.album.AlbumInfo album = new com.galsaza.model.qobuz.album.AlbumInfo();
        album.id = track.albumId;
        album.albumId = track.albumId;
        album.title = track.albumTitle;
        album.imageUrl = track.imageUrl;
        album.artistId = track.artistId;
        album.artistName = track.artistName;
        album.genreId = track.genreId;
        return album;
    }

    private void fill(com.galsaza.model.AlbumInfo song) {
        song.id = id;
        song.trackId = trackId;
        song.title = title;
        song.album = albumTitle;
        song.artist = artistName;
        song.creator = artistName;
        song.albumArtURI = imageUrl;
        song.albumArtUri = imageUrl;
        song.imageUrl = imageUrl;
        song.duration = duration * 1000;
        song.trackNumber = String.valueOf(trackNumber);
        song.sourceType = "Qobuz";
        song.source = "Qobuz";
        song.albumId = parseLong(albumId);
        song.artistId = parseLong(artistId);
    }

    private static long parseLong(String text) {
        try {
            return Long.parseLong(text);
        } catch (Exception e) {
            return 0;
        }
    }
}

