/*
 * Parses a Napster album object with fromJson, reading the nested artist, genres and tracks
 * through ArtistItem, Json and CatalogItem. A missing string comes back as an empty string and a
 * missing released as 0. The artist, genres and images fields stay null when absent, while tracks
 * is always a list.
 */
package com.galsaza.model.rhapsody;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An album: {id, name, artist{id, name}, released, label, genres{ids[], names[]}, images[], tracks[]}.
 * The pages show {@link #title}, the name.
 */
public class AlbumItem {

    /** The album's genres as the API lists them. */
    public static class Genres {
        public List<String> ids = new ArrayList<String>();
        public List<String> names = new ArrayList<String>();
    }

    public String id;
    public String name;
    public String title;
    public String label;
    public long releaseDate;
    public ArtistItem artist;
    public Genres genres;
    public List<String> images;
    public List<CatalogItem> tracks = new ArrayList<CatalogItem>();

    public static AlbumItem fromJson(JSONObject json) {
        AlbumItem item = new AlbumItem();
        item.id = json.optString("id");
        item.name = json.optString("name");
        // title copies name, so pages that show title get the album name.
        item.title = item.name;
        item.label = json.optString("label");
        item.releaseDate = json.optLong("released");
        JSONObject artist = json.optJSONObject("artist");
        if (artist != null) {
            item.artist = ArtistItem.fromJson(artist);
        }
        JSONObject genres = json.optJSONObject("genres");
        if (genres != null) {
            item.genres = new Genres();
            item.genres.ids = Json.strings(genres.optJSONArray("ids"));
            item.genres.names = Json.strings(genres.optJSONArray("names"));
        }
        // images is filled only when the key exists. If the key holds something other than an
        // array, strings gets null and gives an empty list, so images ends up empty rather than
        // null.
        if (json.has("images")) {
            item.images = Json.strings(json.optJSONArray("images"));
        }
        item.tracks = Json.list(json.optJSONArray("tracks"), CatalogItem::fromJson);
        return item;
    }
}
