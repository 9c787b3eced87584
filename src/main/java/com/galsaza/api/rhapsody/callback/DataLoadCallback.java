package com.galsaza.api.rhapsody.callback;

import java.util.List;

/** A list answer of the Napster (Rhapsody) API: pages override onSuccess/onLoaded and onFailure/onError. */
public interface DataLoadCallback<T> {
    default void onSuccess(List<T> items) {
        onLoaded(items);
    }

    default void onLoaded(List<T> items) {
        onResults(items);
    }

    default void onResults(List<T> items) {
    }

    default void onFailure(Throwable error) {
        onError(error);
    }

    default void onError(Throwable error) {
    }
}
