package com.galsaza.model.tidal;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A TIDAL category (featured / rising / discovery group, genre, mood), an artist or a row of the
 * TIDAL home. The name is also title and label; the path (the id the service lists it under) is
 * also id, key and genreType: setName / setPath fill them together.
 */
public class TidalCategory implements Serializable {

    public String name = "";
    public String title = "";
    public String label = "";
    public String path = "";
    public String id = "";
    public String key = "";
    public String genreType = "";
    public boolean hasPlaylists = false;
    public boolean isPlaylist = false;
    public boolean hasAlbums = false;
    public boolean isAlbum = false;
    public boolean hasTracks = false;
    public boolean supportsTracks = false;
    public String imageUrl = "";
    public String detail = "";
    public int iconRes = 0;
    public boolean userItem = false;

    public void setName(String name) {
        this.name = name;
        this.title = name;
        this.label = name;
    }

    public void setPath(String path) {
        this.path = path;
        this.id = path;
        this.key = path;
        this.genreType = path;
    }

    /** A category of the service ({name, path, hasPlaylists, hasAlbums, hasTracks, image}) or an artist ({id, name, picture}). */
    public static TidalCategory fromJson(JSONObject json, String imageSize) {
        TidalCategory category = new TidalCategory();
        category.setName(json.optString("name"));
        category.setPath(json.has("path") ? json.optString("path") : json.optString("id"));
        category.hasPlaylists = json.optBoolean("hasPlaylists");
        category.isPlaylist = category.hasPlaylists;
        category.hasAlbums = json.optBoolean("hasAlbums");
        category.isAlbum = category.hasAlbums;
        category.hasTracks = json.optBoolean("hasTracks");
        category.supportsTracks = category.hasTracks;
        String image = json.optString("image", json.optString("picture", ""));
        if (image.length() > 0) {
            category.imageUrl = com.galsaza.api.tidal.TidalApi.imageUrl(image, imageSize);
        }
        return category;
    }

    public static TidalCategory copyOf(TidalCategory other) {
        TidalCategory copy = new TidalCategory();
        copy.name = other.name;
        copy.title = other.title;
        copy.label = other.label;
        copy.path = other.path;
        copy.id = other.id;
        copy.key = other.key;
        copy.genreType = other.genreType;
        copy.hasPlaylists = other.hasPlaylists;
        copy.isPlaylist = other.isPlaylist;
        copy.hasAlbums = other.hasAlbums;
        copy.isAlbum = other.isAlbum;
        copy.hasTracks = other.hasTracks;
        copy.supportsTracks = other.supportsTracks;
        copy.imageUrl = other.imageUrl;
        copy.detail = other.detail;
        copy.iconRes = other.iconRes;
        copy.userItem = other.userItem;
        return copy;
    }

    public static TidalCategory copy(TidalCategory other) {
        return copyOf(other);
    }
}
