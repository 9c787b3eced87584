package com.galsaza.model.rhapsody;

import org.json.JSONObject;

/** A tag of a post: {type, text}; the "WEB" one holds the post's body. */
public class PostTag {
    public String type;
    public String text;

    public static PostTag fromJson(JSONObject json) {
        PostTag tag = new PostTag();
        tag.type = json.optString("type");
        tag.text = json.optString("text");
        return tag;
    }
}
