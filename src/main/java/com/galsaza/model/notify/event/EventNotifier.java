package com.galsaza.model.notify.event;

import java.util.Observable;

/**
 * Passes app events on to the pages that observe it.
 */
public class EventNotifier extends Observable {
    private static final EventNotifier instance = new EventNotifier();

    public static EventNotifier getInstance() {
        return instance;
    }

}
