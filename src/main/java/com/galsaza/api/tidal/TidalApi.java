/*
 * Builds requests for the service's v1 web API from a base address in a system property, sends
 * them on one shared OkHttp client and hands each parsed answer to a page callback on the Android
 * main thread. Most public methods are aliases that pass their arguments on. Each request ends in
 * one of three paths: categories parses a JSON array into TidalCategory objects, list adds offset
 * and limit and parses a page into MusicItem objects, and send hands back the raw body of a POST
 * or DELETE. url and request read the current account from the AccountManager singleton as each
 * request is built, so an account must be set first for its country code and session id to be
 * sent. Every answer passes through call, which turns network errors, non-2xx statuses and
 * exceptions while handling the answer into the callback's onFailure.
 */
package com.galsaza.api.tidal;

import android.os.Handler;
import android.os.Looper;

import com.galsaza.model.tidal.ItemInfo;
import com.galsaza.model.tidal.MusicItem;
import com.galsaza.model.tidal.TidalCategory;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The TIDAL web API (v1), at the address of the setting {@code tidal.api.base} (images at
 * {@code tidal.image.base}). Requests carry the session and country of the signed-in account
 * (AccountManager). Answers arrive on OkHttp's thread; the pages post to their own handlers.
 * <ul>
 * <li>categories: GET /{featured|rising|discovery|genres|moods} -> [{name, path, hasPlaylists, hasAlbums, hasTracks, image}]</li>
 * <li>a category's list: GET /{group}/{path}/{playlists|albums|tracks}?offset&amp;limit -> {totalNumberOfItems, items}</li>
 * <li>an item's lists: GET /artists/{id}/toptracks, /artists/{id}/albums?filter=, /albums/{id}/tracks, /playlists/{uuid}/tracks</li>
 * <li>search: GET /search?query&amp;types -> {artists|tracks|albums|playlists: {totalNumberOfItems, items}}</li>
 * <li>the user's: GET /users/{uid}/favorites/{type}, /users/{uid}/playlists; POST /users/{uid}/favorites/{type}
 * ({idName}={id}); DELETE /users/{uid}/favorites/{type}/{id}</li>
 * <li>playlist edits: GET /playlists/{uuid} gives the ETag; POST /playlists/{uuid}/items (trackIds, toIndex) and
 * DELETE /playlists/{uuid}/items/{index} send it as If-None-Match</li>
 * </ul>
 */
public class TidalApi {

    /** A list: the list type asked for, the service's total for it, the page of items. */
    public interface TidalListCallback {
        /**
         * The success defaults form one chain: onSuccess, onResult, onListLoaded, onItemsLoaded,
         * onTracksLoaded. A page may override any one link, but an override of an earlier link
         * stops the later links unless it calls on.
         */
        default void onSuccess(String type, int total, List<MusicItem> items) {
            onResult(type, total, items);
        }

        default void onResult(String type, int total, List<MusicItem> items) {
            onListLoaded(type, total, items);
        }

        default void onListLoaded(String type, int total, List<MusicItem> items) {
            onItemsLoaded(type, total, items);
        }

        default void onItemsLoaded(String type, int total, List<MusicItem> items) {
            onTracksLoaded(type, total, items);
        }

        default void onTracksLoaded(String type, int total, List<MusicItem> items) {
        }

        /**
         * Failures chain the same way, from onFailure through onError to onListError, so
         * overriding any one of them catches every list failure.
         */
        default void onFailure(Throwable error) {
            onError(error);
        }

        default void onError(Throwable error) {
            onListError(error);
        }

        default void onListError(Throwable error) {
        }
    }

    /**
     * Adds nothing to TidalListCallback, so a TidalCallback can be passed wherever a list callback
     * is taken.
     */
    public interface TidalCallback extends TidalListCallback {
    }

