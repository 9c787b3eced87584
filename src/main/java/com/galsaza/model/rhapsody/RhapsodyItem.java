/*
 * Wraps Napster catalog models as the app's AlbumInfo so the player and the option menus can
 * handle them. Four factories cover a track, an album, a playlist and an artist station. Each one
 * sets sourceType to "Rhapsody", copies the display text into title, artist and album, and keeps
 * the source model in trackItem, albumItem or artistItem.
 */
package com.galsaza.model.rhapsody;

import com.galsaza.model.AlbumInfo;

/** A Napster track (or album) as the player and the option menus hold it, with the catalog items it came from. */
public class RhapsodyItem extends AlbumInfo {
    public CatalogItem trackItem;
    public ArtistItem2 artistItem;
    public AlbumItem albumItem;
    /**
     * Stays "0" except when fromArtistItem sets it to the station's id.
     */
    public String stationId = "0";

    public static RhapsodyItem fromCatalogItem(CatalogItem track) {
        RhapsodyItem item = new RhapsodyItem();
        item.trackItem = track;
        item.title = track.name;
        // Multiplies by a long literal, so 215 becomes 215000 without int overflow for large
        // durations.
        item.duration = track.duration * 1000L;
        item.sourceType = "Rhapsody";
        if (track.artist != null) {
            item.artist = track.artist.name;
            // The artist is kept as an ArtistItem2 through of, carrying only its id and name.
            item.artistItem = ArtistItem2.of(track.artist);
        }
        if (track.album != null) {
            item.album = track.album.name;
            item.albumItem = track.album;
        }
        return item;
    }

    public static RhapsodyItem fromAlbum(AlbumItem album) {
        RhapsodyItem item = new RhapsodyItem();
        item.albumItem = album;
        item.title = album.title;
        item.album = album.title;
        item.sourceType = "Rhapsody";
        // count is the number of parsed tracks, 0 when the list is null; AlbumItem.fromJson always
        // sets a list.
        item.count = album.tracks == null ? 0 : album.tracks.size();
        if (album.artist != null) {
            item.artist = album.artist.name;
            item.artistItem = ArtistItem2.of(album.artist);
        }
        return item;
    }

    /**
     * Keeps only the playlist's name, in both title and album; its id is not copied.
     */
    public static RhapsodyItem fromPlaylist(Playlist playlist) {
        RhapsodyItem item = new RhapsodyItem();
        item.title = playlist.name;
        item.album = playlist.name;
        item.sourceType = "Rhapsody";
        return item;
    }

    /** A station (an artist's): its name, and the artist as the station the menu adds or removes. */
    public static RhapsodyItem fromArtistItem(ArtistItem2 station) {
        RhapsodyItem item = new RhapsodyItem();
        item.artistItem = station;
        item.title = station.name;
        item.artist = station.name;
        item.stationId = station.id;
        item.sourceType = "Rhapsody";
        return item;
    }
}
