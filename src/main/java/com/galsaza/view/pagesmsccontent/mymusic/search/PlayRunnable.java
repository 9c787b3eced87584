/*
 * Runnable that holds a search fragment and a MusicListAdapter and, when run, passes the adapter
 * to the fragment's refreshAlbumsCovers. The private constructor means instances come only from
 * create.
 */
package com.galsaza.view.pagesmsccontent.mymusic.search;

import com.galsaza.adapter.localmusic.MusicListAdapter;

final class PlayRunnable implements Runnable {
    private final LocalMusicSearchFragment fragment;
    private final MusicListAdapter adapter;

    private PlayRunnable(LocalMusicSearchFragment fragment, MusicListAdapter adapter) {
        this.fragment = fragment;
        this.adapter = adapter;
    }

    public static Runnable create(LocalMusicSearchFragment fragment, MusicListAdapter adapter) {
        return new PlayRunnable(fragment, adapter);
    }

    @Override
    public void run() {
        fragment.refreshAlbumsCovers(adapter);
    }
}
