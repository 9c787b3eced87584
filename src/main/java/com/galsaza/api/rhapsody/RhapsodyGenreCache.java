package com.galsaza.api.rhapsody;

import com.galsaza.model.rhapsody.ArtistInfo;

import java.util.List;

/** The Napster genres the home page loaded, kept for the pages opened from it until sign-out clears them. */
public class RhapsodyGenreCache {

    private static RhapsodyGenreCache instance;

    private List<ArtistInfo> genres;

    public static synchronized RhapsodyGenreCache getInstance() {
        if (instance == null) {
            instance = new RhapsodyGenreCache();
        }
        return instance;
    }

    public synchronized List<ArtistInfo> getGenres() {
        return genres;
    }

    public synchronized void setGenres(List<ArtistInfo> genres) {
        this.genres = genres;
    }

    public synchronized void clear() {
        genres = null;
    }
}
