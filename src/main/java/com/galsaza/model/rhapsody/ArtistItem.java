package com.galsaza.model.rhapsody;

import org.json.JSONObject;

/** An artist: {id, name}. */
public class ArtistItem {
    public String id;
    public String name;

    public static ArtistItem fromJson(JSONObject json) {
        ArtistItem item = new ArtistItem();
        item.id = json.optString("id");
        item.name = json.optString("name");
        return item;
    }
}
