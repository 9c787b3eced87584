/*
 * Adds a station picture to an artist, built from JSON by fromJson or copied from a plain
 * ArtistItem by of. Neither reads a genre, so genre stays null, and image is never null.
 */
package com.galsaza.model.rhapsody;

import org.json.JSONObject;

/** An artist as a station: {id, name, image{url}}. */
public class ArtistItem2 extends ArtistItem {

    /** A picture of the station. */
    public static class Image {
        public String url = "";
    }

    public Image image = new Image();

    public static ArtistItem2 fromJson(JSONObject json) {
        ArtistItem2 item = new ArtistItem2();
        item.id = json.optString("id");
        item.name = json.optString("name");
        JSONObject image = json.optJSONObject("image");
        if (image != null) {
            item.image.url = image.optString("url");
        }
        return item;
    }

    /**
     * Copies only id and name, so the image url stays empty.
     */
    public static ArtistItem2 of(ArtistItem artist) {
        ArtistItem2 item = new ArtistItem2();
        item.id = artist.id;
        item.name = artist.name;
        return item;
    }
}
