package com.galsaza.model.rhapsody;

import org.json.JSONObject;

/** A playlist: {id, name}; the section is the A–Z index letter the playlist list files it under. */
public class Playlist {
    public String id;
    public String name;
    private String section;

    public String getSection() {
        return section;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public static Playlist fromJson(JSONObject json) {
        Playlist item = new Playlist();
        item.id = json.optString("id");
        item.name = json.optString("name");
        return item;
    }
}
