package com.galsaza.model;

/** A song row of the song-options sheet's header (the artist page shows the artist as one). */
public class TrackInfo extends AlbumInfo {
}