    /** Categories (featured, rising, discovery, genres, moods). */
    public interface DiscoveryCallback {
        /**
         * Unless overridden, onSuccess passes the parsed categories to onCategoriesLoaded;
         * failures go from onFailure to onError.
         */
        default void onSuccess(List<TidalCategory> categories) {
            onCategoriesLoaded(categories);
        }

        default void onCategoriesLoaded(List<TidalCategory> categories) {
        }

        default void onFailure(Throwable error) {
            onError(error);
        }

        default void onError(Throwable error) {
        }
    }

    /** A change of the user's favourites or playlists, or one value (a tag, an image address). */
    public interface FavoriteCallback {
        /**
         * Receives the raw response body for POST and DELETE edits, the ETag header from
         * fetchPlaylistTag, or a picture address from fetchArtistImage; the default does nothing.
         */
        default void onSuccess(String result) {
        }

        default void onFailure(Throwable error) {
            onError(error);
        }

        default void onError(Throwable error) {
        }
    }

    /**
     * One client and one main-looper handler serve every request and are created when the class
     * loads.
     */
    private static final OkHttpClient client = new OkHttpClient();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Read on every request, so a changed property applies to the next call; the empty default
     * makes HttpUrl.parse in url return null, which sends the request to an unresolvable host
     * instead.
     */
    public static String baseUrl() {
        return System.getProperty("tidal.api.base", "");
    }

    /** The address of a cover / picture id in one of the sizes the pages ask for ("320x320"). */
    public static String imageUrl(String image, String size) {
        // A missing picture id gives an empty address rather than one built from nothing.
        if (image == null || image.length() == 0) {
            return "";
        }
        // A value that is already an address (starting with "http") is returned unchanged and the
        // size is ignored.
        if (image.startsWith("http")) {
            return image;
        }
        // Dashes in the id become path separators: an id "ab-cd" with size "320x320" gives the
        // image base plus "/ab/cd/320x320.jpg".
        return System.getProperty("tidal.image.base", "") + "/" + image.replace('-', '/') + "/" + size + ".jpg";
    }

    // region categories

    public static void categories(final String group, final String imageSize, final DiscoveryCallback callback) {
        get(url(group).build(), new Answer(callback::onFailure) {
            @Override
            void onAnswer(Response response, String text) throws Exception {
                // The answer must be a JSON array; an object or malformed text throws here, and
                // call hands that exception to the callback's onFailure.
                JSONArray array = new JSONArray(text);
                List<TidalCategory> categories = new ArrayList<TidalCategory>();
                for (int i = 0; i < array.length(); i++) {
                    // Each element is parsed with the requested image size, so the category images
                    // match the caller's layout.
                    categories.add(TidalCategory.fromJson(array.getJSONObject(i), imageSize));
                }
                callback.onSuccess(categories);
            }
        });
    }

    /**
     * The featured, rising and discovery groups use a fixed 220x146 image size; genres and moods
     * take the caller's size.
     */
    public static void discoverFeatured(DiscoveryCallback callback) {
        categories("featured", "220x146", callback);
    }

    public static void requestCategories(DiscoveryCallback callback) {
        categories("rising", "220x146", callback);
    }

    public static void getDiscoveryCategories(DiscoveryCallback callback) {
        categories("discovery", "220x146", callback);
    }

    public static void loadGenres(String imageSize, DiscoveryCallback callback) {
        categories("genres", imageSize, callback);
    }

    public static void getPlaylistCategories(String imageSize, DiscoveryCallback callback) {
        categories("moods", imageSize, callback);
    }

    // endregion

    // region a category's lists: /{group}/{path}/{type}

    public static void getCategoryItems(String group, String path, String type, String imageSize, int offset,
                                        int limit, TidalListCallback callback) {
        // type is both the last path segment and the type name given to the parser and the
        // callback: group "genres", path "pop", type "playlists" requests /genres/pop/playlists,
        // then the country code, offset and limit as query parameters.
        list(url(group, path, type), type, imageSize, offset, limit, callback);
    }

