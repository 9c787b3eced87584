/*
 * Runnable that holds a search fragment and calls its refreshAfterHide when run; instances come
 * only from create.
 */
package com.galsaza.view.pagesmsccontent.mymusic.search;

final class RefreshRunnable implements Runnable {
    private final LocalMusicSearchFragment fragment;

    private RefreshRunnable(LocalMusicSearchFragment fragment) {
        this.fragment = fragment;
    }

    public static Runnable create(LocalMusicSearchFragment fragment) {
        return new RefreshRunnable(fragment);
    }

    @Override
    public void run() {
        fragment.refreshAfterHide();
    }
}
