package com.galsaza.model.state;

import java.util.Observable;

/**
 * The play-all state of the speakers (StateEvent), for the device list that observes it.
 */
public class StateNotifier extends Observable {
    private static final StateNotifier instance = new StateNotifier();

    public static StateNotifier getInstance() {
        return instance;
    }

}
