/*
 * Parses a Napster artist with fromJson. The id and name fall back to empty strings, and genre is
 * parsed through GenreItem only when a genre object is present; otherwise it stays null.
 */
package com.galsaza.model.rhapsody;

import org.json.JSONObject;

/** An artist: {id, name, genre{id, name}}. */
public class ArtistItem {
    public String id;
    public String name;
    public GenreItem genre;

    public static ArtistItem fromJson(JSONObject json) {
        ArtistItem item = new ArtistItem();
        item.id = json.optString("id");
        item.name = json.optString("name");
        JSONObject genre = json.optJSONObject("genre");
        if (genre != null) {
            item.genre = GenreItem.fromJson(genre);
        }
        return item;
    }
}