    public static void requestItems(String group, String path, String type, String imageSize, int offset, int limit,
                                    TidalListCallback callback) {
        // This and each following alias in this region pass their arguments unchanged to
        // getCategoryItems.
        getCategoryItems(group, path, type, imageSize, offset, limit, callback);
    }

    public static void loadList(String group, String path, String type, String imageSize, int offset, int limit,
                                TidalListCallback callback) {
        getCategoryItems(group, path, type, imageSize, offset, limit, callback);
    }

    public static void loadTracks(String group, String path, String type, String imageSize, int offset, int limit,
                                  TidalListCallback callback) {
        getCategoryItems(group, path, type, imageSize, offset, limit, callback);
    }

    public static void loadCategory(String group, String path, String type, String imageSize, int offset, int limit,
                                    TidalListCallback callback) {
        getCategoryItems(group, path, type, imageSize, offset, limit, callback);
    }

    public static void loadCategoryItems(String group, String path, String type, String imageSize, int offset,
                                         int limit, TidalListCallback callback) {
        getCategoryItems(group, path, type, imageSize, offset, limit, callback);
    }

    public static void getItemList(String group, String path, String type, String imageSize, int offset, int limit,
                                   TidalListCallback callback) {
        getCategoryItems(group, path, type, imageSize, offset, limit, callback);
    }

    public static void requestList(String group, String path, String type, String imageSize, int offset, int limit,
                                   TidalListCallback callback) {
        getCategoryItems(group, path, type, imageSize, offset, limit, callback);
    }

    public static void getGenreTracks(String group, String path, String type, String imageSize, int offset, int limit,
                                      TidalListCallback callback) {
        getCategoryItems(group, path, type, imageSize, offset, limit, callback);
    }

    public static void fetchTracks(String group, String path, String type, String imageSize, int offset, int limit,
                                   TidalListCallback callback) {
        getCategoryItems(group, path, type, imageSize, offset, limit, callback);
    }

    public static void fetchItems(String group, String path, String type, String imageSize, int offset, int limit,
                                  TidalListCallback callback) {
        getCategoryItems(group, path, type, imageSize, offset, limit, callback);
    }

    public static void getCategoryTracks(String group, String path, String type, String imageSize, int offset,
                                         int limit, TidalListCallback callback) {
        getCategoryItems(group, path, type, imageSize, offset, limit, callback);
    }

    // endregion

    // region an item's lists: an artist's top tracks and albums, an album's or a playlist's tracks

    /**
     * The lists under one item: for an artist, "Tracks" (its top tracks) or an album filter (ALBUMS,
     * EPSANDSINGLES, COMPILATIONS); for an album or a playlist, its tracks.
     */
    public static void fetchSubItems(String group, String id, String imageSize, String filter, int offset, int limit,
                                     TidalListCallback callback) {
        HttpUrl.Builder url;
        String type;
        // Any group other than "artists" (albums, playlists) reads /{group}/{id}/tracks and
        // reports "tracks", whatever the filter is.
        if (!"artists".equals(group)) {
            url = url(group, id, "tracks");
            type = "tracks";
        } else if ("Tracks".equalsIgnoreCase(filter)) {
            url = url(group, id, "toptracks");
            type = "tracks";
        } else {
            // Any other artist filter is sent as the filter query parameter and the items are
            // parsed as albums.
            url = url(group, id, "albums").addQueryParameter("filter", filter);
            type = "albums";
        }
        // The callback receives the filter as the type name when one is given, so an artist page
        // that asked for "EPSANDSINGLES" gets that name back and can tell its sections apart; with
        // a null or empty filter it receives "tracks" or "albums". Items are still parsed under
        // the real type.
        list(url, type, imageSize, offset, limit, new TaggedCallback(filter == null || filter.length() == 0 ? type : filter, callback));
    }

