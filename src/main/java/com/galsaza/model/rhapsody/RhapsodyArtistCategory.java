/*
 * Parses an artist's related-artist groups with fromJson: the category name, an optional genre
 * read through GenreItem, and four tiers of artists, each read with ArtistItem.fromJson. The genre
 * stays null when absent. Each tier is an empty list when its key is missing, so callers can loop
 * over every tier without checks.
 */
package com.galsaza.model.rhapsody;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** An artist's related artists: {name, genre{id, name}, primaryArtists[], secondaryArtists[], tertiaryArtists[], otherArtists[]}. */
public class RhapsodyArtistCategory {
    public String name;
    public GenreItem genre;
    public List<ArtistItem> primaryArtists = new ArrayList<ArtistItem>();
    public List<ArtistItem> secondaryArtists = new ArrayList<ArtistItem>();
    public List<ArtistItem> tertiaryArtists = new ArrayList<ArtistItem>();
    public List<ArtistItem> otherArtists = new ArrayList<ArtistItem>();

    public static RhapsodyArtistCategory fromJson(JSONObject json) {
        RhapsodyArtistCategory category = new RhapsodyArtistCategory();
        category.name = json.optString("name");
        JSONObject genre = json.optJSONObject("genre");
        if (genre != null) {
            category.genre = GenreItem.fromJson(genre);
        }
        // Each tier goes through the same Json.list call. Elements that are not objects are
        // dropped, so a tier can be shorter than its JSON array.
        category.primaryArtists = Json.list(json.optJSONArray("primaryArtists"), ArtistItem::fromJson);
        category.secondaryArtists = Json.list(json.optJSONArray("secondaryArtists"), ArtistItem::fromJson);
        category.tertiaryArtists = Json.list(json.optJSONArray("tertiaryArtists"), ArtistItem::fromJson);
        category.otherArtists = Json.list(json.optJSONArray("otherArtists"), ArtistItem::fromJson);
        return category;
    }
}
