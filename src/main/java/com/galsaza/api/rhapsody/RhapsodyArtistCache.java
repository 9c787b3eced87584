package com.galsaza.api.rhapsody;

import com.galsaza.api.rhapsody.callback.DataLoadCallback;
import com.galsaza.model.rhapsody.ArtistInfo;

import java.util.List;

/** The Napster genre entries (with their post links) the posts page offers, loaded once and kept. */
public class RhapsodyArtistCache {

    private static RhapsodyArtistCache instance;

    private List<ArtistInfo> artists;

    public static synchronized RhapsodyArtistCache getInstance() {
        if (instance == null) {
            instance = new RhapsodyArtistCache();
        }
        return instance;
    }

    public synchronized List<ArtistInfo> getArtists() {
        return artists;
    }

    /** Loads the list, keeps it, then hands it to the callback. */
    public void loadArtists(final DataLoadCallback<ArtistInfo> callback) {
        RhapsodyApi.getGenres(new DataLoadCallback<ArtistInfo>() {
            @Override
            public void onSuccess(List<ArtistInfo> items) {
                synchronized (RhapsodyArtistCache.this) {
                    artists = items;
                }
                callback.onSuccess(items);
            }

            @Override
            public void onFailure(Throwable error) {
                callback.onFailure(error);
            }
        });
    }
}