    public static void loadArtistSection(String group, String id, String imageSize, String filter, int offset,
                                         int limit, TidalListCallback callback) {
        // These aliases pass everything, including the group, to fetchSubItems unchanged.
        fetchSubItems(group, id, imageSize, filter, offset, limit, callback);
    }

    public static void loadArtistTracks(String group, String id, String imageSize, String filter, int offset,
                                        int limit, TidalListCallback callback) {
        fetchSubItems(group, id, imageSize, filter, offset, limit, callback);
    }

    public static void getArtistTracks(String group, String id, String imageSize, String filter, int offset,
                                       int limit, TidalListCallback callback) {
        fetchSubItems(group, id, imageSize, filter, offset, limit, callback);
    }

    public static void fetchArtistAlbums(String group, String id, String imageSize, String filter, int offset,
                                         int limit, TidalListCallback callback) {
        fetchSubItems(group, id, imageSize, filter, offset, limit, callback);
    }

    public static void fetchArtists(String group, String id, String imageSize, String filter, int offset, int limit,
                                    TidalListCallback callback) {
        fetchSubItems(group, id, imageSize, filter, offset, limit, callback);
    }

    /** An album's tracks. */
    public static void fetchAlbums(String id, String imageSize, String filter, int offset, int limit,
                                   TidalListCallback callback) {
        // The group is fixed to "albums", so the filter only changes the type name handed back,
        // not the request.
        fetchSubItems("albums", id, imageSize, filter, offset, limit, callback);
    }

    /** The tracks of an album or a playlist ("albums" / "playlists"), 50 from offset. */
    public static void fetchTracks(String group, String imageSize, String id, int offset, String sessionKey,
                                   TidalListCallback callback) {
        // The empty filter makes the callback see "tracks", and the limit is fixed: offset 100
        // sends offset=100 and limit=50.
        fetchSubItems(group, id, imageSize, "", offset, 50, callback);
    }

    /** The address of an artist's picture. */
    public static void fetchArtistImage(String id, final FavoriteCallback callback) {
        get(url("artists", id).build(), new Answer(callback::onFailure) {
            @Override
            void onAnswer(Response response, String text) throws Exception {
                // A missing "picture" member gives an empty string, which imageUrl turns into an
                // empty address, so onSuccess still runs.
                callback.onSuccess(imageUrl(new JSONObject(text).optString("picture"), "320x214"));
            }
        });
    }

    // endregion

    // region search

    /** Search of one type (artists, tracks, albums, playlists). */
    public static void search(String query, final String type, final String imageSize, int offset, int limit,
                              final TidalListCallback callback) {
        // A search answer holds one object per type, so the lower-case type is the key read from
        // the answer while the types parameter is sent upper case: type "albums" sends
        // types=ALBUMS and reads the answer's "albums" member.
        list(url("search").addQueryParameter("query", query).addQueryParameter("types", type.toUpperCase()), type,
                type, imageSize, offset, limit, callback);
    }

    public static void searchArtists(String query, String type, String imageSize, int offset, int limit,
                                     TidalListCallback callback) {
        // The type argument, not the method name, decides what these aliases search.
        search(query, type, imageSize, offset, limit, callback);
    }

    public static void searchTracks(String query, String type, String imageSize, int offset, int limit,
                                    TidalListCallback callback) {
        search(query, type, imageSize, offset, limit, callback);
    }

    public static void searchAlbums(String query, String type, String imageSize, int offset, int limit,
                                    TidalListCallback callback) {
        search(query, type, imageSize, offset, limit, callback);
    }

    public static void searchPlaylists(String query, String type, String imageSize, int offset, int limit,
                                       TidalListCallback callback) {
        search(query, type, imageSize, offset, limit, callback);
    }

    // endregion

    // region the user's favourites and playlists

