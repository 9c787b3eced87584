package com.galsaza.model.qobuz.event;

import com.galsaza.model.music.cache.MusicCacheManager;

/**
 * Hands a FilterEvent to every page that observes the music cache store (all preset pages do,
 * so their update(Observable, Object) receives it).
 */
public class EventBus {
    private static final EventBus instance = new EventBus();

    public static EventBus getInstance() {
        return instance;
    }

    public void post(Object event) {
        MusicCacheManager.getInstance().postEvent(event);
    }
}

