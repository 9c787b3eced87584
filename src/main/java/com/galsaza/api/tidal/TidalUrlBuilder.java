package com.galsaza.api.tidal;

import com.galsaza.model.tidal.ItemInfo;

import okhttp3.HttpUrl;

/**
 * The address of a list of TIDAL tracks, as the speaker's queue carries it (the queue header's
 * SearchUrl): the speaker fetches the tracks of the queue from it. Same API and address setting
 * as TidalApi.
 */
public class TidalUrlBuilder {

    /** The tracks of a category of a group: /{group}/{path}/{type}. */
    public static String buildUrl(String group, String path, String type, int offset, int limit) {
        return page(url(group, path, type), offset, limit);
    }

    public static String build(String group, String path, String type, int offset, int limit) {
        return buildUrl(group, path, type, offset, limit);
    }

    public static String buildCategoryUrl(String group, String path, String type, int offset, int limit) {
        return buildUrl(group, path, type, offset, limit);
    }

    /** The tracks of an item: an artist's top tracks, an album's or a playlist's tracks. */
    public static String buildUrl(String group, String id, int offset, int limit) {
        return page(url(group, id, "artists".equals(group) ? "toptracks" : "tracks"), offset, limit);
    }

    /** The tracks of an album or a playlist, 50 from offset. */
    public static String buildUrl(String group, String id, int offset, String sessionKey) {
        return buildUrl(group, id, offset, 50);
    }

    public static String buildPlaylistUrl(String group, String id, int offset, String sessionKey) {
        return buildUrl(group, id, offset, 50);
    }

    public static String buildPresetUrl(String id, int offset, String sessionKey) {
        return buildUrl("albums", id, offset, 50);
    }

    public static String buildAlbumUrl(String id, int offset, int limit) {
        return buildUrl("albums", id, offset, limit);
    }

    /** The user's favourite tracks. */
    public static String buildUserUrl(String userId) {
        return page(url("users", userId, "favorites", "tracks"), 0, 9999);
    }

    public static String buildSearchTracksUri(String query, int offset, int limit) {
        return page(url("search").addQueryParameter("query", query).addQueryParameter("types", "TRACKS"), offset, limit);
    }

    private static HttpUrl.Builder url(String... segments) {
        HttpUrl base = HttpUrl.parse(TidalApi.baseUrl());
        if (base == null) {
            base = HttpUrl.parse("http://tidal.invalid/");
        }
        HttpUrl.Builder builder = base.newBuilder();
        for (String segment : segments) {
            builder.addPathSegment(segment == null ? "" : segment);
        }
        return builder;
    }

    private static String page(HttpUrl.Builder url, int offset, int limit) {
        url.addQueryParameter("offset", "" + offset).addQueryParameter("limit", "" + limit);
        ItemInfo account = AccountManager.getInstance().getCurrentUser();
        if (account.countryCode != null && account.countryCode.length() > 0) {
            url.addQueryParameter("countryCode", account.countryCode);
        }
        return url.build().toString();
    }
}
