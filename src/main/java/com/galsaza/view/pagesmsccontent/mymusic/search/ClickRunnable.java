/*
 * Runnable that holds a search fragment and a MusicListAdapter and, when run, passes the adapter
 * to the fragment's refreshArtistsCovers. The private constructor means instances come only from
 * create.
 */
package com.galsaza.view.pagesmsccontent.mymusic.search;

import com.galsaza.adapter.localmusic.MusicListAdapter;

final class ClickRunnable implements Runnable {
    private final LocalMusicSearchFragment fragment;
    private final MusicListAdapter adapter;

    private ClickRunnable(LocalMusicSearchFragment fragment, MusicListAdapter adapter) {
        this.fragment = fragment;
        this.adapter = adapter;
    }

    public static Runnable create(LocalMusicSearchFragment fragment, MusicListAdapter adapter) {
        return new ClickRunnable(fragment, adapter);
    }

    @Override
    public void run() {
        fragment.refreshArtistsCovers(adapter);
    }
}
