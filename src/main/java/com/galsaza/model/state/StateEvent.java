package com.galsaza.model.state;

/**
 * Play-all state told to the device list: enabled while the speakers play.
 */
public class StateEvent {
    private final boolean enabled;

    public StateEvent(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
