/*
 * Parses a Napster genre with fromJson, recursing through Json.list so that subGenres holds
 * GenreItems of the same shape at any depth. It is an empty list when the key is absent.
 */
package com.galsaza.model.rhapsody;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A genre: {id, name, subGenres[]}. */
public class GenreItem {
    public String id;
    public String name;
    public List<GenreItem> subGenres = new ArrayList<GenreItem>();

    public static GenreItem fromJson(JSONObject json) {
        GenreItem item = new GenreItem();
        item.id = json.optString("id");
        item.name = json.optString("name");
        item.subGenres = Json.list(json.optJSONArray("subGenres"), GenreItem::fromJson);
        return item;
    }
}
