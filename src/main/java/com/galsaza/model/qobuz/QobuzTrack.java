package com.galsaza.model.qobuz;

/**
 * A Qobuz playlist (the user's, the featured ones, search results). The pages name it QobuzTrack,
 * PlaylistItem and QobuzPlaylist.
 */
public class QobuzTrack extends QobuzItem {
    public String playlistId = "";
    public String playlistKey = "";
    public String ownerId = "";
    public String ownerName = "";
    public String description = "";
    public String[] images = new String[0];
    public String tracksCount = "0";
    public String duration = "0";
    public boolean isPublic = false;
    public boolean isCollaborative = false;

    public QobuzTrack toPlaylist(QobuzTrack item) {
        return item;
    }
}

