package com.galsaza.api.rhapsody.callback;

import java.util.List;

/** Search results of one type (track, album, artist, playlist) for the query asked (as sent, URL-encoded). */
public interface SearchCallback {
    default void onResults(List items, String type, String query) {
        onSearchResult(items, type, query);
    }

    default void onSearchResult(List items, String type, String query) {
    }

    default void onFailure(Throwable error, String query) {
        onSearchError(error, query);
    }

    default void onSearchError(Throwable error, String query) {
    }
}
