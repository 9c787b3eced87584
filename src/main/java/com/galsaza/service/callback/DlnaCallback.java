package com.galsaza.service.callback;

import java.util.Map;

/**
 * The answer to one command sent to a speaker. The channel calls onSuccess with the answer's
 * fields, or onFailure when the speaker cannot be reached or its answer cannot be read. Callers
 * override the pair they use: onSuccess/onFailure or onResult/onError.
 */
public interface DlnaCallback {

    default void onSuccess(Map result) {
        onResult(result);
    }

    default void onResult(Map result) {
    }

    default void onFailure(Throwable error) {
        onError(error);
    }

    default void onError(Throwable error) {
    }
}
