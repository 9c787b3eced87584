package com.galsaza.api.rhapsody.callback;

/** A single-item answer handed back with the key (id) it was asked for. */
public interface KeyedItemCallback<T, K> {
    default void onSuccess(T item, K key) {
    }

    default void onFailure(Throwable error, K key) {
        onError(error);
    }

    default void onError(Throwable error) {
    }
}
