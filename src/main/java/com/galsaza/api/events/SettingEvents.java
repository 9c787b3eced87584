package com.galsaza.api.events;

/**
 * Events about app settings sent to the observing screens.
 */
public class SettingEvents {

    /** The player settings changed: screens refresh what they show. */
    public static class PlayerEvent {
        public final String key;

        public PlayerEvent(String key) {
            this.key = key;
        }
    }
}
