package com.galsaza.view.pagesdevconfig.bt_transmitter.api;

/**
 * Receives the replies of BtApi.
 */
public interface BtPresenter {
    void onSuccess(Object obj);

    void onError(Object obj, Exception ex);
}
