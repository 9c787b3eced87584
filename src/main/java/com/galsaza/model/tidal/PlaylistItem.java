package com.galsaza.model.tidal;

/** A TIDAL playlist: uuid and its type, "USER" for the user's own. */
public class PlaylistItem extends MusicItem {

    public String uuid = "";
    public String playlistType = "";

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setPlaylistType(String type) {
        this.playlistType = type;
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
