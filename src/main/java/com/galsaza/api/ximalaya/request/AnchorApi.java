/*
 * Builds Ximalaya request addresses for searching albums, anchors and tracks, for an anchor's
 * albums and for an album's tracks, sends each through StaticHttpClient and turns the JSON answer
 * into a XimalayaPage. Every public method goes through request. request picks the answer's array
 * by kind ("albums", "users" or "tracks"), hands each entry to parse and copies the caller's page
 * number into the result. parse fills the fields of that kind and then the id, title and cover
 * they share. If the answer cannot be read, the callback gets onError instead of onSuccess.
 */
package com.galsaza.api.ximalaya.request;

import com.galsaza.api.ximalaya.AlbumApi;
import com.galsaza.http.StaticHttpClient;
import com.galsaza.http.StringResponseHandler;
import com.galsaza.model.ximalaya.util.RawAnchorItem;
import com.galsaza.model.ximalaya.util.RawTrack;
import com.galsaza.model.ximalaya.util.XimalayaBase;
import com.galsaza.model.ximalaya.util.XimalayaPage;
import com.galsaza.model.ximalaya.util.XmlyAnchor;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;

/**
 * Ximalaya search (albums, anchors, tracks), an anchor's albums and an album's tracks, answered as
 * pages of raw entries. The track requests return their address, which names the list again
 * (the alarm keeps it). Service address: the setting {@code ximalaya.api.base}.
 */
public class AnchorApi {

    /**
     * A request calls onSuccess with the whole page or onError with the failure.
     */
    public interface AnchorCallback {
        void onSuccess(XimalayaPage page);

        void onError(Throwable e);
    }

    /**
     * Kind codes passed from the public methods to request and parse. They choose both the
     * answer's array name and the item class that parse builds.
     */
    private static final int ALBUMS = 0;
    private static final int ANCHORS = 1;
    private static final int TRACKS = 2;

    public static void searchAlbums(String keyword, int page, int size, AnchorCallback callback) {
        request(AlbumApi.baseUrl() + "/search/albums?q=" + encode(keyword) + "&page=" + page + "&per_page=" + size, ALBUMS, page, callback);
    }

    public static void searchZhubos(String keyword, int page, int size, AnchorCallback callback) {
        request(AlbumApi.baseUrl() + "/search/users?q=" + encode(keyword) + "&page=" + page + "&per_page=" + size, ANCHORS, page, callback);
    }

    public static String searchTracks(String keyword, int page, int size, AnchorCallback callback) {
        return request(AlbumApi.baseUrl() + "/search/tracks?q=" + encode(keyword) + "&page=" + page + "&per_page=" + size, TRACKS, page, callback);
    }

    /**
     * anchorId goes into the path as given, with no encoding, unlike the search keywords.
     */
    public static void fetchAlbums(String anchorId, int page, int size, AnchorCallback callback) {
        request(AlbumApi.baseUrl() + "/users/" + anchorId + "/albums?page=" + page + "&per_page=" + size, ALBUMS, page, callback);
    }

    public static String fetchTracks(String albumId, int page, int size, AnchorCallback callback) {
        // is_asc=true asks for the album's tracks in ascending order. Unlike searchTracks, the
        // page number comes last in the address.
        return request(AlbumApi.baseUrl() + "/albums/" + albumId + "/tracks?per_page=" + size + "&is_asc=true&page=" + page, TRACKS, page, callback);
    }

    /**
     * Returns url as soon as the GET is queued, before any answer. This lets the track methods
     * hand their address back to the caller.
     */
    private static String request(final String url, final int kind, final int page, final AnchorCallback callback) {
        StaticHttpClient.get(url, new StringResponseHandler() {
            @Override
            public void handleSuccessText(String text) {
                XimalayaPage result = new XimalayaPage();
                try {
                    // The handler catches any parse failure, including a missing array or a
                    // non-object entry. A single bad entry therefore fails the whole page, and no
                    // partial list is delivered.
                    JSONObject answer = new JSONObject(text);
                    result.page = page;
                    // optInt yields 0 when "total_count" is absent, so a missing total reads as an
                    // empty result set rather than an error.
                    result.totalCount = answer.optInt("total_count");
                    JSONArray array = answer.getJSONArray(kind == ALBUMS ? "albums" : kind == ANCHORS ? "users" : "tracks");
                    for (int i = 0; i < array.length(); i++) {
                        // Items are added in the answer's order, so item i of the page is entry i
                        // of the array.
                        result.items.add(parse(array.getJSONObject(i), kind));
                    }
                } catch (Exception e) {
                    callback.onError(e);
                    return;
                }
                // onSuccess is called outside the try block. An exception thrown by the callback
                // itself is therefore not turned into an onError call.
                callback.onSuccess(result);
            }

            @Override
            public void handleFailure(Throwable error) {
                callback.onError(error);
            }
        });
        return url;
    }

    private static XimalayaBase parse(JSONObject o, int kind) throws Exception {
        XimalayaBase base;
        if (kind == ALBUMS) {
            RawAnchorItem album = new RawAnchorItem();
            album.trackCount = o.optInt("tracks_count");
            // count is the track count as text, for example 12 tracks gives "12". A missing
            // "tracks_count" gives "0".
            album.count = "" + album.trackCount;
            album.intro = o.optString("intro");
            album.latestTrackTitle = o.optString("last_track_title");
            base = album;
        } else if (kind == ANCHORS) {
            XmlyAnchor anchor = new XmlyAnchor();
            anchor.name = o.optString("nickname");
            anchor.description = o.optString("intro");
            anchor.avatarUrl = o.optString("avatar_url");
            // An anchor entry has no title or cover of its own. Writing the nickname and avatar
            // into the JSON under "title" and "cover_url" lets the shared step below fill title
            // and coverUrl from them.
            o.put("title", anchor.name);
            o.put("cover_url", anchor.avatarUrl);
            base = anchor;
        } else {
            RawTrack track = new RawTrack();
            track.nickname = o.optString("nickname");
            track.albumId = o.optString("album_id");
            track.albumTitle = o.optString("album_title");
            track.playUrl = o.optString("play_url");
            track.createdAt = o.optString("created_at");
            track.duration = o.optInt("duration");
            track.playCount = o.optInt("plays_count");
            track.favoriteCount = o.optInt("favorites_count");
            base = track;
        }
        // These shared fields are read for every kind. optString gives "" for a missing key, so
        // none of them is ever null.
        base.id = o.optString("id");
        base.title = o.optString("title");
        base.coverUrl = o.optString("cover_url");
        return base;
    }

    private static String encode(String text) {
        try {
            // A null keyword is sent as an empty query. Spaces become "+" and non-ASCII text
            // becomes UTF-8 percent escapes.
            return URLEncoder.encode(text == null ? "" : text, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