    /** The user's favourites of one type (tracks, albums, artists, playlists). */
    public static void fetchCollection(String userId, String type, String token, String imageSize, int offset,
                                       int limit, TidalListCallback callback) {
        // Favourite answers wrap each entry in an "item" object, which items unwraps.
        list(url("users", userId, "favorites", type), type, imageSize, offset, limit, callback);
    }

    public static void fetchPlaylists(String userId, String type, String token, String imageSize, int offset,
                                      int limit, TidalListCallback callback) {
        // These aliases pass their arguments to fetchCollection in the same order.
        fetchCollection(userId, type, token, imageSize, offset, limit, callback);
    }

    public static void loadUserPlaylists(String userId, String type, String token, String imageSize, int offset,
                                         int limit, TidalListCallback callback) {
        fetchCollection(userId, type, token, imageSize, offset, limit, callback);
    }

    public static void loadUserAlbums(String userId, String type, String token, String imageSize, int offset,
                                      int limit, TidalListCallback callback) {
        fetchCollection(userId, type, token, imageSize, offset, limit, callback);
    }

    public static void fetchCategory(String userId, String type, String token, String imageSize, int offset,
                                     int limit, TidalListCallback callback) {
        fetchCollection(userId, type, token, imageSize, offset, limit, callback);
    }

    public static void fetchItemsPage(String userId, String type, String token, String imageSize, int offset,
                                      int limit, TidalListCallback callback) {
        fetchCollection(userId, type, token, imageSize, offset, limit, callback);
    }

    public static void getFavorites(String userId, String type, String token, String imageSize, int offset,
                                    int limit, TidalListCallback callback) {
        fetchCollection(userId, type, token, imageSize, offset, limit, callback);
    }

    public static void loadFavorites(String token, String type, String userId, String imageSize, int offset,
                                     int limit, TidalListCallback callback) {
        // Takes the token first and the user id third, and passes them to fetchCollection in its
        // own order.
        fetchCollection(userId, type, token, imageSize, offset, limit, callback);
    }

    /** The playlists the user made ("USER") or shares. */
    public static void getPlaylists(String userId, String token, final String type, String imageSize,
                                    TidalListCallback callback) {
        // Asks for offset 0 and limit 9999 in a single request so that all playlists arrive as one
        // page; type is only the name given to the parser and callback and is not sent.
        list(url("users", userId, "playlists"), type, imageSize, 0, 9999, callback);
    }

    public static void fetchPlaylistItems(String userId, String token, String type, String imageSize,
                                          TidalListCallback callback) {
        getPlaylists(userId, token, type, imageSize, callback);
    }

    /** Adds an item ({idName}={id}, e.g. albumId) to the user's favourites of that type. */
    public static void addFavorite(String userId, String type, String idName, String id, String token,
                                   FavoriteCallback callback) {
        // The form body has one field named by idName: idName "albumId" with id "123" and type
        // "albums" posts albumId=123 to /users/{uid}/favorites/albums.
        Request request = request(url("users", userId, "favorites", type).build())
                .post(new FormBody.Builder().add(idName, id).build()).build();
        send(request, callback);
    }

    public static void addToFavorites(String userId, String type, String idName, String id, String token,
                                      FavoriteCallback callback) {
        addFavorite(userId, type, idName, id, token, callback);
    }

    public static void addTrack(String userId, String type, String idName, String id, String token,
                                FavoriteCallback callback) {
        addFavorite(userId, type, idName, id, token, callback);
    }

    public static void removeFavorite(String userId, String type, String id, String token,
                                      FavoriteCallback callback) {
        // The id becomes the last path segment; the reply body goes to onSuccess as it is.
        Request request = request(url("users", userId, "favorites", type, id).build()).delete().build();
        send(request, callback);
    }

    public static void removeFromFavorites(String userId, String type, String id, String token,
                                           FavoriteCallback callback) {
        removeFavorite(userId, type, id, token, callback);
    }

