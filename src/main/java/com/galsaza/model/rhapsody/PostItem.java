/*
 * Parses a Napster editorial post with fromJson, filling its tag, album, playlist and related-post
 * lists through Json.list with each model's own parser. Every list is non-null and is empty when
 * its key is missing.
 */
package com.galsaza.model.rhapsody;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** An editorial post: {id, name, title, imageUrl, date, tags[], albums[], playlists[], relatedPosts[]}. */
public class PostItem {
    public String id;
    public String name;
    public String title;
    public String imageUrl;
    public long date;
    public List<PostTag> tags = new ArrayList<PostTag>();
    public List<AlbumItem> albums = new ArrayList<AlbumItem>();
    public List<Playlist> playlists = new ArrayList<Playlist>();
    public List<PostItem> relatedPosts = new ArrayList<PostItem>();

    public static PostItem fromJson(JSONObject json) {
        PostItem item = new PostItem();
        item.id = json.optString("id");
        item.name = json.optString("name");
        // title falls back to name when the JSON has no title.
        item.title = json.optString("title", item.name);
        item.imageUrl = json.optString("imageUrl");
        // date is read as a long, 0 when missing.
        item.date = json.optLong("date");
        item.tags = Json.list(json.optJSONArray("tags"), PostTag::fromJson);
        item.albums = Json.list(json.optJSONArray("albums"), AlbumItem::fromJson);
        item.playlists = Json.list(json.optJSONArray("playlists"), Playlist::fromJson);
        // Recurses into fromJson, so each related post is parsed the same way, with its own nested
        // lists.
        item.relatedPosts = Json.list(json.optJSONArray("relatedPosts"), PostItem::fromJson);
        return item;
    }
}
