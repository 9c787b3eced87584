package com.galsaza.model;

/**
 * A change of a speaker's play queue: which speaker, what changed and the index now playing.
 */
public class PlayQueue {

    public enum PlayQueueChange {
        CurrentIndex, CurretPlayListName, Tracks
    }

    private final String deviceUuid;
    private final String currentIndex;
    private final PlayQueueChange change;

    public PlayQueue(String deviceUuid, String currentIndex, PlayQueueChange change) {
        this.deviceUuid = deviceUuid;
        this.currentIndex = currentIndex;
        this.change = change;
    }

    public String getDeviceUuid() {
        return deviceUuid;
    }

    public String getUdn() {
        return deviceUuid;
    }

    /** 1-based, as the speaker reports it. */
    public String getCurrentIndex() {
        return currentIndex;
    }

    public PlayQueueChange getChange() {
        return change;
    }
}