    /** The playlist's current tag (ETag), which an edit of its items must send. */
    public static void fetchPlaylistTag(String group, String uuid, int offset, String title,
                                        final FavoriteCallback callback) {
        get(url(group, uuid).build(), new Answer(callback::onFailure) {
            @Override
            void onAnswer(Response response, String text) {
                // Only the ETag header is used and the body is ignored; a missing header gives an
                // empty tag.
                callback.onSuccess(response.header("ETag", ""));
            }
        });
    }

    /** Adds tracks (ids separated by commas) to a playlist at an index. */
    public static void addToPlaylist(String uuid, String trackIds, int index, String token, String tag,
                                     FavoriteCallback callback) {
        // The tag goes in If-None-Match and the index as the toIndex form field: trackIds "1,2"
        // with index 0 posts trackIds=1,2 and toIndex=0.
        Request request = request(url("playlists", uuid, "items").build()).header("If-None-Match", tag)
                .post(new FormBody.Builder().add("trackIds", trackIds).add("toIndex", "" + index).build()).build();
        send(request, callback);
    }

    /** Removes the track at that index of a playlist. */
    public static void deleteFromPlaylist(String uuid, int index, String token, String tag,
                                          FavoriteCallback callback) {
        // The index becomes the last path segment: index 3 sends DELETE /playlists/{uuid}/items/3
        // with the tag.
        Request request = request(url("playlists", uuid, "items", "" + index).build()).header("If-None-Match", tag)
                .delete().build();
        send(request, callback);
    }

    // endregion

    // region requests

    private interface Failure {
        /**
         * Lets Answer take a method reference to any callback's onFailure, since the callback
         * interfaces share no common type.
         */
        void onFailure(Throwable error);
    }

    /** What a request does with its answer; a failure goes to the caller's callback. */
    private abstract static class Answer {
        /**
         * Set once in the constructor; every failure of the request is passed here.
         */
        private final Failure failure;

        Answer(Failure failure) {
            this.failure = failure;
        }

        /**
         * Runs on the main thread only after a 2xx status and a fully read body; any exception it
         * throws is routed to onFailure by call.
         */
        abstract void onAnswer(Response response, String text) throws Exception;

        void onFailure(Throwable error) {
            failure.onFailure(error);
        }
    }

    /** Hands the list on under another type name (an artist's album filter). */
    private static class TaggedCallback implements TidalListCallback {
        /**
         * The name handed to the wrapped callback in place of the type the list was parsed with.
         */
        private final String tag;
        private final TidalListCallback callback;

        TaggedCallback(String tag, TidalListCallback callback) {
            this.tag = tag;
            this.callback = callback;
        }

        /**
         * Calling the wrapped callback's onSuccess runs its whole success chain, so a page that
         * overrides any later link still receives the list under the new name.
         */
        @Override
        public void onSuccess(String type, int total, List<MusicItem> items) {
            callback.onSuccess(tag, total, items);
        }

        @Override
        public void onFailure(Throwable error) {
            // Forwarded to the wrapped callback's onFailure so its error chain runs as usual.
            callback.onFailure(error);
        }
    }

    private static HttpUrl.Builder url(String... segments) {
        // HttpUrl.parse returns null for an empty or malformed address.
        HttpUrl base = HttpUrl.parse(baseUrl());
        if (base == null) {
            // no address set: a reserved name that never resolves, so the request fails
            base = HttpUrl.parse("http://tidal.invalid/");
        }
        HttpUrl.Builder builder = base.newBuilder();
        for (String segment : segments) {
            // A null segment becomes an empty one; addPathSegment encodes each segment, so a slash
            // inside an id stays part of that segment.
            builder.addPathSegment(segment == null ? "" : segment);
        }
        // The account is read when the address is built, so a later sign-in does not change it;
        // without a country code the parameter is left out.
        ItemInfo account = AccountManager.getInstance().getCurrentUser();
        if (account.countryCode != null && account.countryCode.length() > 0) {
            builder.addQueryParameter("countryCode", account.countryCode);
        }
        return builder;
    }

