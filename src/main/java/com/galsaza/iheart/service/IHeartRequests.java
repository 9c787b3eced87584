/*
 * Calls the iHeartRadio web API and turns its JSON answers into model objects or lists for
 * callbacks. Account requests add the profileId and sessionId of the current speaker's user, or a
 * given speaker's user, through session. Catalogue requests go through fetch: it GETs a path,
 * reads its "items" array with Gson into the element type taken from the callback's declared
 * generic type, and may keep the list in cachedLists. Favourites are kept per speaker uuid. A page
 * read at offset 0 replaces the stored list, later pages are appended, and any add or delete for
 * the current speaker drops the stored list. Artist sublabels are cached the same way in
 * sublabels.
 */
package com.galsaza.iheart.service;

import android.content.Context;

import com.galsaza.api.iheart.AccountManager;
import com.galsaza.app.WAApplication;
import com.galsaza.model.iheart.ClientInfo;
import com.galsaza.model.iheart.CreateUserResult;
import com.galsaza.model.iheart.IHeartUserInfo;
import com.galsaza.model.iheart.SkipCounts;
import com.galsaza.model.iheart.station.FavoriteItem;
import com.galsaza.model.iheartradio.data.RadioCategory;
import com.galsaza.utils.http.HttpClient;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Requests to the iHeartRadio web API for the account signed in on the current speaker (its
 * profileId and sessionId, from AccountManager). The API's address is a setting: the system
 * property "iheart.api.base", else the preference "base" of "iheart_api".
 */
public class IHeartRequests {

    /**
     * hasNextPage is the server's "hasMore" flag, false on a cache hit, or an explicit flag chosen
     * by the caller of list or keyedList.
     */
    public interface ListCallback<T> {
        void onSuccess(List<T> list, boolean hasNextPage);

        void onFailure(Throwable error);
    }

    public interface KeyedListCallback<T, K> {
        void onSuccess(K key, List<T> list, boolean hasNextPage);

        void onFailure(K key, Throwable error);
    }

    /**
     * cached is true when the value came from the sublabels map without a request.
     */
    public interface KeyedValueCallback<K> {
        void onSuccess(K key, String value, boolean cached);

        void onFailure(Throwable error, K key);
    }

    /**
     * complete is the inverse of the page flag: true when there is no next page.
     */
    public interface FavoritesCallback {
        void onSuccess(List list, boolean complete);

        void onFailure(Exception e);
    }

    /**
     * The default onFailure ignores the error, so a subclass only has to handle success.
     */
    public static abstract class ResultCallback {
        public abstract void onSuccess(Object result);

        public void onFailure(Throwable error) {
        }
    }

    public interface RegisterClientCallback {
        void onSuccess(ClientInfo clientInfo);

        void onFailure(Throwable error);
    }

    public interface CreateUserCallback {
        void onSuccess(CreateUserResult result);

        void onFailure(String errorMessage);
    }

    /** Favourite stations by speaker uuid, as last read. */
    private static final Map<String, List> favorites = Collections.synchronizedMap(new HashMap<String, List>());

    /**
     * The system property wins over the preference, and the preference falls back to the public
     * API address.
     */
    public static String getBaseUrl() {
        String base = System.getProperty("iheart.api.base");
        if (base == null || base.length() == 0) {
            base = WAApplication.instance.getSharedPreferences("iheart_api", Context.MODE_PRIVATE)
                    .getString("base", "https://api.iheart.com");
        }
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }

    /**
     * A null uuid selects AccountManager's default user. A missing user still yields a query with
     * empty values, "profileId=&sessionId=", rather than an error.
     */
    private static String session(String deviceUuid) {
        IHeartUserInfo user = deviceUuid == null ? AccountManager.getInstance().getUserInfo()
                : AccountManager.getInstance().getUserInfo(deviceUuid);
        String profileId = user == null ? "" : user.profileId;
        String sessionId = user == null ? "" : user.sessionId;
        return "profileId=" + profileId + "&sessionId=" + sessionId;
    }

