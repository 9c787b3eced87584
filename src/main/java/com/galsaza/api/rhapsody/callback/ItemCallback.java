package com.galsaza.api.rhapsody.callback;

/** A single-item answer of the Napster (Rhapsody) API. */
public interface ItemCallback<T> {
    default void onSuccess(T item) {
    }

    default void onFailure(Throwable error) {
        onError(error);
    }

    default void onError(Throwable error) {
    }
}
