package com.galsaza.model.music.cache;

import java.util.Observable;

/**
 * Tells the pages that observe it when cached music changed.
 */
public class MusicCacheManager extends Observable {
    private static final MusicCacheManager instance = new MusicCacheManager();

    public static MusicCacheManager getInstance() {
        return instance;
    }

    /** Hands the event to every observing page. */
    public void postEvent(Object event) {
        setChanged();
        notifyObservers(event);
    }

    public void notifyEvent(Object event) {
        postEvent(event);
    }

}
