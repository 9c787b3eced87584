package com.galsaza.model.tidal;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A TIDAL category (featured / rising / discovery group, genre, mood), an artist or a row of the
 * TIDAL home: its name, and its path (the id the service lists it under).
 */
public class TidalCategory implements Serializable {

    public String name = "";
    public String path = "";
    public boolean hasPlaylists = false;
    public boolean hasAlbums = false;
    public boolean hasTracks = false;
    public String imageUrl = "";
    public String detail = "";
    public int iconRes = 0;
    public boolean userItem = false;

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /** A category of the service ({name, path, hasPlaylists, hasAlbums, hasTracks, image}) or an artist ({id, name, picture}). */
    public static TidalCategory fromJson(JSONObject json, String imageSize) {
        TidalCategory category = new TidalCategory();
        category.setName(json.optString("name"));
        category.setPath(json.has("path") ? json.optString("path") : json.optString("id"));
        category.hasPlaylists = json.optBoolean("hasPlaylists");
        category.hasAlbums = json.optBoolean("hasAlbums");
        category.hasTracks = json.optBoolean("hasTracks");
        String image = json.optString("image", json.optString("picture", ""));
        if (image.length() > 0) {
            category.imageUrl = com.galsaza.api.tidal.TidalApi.imageUrl(image, imageSize);
        }
        return category;
    }

    public static TidalCategory copyOf(TidalCategory other) {
        TidalCategory copy = new TidalCategory();
        copy.name = other.name;
        copy.path = other.path;
        copy.hasPlaylists = other.hasPlaylists;
        copy.hasAlbums = other.hasAlbums;
        copy.hasTracks = other.hasTracks;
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
