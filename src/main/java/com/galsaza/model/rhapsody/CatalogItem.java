/*
 * Parses a Napster track with fromJson, reading its nested artist and album through ArtistItem and
 * AlbumItem.
 */
package com.galsaza.model.rhapsody;

import org.json.JSONObject;

/** A track: {id, name, duration, artist{id, name}, album{id, name}}. */
public class CatalogItem {
    public String id;
    public String name;
    public int duration;
    public String albumId;
    public ArtistItem artist;
    public AlbumItem album;

    public static CatalogItem fromJson(JSONObject json) {
        CatalogItem item = new CatalogItem();
        item.id = json.optString("id");
        item.name = json.optString("name");
        // The duration is an int, 0 when missing; RhapsodyItem multiplies it by 1000.
        item.duration = json.optInt("duration");
        JSONObject artist = json.optJSONObject("artist");
        if (artist != null) {
            item.artist = ArtistItem.fromJson(artist);
        }
        JSONObject album = json.optJSONObject("album");
        if (album != null) {
            item.album = AlbumItem.fromJson(album);
            // albumId is set only when an album object is present, from that album's id; otherwise
            // it stays null.
            item.albumId = item.album.id;
        }
        return item;
    }
}