    private static Request.Builder request(HttpUrl url) {
        ItemInfo account = AccountManager.getInstance().getCurrentUser();
        // The session header is always present and is empty when the account has no session id.
        return new Request.Builder().url(url).header("X-Tidal-SessionId", account.sessionId == null ? "" : account.sessionId);
    }

    private static void list(HttpUrl.Builder url, String type, String imageSize, int offset, int limit,
                             TidalListCallback callback) {
        list(url, null, type, imageSize, offset, limit, callback);
    }

    /** A page of items: the answer itself, or its member {@code key} (a search answer per type). */
    private static void list(HttpUrl.Builder url, final String key, final String type, final String imageSize,
                             int offset, int limit, final TidalListCallback callback) {
        // Added after the path and any country code or filter parameters, so paging always comes
        // last in the query.
        url.addQueryParameter("offset", "" + offset).addQueryParameter("limit", "" + limit);
        get(url.build(), new Answer(callback::onFailure) {
            @Override
            void onAnswer(Response response, String text) throws Exception {
                JSONObject page = new JSONObject(text);
                if (key != null) {
                    // A missing per-type member gives an empty object, so the callback gets a
                    // total of 0 and an empty list instead of a failure.
                    page = page.optJSONObject(key) == null ? new JSONObject() : page.optJSONObject(key);
                }
                // optInt gives 0 when the total is missing.
                callback.onSuccess(type, page.optInt("totalNumberOfItems"), items(page, type, imageSize));
            }
        });
    }

    /** The items of a page; favourites wrap each in {"item": …}. */
    static List<MusicItem> items(JSONObject page, String type, String imageSize) {
        List<MusicItem> items = new ArrayList<MusicItem>();
        JSONArray array = page.optJSONArray("items");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            // A favourite entry {"item": {...}} is unwrapped; an entry without a nested object is
            // parsed as it is.
            if (json != null && json.has("item") && json.optJSONObject("item") != null) {
                json = json.optJSONObject("item");
            }
            // Array members that are not objects are skipped, so the list can be shorter than the
            // array.
            if (json != null) {
                items.add(MusicItem.fromJson(json, type, imageSize));
            }
        }
        return items;
    }

    private static void get(HttpUrl url, Answer answer) {
        // Every GET goes through request, so it carries the session header of the current account.
        call(request(url).build(), answer);
    }

    private static void send(Request request, final FavoriteCallback callback) {
        call(request, new Answer(callback::onFailure) {
            @Override
            void onAnswer(Response response, String text) {
                // The response text is the result, which can be empty for an edit that returns no
                // body.
                callback.onSuccess(text);
            }
        });
    }

    /** The pages' callbacks touch their views: answers are handed to them on the main thread. */
    private static void call(Request request, final Answer answer) {
        // enqueue runs the request on OkHttp's threads; each outcome is posted to the main handler
        // before any callback runs.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                mainHandler.post(() -> answer.onFailure(e));
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                final String text;
                try {
                    // The body is read on OkHttp's thread because string() blocks; a null body
                    // counts as empty text, and a read error is posted as a failure.
                    text = response.body() == null ? "" : response.body().string();
                } catch (final IOException e) {
                    mainHandler.post(() -> answer.onFailure(e));
                    return;
                }
                mainHandler.post(() -> {
                    // A non-2xx status fails with the status code and the body text in the
                    // message, even when that body would parse.
                    if (!response.isSuccessful()) {
                        answer.onFailure(new IOException("HTTP " + response.code() + " " + text));
                        return;
                    }
                    try {
                        // This also wraps the page's own callback, since onAnswer calls its
                        // onSuccess: an exception thrown from a page's onSuccess arrives at that
                        // page's onFailure.
                        answer.onAnswer(response, text);
                    } catch (Exception e) {
                        answer.onFailure(e);
                    }
                });
            }
        });
    }

    // endregion
}
