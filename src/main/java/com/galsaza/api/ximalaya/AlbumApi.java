/*
 * Builds catalogue URLs under the configured base and fetches them through StaticHttpClient.
 * getMenu parses category, tag and anchor arrays into AnchorInfo, and getItems parses album and
 * track arrays into XmlyItem through parseItem. Each public method pairs its URL with the key of
 * the array to read. A parse error reaches the caller's onError instead of onSuccess.
 */
package com.galsaza.api.ximalaya;

import com.galsaza.http.StaticHttpClient;
import com.galsaza.http.StringResponseHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * The Ximalaya catalogue: categories, a category's tags, anchors and albums, an anchor's albums
 * and an album's tracks. The service address is the setting (system property)
 * {@code ximalaya.api.base}. Answers come back on the thread that asked.
 */
public class AlbumApi {

    public interface ListCallback {
        void onSuccess(List<AnchorInfo> result);

        void onError(Throwable e);
    }

    public interface AlbumApiCallback {
        void onSuccess(List<XmlyItem> items);

        void onError(Throwable e);
    }

    public static String baseUrl() {
        // With the empty default, every URL below starts with "/" and has no host.
        return System.getProperty("ximalaya.api.base", "");
    }

    /** The categories of the catalogue. */
    public static void loadCategories(final ListCallback callback) {
        getMenu(baseUrl() + "/categories", "categories", callback);
    }

    /** The tags of a category. Each entry keeps the category id and names the tag in title. */
    public static void fetchAlbums(final int categoryId, final ListCallback callback) {
        getMenu(baseUrl() + "/categories/" + categoryId + "/tags", "tags", new ListCallback() {
            @Override
            public void onSuccess(List<AnchorInfo> result) {
                for (AnchorInfo tag : result) {
                    // The tag's own id from the answer is overwritten, so all tags of one category
                    // share its id; for example, category 3 with two tags yields two entries with
                    // id 3 and their tag names in title.
                    tag.id = categoryId;
                }
                callback.onSuccess(result);
            }

            @Override
            public void onError(Throwable e) {
                callback.onError(e);
            }
        });
    }

    /** One page of the anchors of a category. */
    public static void fetchAlbums(int categoryId, int page, int size, ListCallback callback) {
        getMenu(baseUrl() + "/categories/" + categoryId + "/users?page=" + page + "&per_page=" + size, "users", callback);
    }

    /** One page of the albums of a category under one tag. */
    public static void fetchAlbums(int categoryId, String tag, int page, int size, AlbumApiCallback callback) {
        // The tag is form-encoded, so "rock pop" travels as "rock+pop", and a null tag becomes an
        // empty value.
        getItems(baseUrl() + "/categories/" + categoryId + "/albums?tag=" + encode(tag) + "&page=" + page + "&per_page=" + size,
                "albums", callback);
    }

    /** One page of all the albums of a category. */
    public static void fetchAnchorAlbums(int categoryId, int page, int size, AlbumApiCallback callback) {
        getItems(baseUrl() + "/categories/" + categoryId + "/albums?page=" + page + "&per_page=" + size, "albums", callback);
    }

    /** One page of the albums an anchor published. */
    public static void getAnchorAlbums(int anchorId, int page, int size, AlbumApiCallback callback) {
        getItems(baseUrl() + "/users/" + anchorId + "/albums?page=" + page + "&per_page=" + size, "albums", callback);
    }

    /** One page of an album's tracks, oldest first. */
    public static void getTracks(int albumId, int page, int size, AlbumApiCallback callback) {
        // For example, album 12, page 2 and size 20 give
        // /albums/12/tracks?per_page=20&is_asc=true&page=2.
        getItems(baseUrl() + "/albums/" + albumId + "/tracks?per_page=" + size + "&is_asc=true&page=" + page, "tracks", callback);
    }

    private static void getMenu(String url, final String key, final ListCallback callback) {
        StaticHttpClient.get(url, new StringResponseHandler() {
            @Override
            public void handleSuccessText(String text) {
                List<AnchorInfo> result = new ArrayList<AnchorInfo>();
                try {
                    // getJSONArray throws when key is missing, so such an answer goes to onError
                    // rather than giving an empty list.
                    JSONArray array = new JSONObject(text).getJSONArray(key);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject o = array.getJSONObject(i);
                        AnchorInfo info = new AnchorInfo();
                        info.id = o.optInt("id");
                        // The name falls back from nickname to name to tag_name, each consulted
                        // only when the one before is absent, so one parser serves anchors,
                        // categories and tags; a tag entry holding only tag_name "x" gets the name
                        // "x".
                        info.name = o.optString("nickname", o.optString("name", o.optString("tag_name")));
                        info.title = info.name;
                        // An anchor's avatar_url is preferred, and cover_url is used when it is
                        // absent.
                        info.coverUrl = o.optString("avatar_url", o.optString("cover_url"));
                        result.add(info);
                    }
                } catch (Exception e) {
                    callback.onError(e);
                    return;
                }
                // onSuccess is called outside the try, so an exception thrown by the callback
                // itself does not turn into onError.
                callback.onSuccess(result);
            }

            @Override
            public void handleFailure(Throwable error) {
                callback.onError(error);
            }
        });
    }

    private static void getItems(String url, final String key, final AlbumApiCallback callback) {
        StaticHttpClient.get(url, new StringResponseHandler() {
            @Override
            public void handleSuccessText(String text) {
                List<XmlyItem> result = new ArrayList<XmlyItem>();
                try {
                    JSONArray array = new JSONObject(text).getJSONArray(key);
                    for (int i = 0; i < array.length(); i++) {
                        result.add(parseItem(array.getJSONObject(i)));
                    }
                } catch (Exception e) {
                    callback.onError(e);
                    return;
                }
                callback.onSuccess(result);
            }

            @Override
            public void handleFailure(Throwable error) {
                callback.onError(error);
            }
        });
    }

    static XmlyItem parseItem(JSONObject o) {
        XmlyItem item = new XmlyItem();
        item.id = o.optInt("id");
        item.title = o.optString("title");
        item.coverUrl = o.optString("cover_url");
        // The large cover falls back to the small one when absent.
        item.coverUrlLarge = o.optString("cover_url_large", item.coverUrl);
        // playUrl stays null when the entry has no play_url, as with albums, so callers can tell a
        // track apart from an album.
        item.playUrl = o.has("play_url") ? o.optString("play_url") : null;
        item.nickname = o.optString("nickname");
        item.artist = item.nickname;
        item.intro = o.optString("intro");
        // count defaults to 0 when the entry has no tracks_count.
        item.count = o.optInt("tracks_count");
        item.playCount = o.optInt("plays_count");
        item.favoriteCount = o.optInt("favorites_count");
        return item;
    }

    static String encode(String text) {
        try {
            // A null text encodes as an empty string.
            return URLEncoder.encode(text == null ? "" : text, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
