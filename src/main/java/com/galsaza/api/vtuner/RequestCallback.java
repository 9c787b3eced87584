package com.galsaza.api.vtuner;

/**
 * Outcome of a vTuner request that answers nothing but success.
 */
public interface RequestCallback {
    void onSuccess();

    void onFailure(Throwable t);
}