    private static String currentUuid() {
        return WAApplication.instance.currentDevice == null ? null : WAApplication.instance.currentDevice.uuid;
    }

    /** Skips left today and on the station: a SkipCounts handed to onSuccess. */
    public static void getSkipCounts(String stationId, String songId, String hostId, final ResultCallback callback) {
        // stationId, songId and hostId are appended without encoding.
        String url = getBaseUrl() + "/api/v1/subscription/getStationSkips?" + session(currentUuid())
                + "&stationId=" + stationId + "&songId=" + songId + "&hostId=" + hostId;
        HttpClient.get(url, new HttpClient.Callback<String>() {
            @Override
            public void onSuccess2(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    SkipCounts counts = new SkipCounts();
                    // Missing counts read as 0 skips left.
                    counts.dailySkipsLeft = json.optInt("dailySkipsRemaining", 0);
                    counts.stationSkipsLeft = json.optInt("stationSkipsRemaining", 0);
                    callback.onSuccess(counts);
                } catch (Exception e) {
                    callback.onFailure(e);
                }
            }

            @Override
            public void onError2(Exception exp) {
                callback.onFailure(exp);
            }
        });
    }

    /** The favourite stations (FavoriteItem) as last read for the speaker. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> getCachedFavorites(String deviceUuid) {
        // A null uuid or an unknown speaker gives an empty list. Otherwise a copy is returned, so
        // callers may change it without touching the cache.
        List list = deviceUuid == null ? null : favorites.get(deviceUuid);
        return list == null ? new ArrayList<T>() : new ArrayList<T>(list);
    }

    /**
     * Reads the favourite stations of the speaker's account (FavoriteItem), a page at a time; the
     * list is kept for getCachedFavorites.
     */
    public static <T> void getFavoriteStations(final String deviceUuid, int limit, final int offset, boolean cached,
                                               final ListCallback<T> callback) {
        // A cache hit answers at once with hasNextPage false and sends no request.
        if (cached && favorites.containsKey(deviceUuid)) {
            callback.onSuccess(IHeartRequests.<T>getCachedFavorites(deviceUuid), false);
            return;
        }
        // Each entry is parsed as a FavoriteItem whatever T is, and then cast to T.
        final Type type = FavoriteItem.class;
        String url = getBaseUrl() + "/api/v1/profile/getFavorites?" + session(deviceUuid)
                + "&limit=" + limit + "&offset=" + offset;
        HttpClient.get(url, new HttpClient.Callback<String>() {
            @Override
            public void onSuccess2(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    JSONArray array = json.optJSONArray("favorites");
                    List<T> list = new ArrayList<T>();
                    Gson gson = new Gson();
                    for (int i = 0; array != null && i < array.length(); i++) {
                        list.add((T) gson.fromJson(array.getJSONObject(i).toString(), type));
                    }
                    // Pages after the first are appended to the stored list. For example, a read
                    // at offset 0 then one at offset 20 leave both pages stored, while the
                    // callback gets only the new page. A new read at offset 0 starts the stored
                    // list over.
                    if (offset > 0) {
                        List<T> all = IHeartRequests.<T>getCachedFavorites(deviceUuid);
                        all.addAll(list);
                        favorites.put(deviceUuid, all);
                    } else {
                        favorites.put(deviceUuid, list);
                    }
                    callback.onSuccess(list, json.optBoolean("hasMore", false));
                } catch (Exception e) {
                    callback.onFailure(e);
                }
            }

            @Override
            public void onError2(Exception exp) {
                callback.onFailure(exp);
            }
        });
    }

    /**
     * Splits the session string back into name and value pairs so profileId and sessionId travel
     * as form fields with the station fields. For example, "profileId=7&sessionId=ab" gives the
     * pairs profileId=7 and sessionId=ab.
     */
    private static void changeFavorite(String action, String stationType, String stationId, HttpClient.Callback callback) {
        String uuid = currentUuid();
        List<HttpClient.NameValue> args = new ArrayList<HttpClient.NameValue>();
        for (String pair : session(uuid).split("&")) {
            String[] kv = pair.split("=", 2);
            // The limit of 2 keeps any "=" inside a value, and a pair without "=" gets an empty
            // value.
            args.add(new HttpClient.NameValue(kv[0], kv.length > 1 ? kv[1] : ""));
        }
        args.add(new HttpClient.NameValue("stationType", stationType));
        args.add(new HttpClient.NameValue("stationId", stationId));
        // The current speaker's stored favourites are dropped before the POST is sent, so the next
        // cached read fetches them again whether or not the change succeeds.
        if (uuid != null) {
            favorites.remove(uuid);
        }
        HttpClient.post(getBaseUrl() + "/api/v1/profile/" + action, callback, null, args);
    }

    /** Adds a custom or podcast station (type as the caller names it) to the favourites. */
    public static void addFavorite(String stationType, String stationId, HttpClient.Callback callback) {
        changeFavorite("addFavorites", stationType, stationId, callback);
    }

    /** Adds a live station to the favourites. */
    public static void addFavoriteLive(String stationId, HttpClient.Callback callback) {
        changeFavorite("addFavorites", "LR", stationId, callback);
    }

    public static void deleteFavorite(String stationType, String stationId, HttpClient.Callback callback) {
        changeFavorite("deleteFavorites", stationType, stationId, callback);
    }

    // region catalogue

    private static final Map<String, List> cachedLists = Collections.synchronizedMap(new HashMap<String, List>());
    private static final Map<String, String> sublabels = Collections.synchronizedMap(new HashMap<String, String>());

    /** The i-th type argument a callback object was declared with (e.g. KeyedListCallback&lt;SongItem, String&gt;). */
    private static Type typeArgument(Object callback, int i) {
        if (callback != null) {
            for (Type t : callback.getClass().getGenericInterfaces()) {
                if (t instanceof ParameterizedType) {
                    return ((ParameterizedType) t).getActualTypeArguments()[i];
                }
            }
        }
        // Without a declared type argument, Gson parses each item as a Map.
        return Map.class;
    }

    private interface Items {
        void onItems(List items, boolean hasMore);

        void onError(Exception e);
    }

    /** GETs path and reads the "items" array into the type, keeping it under cacheKey. */
    private static void fetch(String path, final Type type, final String cacheKey, boolean cached, final Items out) {
        // A cache hit returns a copy of the stored list with hasMore false. A null cacheKey never
        // hits and never stores.
        if (cached && cacheKey != null && cachedLists.containsKey(cacheKey)) {
            out.onItems(new ArrayList(cachedLists.get(cacheKey)), false);
            return;
        }
        HttpClient.get(getBaseUrl() + path, new HttpClient.Callback<String>() {
            @Override
            public void onSuccess2(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    JSONArray array = json.optJSONArray("items");
                    List list = new ArrayList();
                    Gson gson = new Gson();
                    for (int i = 0; array != null && i < array.length(); i++) {
                        list.add(gson.fromJson(array.getJSONObject(i).toString(), type));
                    }
                    if (cacheKey != null) {
                        // The stored list is the very list passed to out below. Later hits hand
                        // out copies of it.
                        cachedLists.put(cacheKey, list);
                    }
                    out.onItems(list, json.optBoolean("hasMore", false));
                } catch (Exception e) {
                    out.onError(e);
                }
            }

            @Override
            public void onError2(Exception exp) {
                out.onError(exp);
            }
        });
    }

    private static <T> void list(String path, String cacheKey, boolean cached, final ListCallback<T> callback) {
        // The element type comes from the callback object itself, so an untyped callback gets
        // maps.
        list(path, typeArgument(callback, 0), cacheKey, cached, null, callback);
    }

    /** As list, into that type; flag, when given, is what the callback's boolean gets instead of the server's hasMore. */
    private static <T> void list(String path, Type type, String cacheKey, boolean cached, final Boolean flag,
                                 final ListCallback<T> callback) {
        fetch(path, type, cacheKey, cached, new Items() {
            public void onItems(List items, boolean hasMore) {
                if (callback != null) {
                    // An explicit flag overrides the server's hasMore, on cache hits too.
                    callback.onSuccess(items, flag != null ? flag : hasMore);
                }
            }

            public void onError(Exception e) {
                if (callback != null) {
                    callback.onFailure(e);
                }
            }
        });
    }

    private static <T> void keyedList(String path, final String key, boolean cached, final KeyedListCallback<T, String> callback) {
        keyedList(path, key, cached, null, callback);
    }

    private static <T> void keyedList(String path, final String key, boolean cached, final Boolean flag,
                                      final KeyedListCallback<T, String> callback) {
        // The request path doubles as the cache key, so each distinct genre, category or search
        // query keeps its own list.
        fetch(path, typeArgument(callback, 0), path, cached, new Items() {
            public void onItems(List items, boolean hasMore) {
                if (callback != null) {
                    callback.onSuccess(key, items, flag != null ? flag : hasMore);
                }
            }

            public void onError(Exception e) {
                if (callback != null) {
                    callback.onFailure(key, e);
                }
            }
        });
    }

    private static String enc(String s) {
        try {
            // A null input is encoded as an empty value.
            return java.net.URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return "";
        }
    }

    public static <T> void getLiveRadioGenres(boolean cached, ListCallback<T> callback) {
        // The three genre lists always parse as RadioCategory and are stored under "liveGenres",
        // "customGenres" and "podcastGenres", which the getCached methods below read.
        list("/api/v2/content/liveRadioGenres", RadioCategory.class, "liveGenres", cached, null, callback);
    }

    public static <T> void getCustomRadioGenres(boolean cached, ListCallback<T> callback) {
        list("/api/v2/content/customRadioGenres", RadioCategory.class, "customGenres", cached, null, callback);
    }

    public static <T> void getPodcastGenres(boolean cached, ListCallback<T> callback) {
        list("/api/v2/content/podcastGenres", RadioCategory.class, "podcastGenres", cached, null, callback);
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> getCachedLiveRadioGenres() {
        // Returns a copy of the stored genres, or an empty list before the first successful read.
        List l = cachedLists.get("liveGenres");
        return l == null ? new ArrayList<T>() : new ArrayList<T>(l);
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> getCachedCustomRadioGenres() {
        List l = cachedLists.get("customGenres");
        return l == null ? new ArrayList<T>() : new ArrayList<T>(l);
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> getCachedPodcastGenres() {
        List l = cachedLists.get("podcastGenres");
        return l == null ? new ArrayList<T>() : new ArrayList<T>(l);
    }

    public static <T> void getPerfectFor(ListCallback<T> callback) {
        // The cache is never read here (cached is false), but each answer is still stored under
        // "perfectFor".
        list("/api/v2/content/perfectFor", "perfectFor", false, callback);
    }

    public static <T> void getForYou(String userId, int offset, int limit, boolean cached, ListCallback<T> callback) {
        // A null cache key means recommendations are never stored, so cached has no effect for
        // this call.
        list("/api/v2/recs/" + enc(userId) + "?offset=" + offset + "&limit=" + limit, null, cached, callback);
    }

    /** A page of a show's episodes from offset; the callback's boolean is cached (true: a further page, to append). */
    public static <T> void getPodcastEpisodes(String showId, int offset, int limit, boolean cached, ListCallback<T> callback) {
        list("/api/v2/content/podcasts/" + enc(showId) + "/episodes?offset=" + offset + "&limit=" + limit,
                typeArgument(callback, 0), null, cached, cached, callback);
    }

    public static <T> void getLiveRadioByGenre(String genre, boolean cached, KeyedListCallback<T, String> callback) {
        keyedList("/api/v2/content/liveStations?genre=" + enc(genre), genre, cached, callback);
    }

    public static <T> void getCustomByGenre(String genreId, boolean cached, KeyedListCallback<T, String> callback) {
        keyedList("/api/v2/content/customStations?genreId=" + enc(genreId), genreId, cached, callback);
    }

    public static <T> void getPodcastsByCategory(String categoryId, boolean cached, KeyedListCallback<T, String> callback) {
        keyedList("/api/v2/content/podcasts?categoryId=" + enc(categoryId), categoryId, cached, callback);
    }

    private static <T> void search(String type, String query, int offset, int limit, boolean more,
                                   KeyedListCallback<T, String> callback) {
        // Searches pass cached=false, so a request is always sent, though the answer is still
        // stored under its path. more replaces the server's hasMore in the callback.
        keyedList("/api/v2/search?type=" + type + "&keywords=" + enc(query) + "&offset=" + offset + "&limit=" + limit,
                query, false, more, callback);
    }

    public static <T> void searchStations(String q, int offset, int limit, boolean more, KeyedListCallback<T, String> cb) {
        search("stations", q, offset, limit, more, cb);
    }

    public static <T> void searchArtists(String q, int offset, int limit, boolean more, KeyedListCallback<T, String> cb) {
        search("artists", q, offset, limit, more, cb);
    }

    public static <T> void searchSongs(String q, int offset, int limit, boolean more, KeyedListCallback<T, String> cb) {
        search("tracks", q, offset, limit, more, cb);
    }

    public static <T> void searchPodcasts(String q, int offset, int limit, boolean more, KeyedListCallback<T, String> cb) {
        search("podcasts", q, offset, limit, more, cb);
    }

    /** The artist's line under a station name ("sublabel"), as last read. */
    public static String getCachedArtistSublabel(String artistId) {
        return sublabels.get(artistId);
    }

    public static void getArtistSublabel(final String artistId, boolean cached, final KeyedValueCallback<String> callback) {
        // A hit reports the stored sublabel with cached=true. An empty stored value also counts as
        // a hit.
        if (cached && sublabels.containsKey(artistId)) {
            callback.onSuccess(artistId, sublabels.get(artistId), true);
            return;
        }
        HttpClient.get(getBaseUrl() + "/api/v2/content/artists/" + enc(artistId), new HttpClient.Callback<String>() {
            @Override
            public void onSuccess2(String result) {
                try {
                    // A missing "sublabel" is stored and reported as "", so a later cached call
                    // will not ask again.
                    String value = new JSONObject(result).optString("sublabel", "");
                    sublabels.put(artistId, value);
                    callback.onSuccess(artistId, value, false);
                } catch (Exception e) {
                    callback.onFailure(e, artistId);
                }
            }

            @Override
            public void onError2(Exception exp) {
                callback.onFailure(exp, artistId);
            }
        });
    }

    /** Makes (or finds) the custom station of an artist; the callback gets the answer text. */
    public static void getRadioStationId(String artistId, String trackId, String name, HttpClient.Callback callback) {
        List<HttpClient.NameValue> args = new ArrayList<HttpClient.NameValue>();
        args.add(new HttpClient.NameValue("artistId", artistId == null ? "" : artistId));
        args.add(new HttpClient.NameValue("trackId", trackId == null ? "" : trackId));
        // The session goes in the query string, while artistId and trackId go in the form body;
        // null ids are sent as empty values.
        HttpClient.post(getBaseUrl() + "/api/v1/catalog/createArtistStation?" + session(currentUuid()), callback, null, args);
    }

    /** The station of a featured entry; the callback gets the answer text. */
    public static void getFeaturedRadioStationId(String entryId, HttpClient.Callback callback) {
        // The session is sent for the current speaker's user, and the callback gets the answer
        // unparsed.
        HttpClient.get(getBaseUrl() + "/api/v2/content/featured/" + enc(entryId) + "?" + session(currentUuid()), callback);
    }

    /** The favourites as last read (see getFavoriteStations). */
    public static <T> List<T> getFavorites(String deviceUuid) {
        return getCachedFavorites(deviceUuid);
    }

    /** Reads the favourites again; the callback (may be null) gets the list. */
    public static void getFavorites(String deviceUuid, int limit, int offset, boolean cached, final FavoritesCallback callback) {
        getFavoriteStations(deviceUuid, limit, offset, cached, new ListCallback<Object>() {
            public void onSuccess(List<Object> list, boolean hasNextPage) {
                if (callback != null) {
                    // Translates the page flag: hasNextPage false becomes complete true.
                    callback.onSuccess(list, !hasNextPage);
                }
            }

            public void onFailure(Throwable error) {
                if (callback != null) {
                    // A non-Exception Throwable is wrapped, because FavoritesCallback accepts only
                    // Exception.
                    callback.onFailure(error instanceof Exception ? (Exception) error : new Exception(error));
                }
            }
        });
    }

    public static void requestFavorites(String deviceUuid, int limit, int offset, boolean cached, FavoritesCallback callback) {
        getFavorites(deviceUuid, limit, offset, cached, callback);
    }

    // endregion

    // region account

    /** This install's id for the API, made once and kept. */
    private static String deviceId() {
        // The id is generated once per install and saved in the same preferences file as the
        // "base" setting.
        android.content.SharedPreferences prefs =
                WAApplication.instance.getSharedPreferences("iheart_api", Context.MODE_PRIVATE);
        String id = prefs.getString("deviceId", null);
        if (id == null) {
            id = java.util.UUID.randomUUID().toString();
            // commit writes synchronously, so the id is saved before it is sent in the request.
            prefs.edit().putString("deviceId", id).commit();
        }
        return id;
    }

    /** Registers this install as a radio client; the answer's deviceId and sessionId in a ClientInfo. */
    public static void registerRadioClient(final RegisterClientCallback callback) {
        List<HttpClient.NameValue> args = new ArrayList<HttpClient.NameValue>();
        args.add(new HttpClient.NameValue("deviceName", android.os.Build.MODEL));
        args.add(new HttpClient.NameValue("oauthUuid", deviceId()));
        HttpClient.post(getBaseUrl() + "/api/v1/account/registerClient", new HttpClient.Callback<String>() {
            @Override
            public void onSuccess2(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    ClientInfo info = new ClientInfo();
                    info.deviceId = json.optString("deviceId");
                    info.sessionId = json.optString("sessionId");
                    callback.onSuccess(info);
                } catch (Exception e) {
                    callback.onFailure(e);
                }
            }

            @Override
            public void onError2(Exception exp) {
                callback.onFailure(exp);
            }
        }, null, args);
    }

    /**
     * Opens a new account; onSuccess gets its profileId and sessionId, onFailure the API's error
     * message (or the failure's).
     */
    public static void createUser(String email, String password, String zipCode, String birthYear,
                                  final CreateUserCallback callback) {
        List<HttpClient.NameValue> args = new ArrayList<HttpClient.NameValue>();
        args.add(new HttpClient.NameValue("userName", email));
        args.add(new HttpClient.NameValue("password", password));
        args.add(new HttpClient.NameValue("zipCode", zipCode));
        args.add(new HttpClient.NameValue("birthYear", birthYear));
        HttpClient.post(getBaseUrl() + "/api/v1/account/createUser", new HttpClient.Callback<String>() {
            @Override
            public void onSuccess2(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    CreateUserResult user = new CreateUserResult();
                    user.profileId = json.optString("profileId");
                    user.sessionId = json.optString("sessionId");
                    // The API can answer without an HTTP error yet with no session. That case is
                    // treated as a failure so onSuccess always gets a non-empty sessionId.
                    if (user.sessionId.length() == 0) {
                        JSONArray errors = json.optJSONArray("errors");
                        // The message comes from the first entry of "errors" when that array is
                        // present and not empty. Otherwise it is "error", and failing that
                        // "message", which is "" when neither exists.
                        callback.onFailure(errors != null && errors.length() > 0
                                ? errors.getJSONObject(0).optString("message") : json.optString("error", json.optString("message")));
                        return;
                    }
                    callback.onSuccess(user);
                } catch (Exception e) {
                    // onFailure receives only the message text, which may be null for some
                    // exceptions.
                    callback.onFailure(e.getMessage());
                }
            }

            @Override
            public void onError2(Exception exp) {
                callback.onFailure(exp.getMessage());
            }
        }, null, args);
    }

    // endregion
}
