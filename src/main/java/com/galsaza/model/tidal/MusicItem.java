package com.galsaza.model.tidal;

import com.galsaza.model.AlbumInfo;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * One TIDAL track, album, artist or playlist as the service lists it. The item's own id is
 * id; albumId is the album it belongs to
 * (an album's own id once a page has copied it there); detailId the id a detail page loads.
 */
public class MusicItem implements Serializable {

    public long id = 0;
    public long albumId = 0;
    public long detailId = 0;
    public long artistId = 0;
    public String singerId = "";
    public String title = "";
    public String artist = "";
    public String album = "";
    public String coverUrl = "";
    public String sessionKey = "";
    public String type = "";
    public int track = 0;
    public long duration = 0;

    public void setId(long id) {
        this.id = id;
    }

    public void setCover(String url) {
        this.coverUrl = url;
    }

    /** Reads an item of the given list type (tracks, albums, artists, playlists) from the service's JSON. */
    public static MusicItem fromJson(JSONObject json, String listType, String imageSize) {
        MusicItem item = "playlists".equals(listType) ? new PlaylistItem() : new MusicItem();
        item.type = listType;
        item.setId(json.optLong("id"));
        item.title = json.optString("title", json.optString("name"));
        item.duration = json.optLong("duration");
        JSONObject artist = json.optJSONObject("artist");
        if (artist != null) {
            item.artist = artist.optString("name");
            item.artistId = artist.optLong("id");
            item.singerId = "" + item.artistId;
        }
        if ("artists".equals(listType)) {
            item.artist = item.title;
            item.artistId = item.id;
            item.singerId = "" + item.id;
        }
        JSONObject album = json.optJSONObject("album");
        String cover = json.optString("cover", json.optString("picture", json.optString("image", "")));
        if (album != null) {
            item.album = album.optString("title");
            item.albumId = album.optLong("id");
            if (cover.length() == 0) {
                cover = album.optString("cover");
            }
        } else if ("albums".equals(listType)) {
            item.album = item.title;
            item.albumId = item.id;
        }
        item.track = json.optInt("numberOfTracks", json.optInt("track"));
        if (cover.length() > 0) {
            item.setCover(com.galsaza.api.tidal.TidalApi.imageUrl(cover, imageSize));
        }
        if (item instanceof PlaylistItem) {
            PlaylistItem playlist = (PlaylistItem) item;
            playlist.setUuid(json.optString("uuid"));
            playlist.setPlaylistType(json.optString("type"));
        }
        return item;
    }

    public static MusicItem copyOf(MusicItem item) {
        MusicItem copy = item instanceof PlaylistItem ? new PlaylistItem() : new MusicItem();
        copy.copyFrom(item);
        return copy;
    }

    protected void copyFrom(MusicItem item) {
        id = item.id;
        albumId = item.albumId;
        detailId = item.detailId;
        artistId = item.artistId;
        singerId = item.singerId;
        title = item.title;
        artist = item.artist;
        album = item.album;
        coverUrl = item.coverUrl;
        sessionKey = item.sessionKey;
        type = item.type;
        track = item.track;
        duration = item.duration;
    }

    /** The album a track or album item stands for, as an album detail page opens it. */
    public static MusicItem toAlbumItem(MusicItem item) {
        MusicItem album = copyOf(item);
        if (album.albumId == 0) {
            album.albumId = album.id;
        }
        return album;
    }

    /** A track of the speaker's queue; null for no item. */
    public static AlbumInfo toAlbumInfo(MusicItem item) {
        if (item == null) {
            return null;
        }
        AlbumInfo info = new AlbumInfo();
        info.title = item.title;
        info.artist = item.artist;
        info.creator = item.artist;
        info.album = item.album;
        info.albumArtUri = item.coverUrl;
        info.albumArtUrl = item.coverUrl;
        info.songId = item.id;
        info.id = "" + item.id;
        info.trackId = "" + item.id;
        info.albumId = item.albumId;
        info.artistId = item.artistId;
        info.duration = item.duration * 1000;
        info.sourceType = "Tidal";
        info.source = "Tidal";
        return info;
    }

    /** The Tidal item behind a track of the speaker's queue. */
    public static MusicItem fromAlbumInfo(AlbumInfo info) {
        MusicItem item = new MusicItem();
        item.setId(info.songId);
        item.title = info.title;
        item.artist = info.artist;
        item.album = info.album;
        item.albumId = info.albumId;
        item.artistId = info.artistId;
        item.singerId = "" + info.artistId;
        item.setCover(info.albumArtUri);
        item.duration = info.duration / 1000;
        return item;
    }
}
