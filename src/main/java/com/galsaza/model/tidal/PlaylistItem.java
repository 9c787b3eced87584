package com.galsaza.model.tidal;

/** A TIDAL playlist: uuid (also playlistId) and its type, "USER" for the user's own (also accountType). */
public class PlaylistItem extends MusicItem {

    public String uuid = "";
    public String playlistId = "";
    public String playlistType = "";
    public String accountType = "";

    public void setUuid(String uuid) {
        this.uuid = uuid;
        this.playlistId = uuid;
    }

    public void setPlaylistType(String type) {
        this.playlistType = type;
        this.accountType = type;
    }

    @Override
    protected void copyFrom(MusicItem item) {
        super.copyFrom(item);
        if (item instanceof PlaylistItem) {
            setUuid(((PlaylistItem) item).uuid);
            setPlaylistType(((PlaylistItem) item).playlistType);
        }
    }
}
