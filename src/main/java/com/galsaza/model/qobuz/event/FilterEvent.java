package com.galsaza.model.qobuz.event;

/** An event among the Qobuz pages (genre filter changed, favourites or playlists changed, signed out). */
public class FilterEvent {
    private final QobuzEventType type;
    private LoginStatus status;

    public FilterEvent(QobuzEventType type) {
        this.type = type;
    }

    public FilterEvent(QobuzEventType type, LoginStatus status) {
        this.type = type;
        this.status = status;
    }

    public QobuzEventType getType() {
        return type;
    }

    public QobuzEventType getEventType() {
        return type;
    }

    public LoginStatus getStatus() {
        return status;
    }
}

