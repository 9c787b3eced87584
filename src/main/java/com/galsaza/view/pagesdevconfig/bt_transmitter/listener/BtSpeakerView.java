package com.galsaza.view.pagesdevconfig.bt_transmitter.listener;

/**
 * The available-speakers page as its presenter drives it.
 */
public interface BtSpeakerView {
    void showLoading();

    void hideLoading();

    void showSearching();

    void hideSearching();

    void onDataLoaded(Object data);

    void showConnecting();

    void showPairing();

    void hideProgress();

    void showErrorLayout();

    void goToPairing();
}
