package com.galsaza.model.rhapsody;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A genre or catalog entry of the browse pages: {id, name, genres[], subGenres[], links[], items[]}, the lists
 * holding entries of the same shape (a genre's id is read from genres[0], an artist page's from links[0]).
 */
public class ArtistInfo {
    public String id;
    public String name;
    public List<ArtistInfo> genres = new ArrayList<ArtistInfo>();
    public List<ArtistInfo> subGenres = new ArrayList<ArtistInfo>();
    public List<ArtistInfo> links = new ArrayList<ArtistInfo>();
    public List<ArtistInfo> items = new ArrayList<ArtistInfo>();

    public static ArtistInfo fromJson(JSONObject json) {
        ArtistInfo info = new ArtistInfo();
        info.id = json.optString("id");
        info.name = json.optString("name");
        info.genres = Json.list(json.optJSONArray("genres"), ArtistInfo::fromJson);
        info.subGenres = Json.list(json.optJSONArray("subGenres"), ArtistInfo::fromJson);
        info.links = Json.list(json.optJSONArray("links"), ArtistInfo::fromJson);
        info.items = Json.list(json.optJSONArray("items"), ArtistInfo::fromJson);
        return info;
    }
}
