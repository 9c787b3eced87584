package com.galsaza.model.rhapsody;

import org.json.JSONObject;

/** An artist as a station of the user's stations list: {id, name}. */
public class ArtistItem2 extends ArtistItem {

    public static ArtistItem2 fromJson(JSONObject json) {
        ArtistItem2 item = new ArtistItem2();
        item.id = json.optString("id");
        item.name = json.optString("name");
        return item;
    }
}
