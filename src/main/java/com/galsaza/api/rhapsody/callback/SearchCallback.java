package com.galsaza.api.rhapsody.callback;

import java.util.List;

/** Search results of one type (track, album, artist, playlist) for the query asked. */
public interface SearchCallback {
    default void onResults(List items, String type, String query) {
    }

    default void onFailure(Throwable error, String query) {
    }
}
