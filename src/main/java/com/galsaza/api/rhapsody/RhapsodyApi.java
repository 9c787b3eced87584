/*
 * Builds request URLs from a configured base, sends them through one shared loopj client, and
 * turns the JSON answers into model lists or single items. Reads go through get and the Answer
 * handler. get adds the Bearer header only to URLs under the secure base's /me/ path. Answer
 * decodes the body, sends parse errors down the failure path, and reports a 401 as a sign-out
 * before the failure. getList can store each parsed list of the user's in a map keyed by sourceId,
 * and load methods given useCache answer from that map without a request. Writes go through send
 * with a JSON body, and the page's own handler gets the raw answer.
 */
package com.galsaza.api.rhapsody;

import android.content.Context;

import com.galsaza.api.rhapsody.callback.DataLoadCallback;
import com.galsaza.api.rhapsody.callback.ItemCallback;
import com.galsaza.api.rhapsody.callback.KeyedItemCallback;
import com.galsaza.api.rhapsody.callback.SearchCallback;
import com.galsaza.model.message.login.EventType;
import com.galsaza.model.message.login.LoginStatus;
import com.galsaza.model.message.login.LoginStatusEvent;
import com.galsaza.model.music.cache.MusicCacheManager;
import com.galsaza.model.rhapsody.AlbumItem;
import com.galsaza.model.rhapsody.ArtistInfo;
import com.galsaza.model.rhapsody.ArtistItem;
import com.galsaza.model.rhapsody.ArtistItem2;
import com.galsaza.model.rhapsody.CatalogItem;
import com.galsaza.model.rhapsody.GenreItem;
import com.galsaza.model.rhapsody.Playlist;
import com.galsaza.model.rhapsody.PostItem;
import com.galsaza.model.rhapsody.RhapsodyArtistCategory;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Napster (Rhapsody) web API (v1) at the address of the setting {@code napster.api.base}. Catalog reads carry
 * the API key; the user's own lists ({@code me/...}) carry the access token of the speaker's account
 * (AccountManager, by the pages' sourceId) as a Bearer header. Lists answer as JSON arrays of the models' shapes.
 * <ul>
 * <li>catalog: tracks/top, tracks/{id}, albums/new, albums/top, albums/{id}, albums/{id}/tracks, artists/top,
 * artists/{id}, artists/{id}/bio, artists/{id}/albums, artists/{id}/tracks/top, artists/{id}/similar,
 * genres, genres/{id}, genres/{id}/{albums/new|albums/top|artists/top|posts|tracks/top|stations|playlists},
 * posts/featured, posts/{id}, playlists/{id}/tracks, search?q&amp;type&amp;limit</li>
 * <li>the user's: me/library/tracks, me/library/albums/{id}/tracks, me/favorites?type=track|album,
 * me/stations, me/playlists, me/playlists/{id}/tracks; writes POST {"id"} / {"name"}, DELETE .../{id},
 * PUT me/playlists/{id}/tracks {"ids"}</li>
 * </ul>
 * A read answered 401 (the token refused) tells the observing pages the account was signed out.
 * Answers arrive on the looper of the calling thread (loopj). The user's lists the option menus check are kept
 * per sourceId and handed out by the get... methods.
 */
public class RhapsodyApi {

    public static final String API_KEY = "YOUR_RHAPSODY_API_KEY";

    /**
     * The pages send several requests at once; loopj runs them all in one HttpContext, where a request could take up
     * another's connection after that one was released ("Connection has been shut down", the list stayed empty).
     * Each request gets a context of its own over the shared one.
     */
    private static final AsyncHttpClient client = new AsyncHttpClient() {
        @Override
        protected RequestHandle sendRequest(DefaultHttpClient http, HttpContext shared, HttpUriRequest request,
                                            String contentType, ResponseHandlerInterface handler, Context context) {
            // BasicHttpContext(shared) looks up an attribute in the shared context only when it
            // has no value of its own. Whatever a request sets during its run stays in its own
            // context, while the client's shared attributes still reach it.
            return super.sendRequest(http, new BasicHttpContext(shared), request, contentType, handler, context);
        }
    };

    /**
     * Holds the last list parsed for each sourceId, and a null sourceId is a valid HashMap key
     * here. Each successful load replaces the whole entry, and the get... methods and fromCache
     * read it.
     */
    private static final Map<String, List<CatalogItem>> libraryTracks = new HashMap<String, List<CatalogItem>>();
    private static final Map<String, List<CatalogItem>> favoriteTracks = new HashMap<String, List<CatalogItem>>();
    private static final Map<String, List<AlbumItem>> favoriteAlbums = new HashMap<String, List<AlbumItem>>();
    private static final Map<String, List<ArtistItem2>> stations = new HashMap<String, List<ArtistItem2>>();
    private static final Map<String, List<Playlist>> playlists = new HashMap<String, List<Playlist>>();

    /**
     * Turns one JSON object of an answer into a model. The models' fromJson methods are passed in
     * as method references, and read applies this to each object of an array.
     */
    interface Reader<T> {
        T read(JSONObject json);
    }

    public static String baseUrl() {
        return System.getProperty("napster.api.base", "http://api.rhapsody.com/v1");
    }

    /** The same setting for the user's own lists and the stations' tracks, which go over https without it. */
    public static String secureBaseUrl() {
        // Both methods read the same property, so get's test for the secure base plus /me/ works
        // whether or not the property is set.
        return System.getProperty("napster.api.base", "https://api.rhapsody.com/v1");
    }

    /** The image server's address (setting {@code napster.image.base}). */
    public static String imageBase() {
        return System.getProperty("napster.image.base", "http://direct.rhapsody.com/imageserver/v2");
    }

    /** The same setting for the playlists' pictures, which come from direct-ns without it. */
    public static String playlistImageBase() {
        return System.getProperty("napster.image.base", "http://direct-ns.rhapsody.com/imageserver/v2");
    }

    // region catalog

    public static void getTopTracks(int limit, int offset, DataLoadCallback<CatalogItem> callback) {
        // With no sourceId and no cache, only the callback gets the parsed list. getTopTracks(20,
        // 40, cb) asks base + "/tracks/top?apikey=…&limit=20&offset=40".
        getList(page("tracks/top", limit, offset), null, CatalogItem::fromJson, callback, null);
    }

    public static void loadTopTracks(int limit, int offset, DataLoadCallback<CatalogItem> callback) {
        // Same request as getTopTracks. getNewReleases and fetchAlbums below forward the same way
        // to getNewAlbums.
        getTopTracks(limit, offset, callback);
    }

    public static void loadTrack(String trackId, ItemCallback<CatalogItem> callback) {
        // getItem parses the answer as one JSON object, not an array. An answer that is not an
        // object reaches callback.onFailure with the parse error.
        getItem(catalog("tracks/" + trackId), null, CatalogItem::fromJson, callback);
    }

    public static void getNewAlbums(int limit, int offset, DataLoadCallback<AlbumItem> callback) {
        getList(page("albums/new", limit, offset), null, AlbumItem::fromJson, callback, null);
    }

    public static void getNewReleases(int limit, int offset, DataLoadCallback<AlbumItem> callback) {
        getNewAlbums(limit, offset, callback);
    }

    public static void fetchAlbums(int limit, int offset, DataLoadCallback<AlbumItem> callback) {
        getNewAlbums(limit, offset, callback);
    }

    public static void loadAlbums(int limit, int offset, DataLoadCallback<AlbumItem> callback) {
        getList(page("albums/top", limit, offset), null, AlbumItem::fromJson, callback, null);
    }

    /** An album with its tracks; the answer carries the album id asked for. */
    public static void loadAlbum(final String albumId, final KeyedItemCallback<AlbumItem, String> callback) {
        get(catalog("albums/" + albumId), null, new Answer() {
            @Override
            void onAnswer(String text) throws Exception {
                // Answer.onSuccess catches a parse error thrown here and reports it through
                // onFailure with the same albumId. A page loading several albums at once can then
                // tell which one failed.
                callback.onSuccess(AlbumItem.fromJson(new JSONObject(text)), albumId);
            }

            @Override
            void onFailure(Throwable error) {
                callback.onFailure(error, albumId);
            }
        });
    }

    /** An album's tracks: the user's library copy ({@code library}) or the catalog's. */
    public static void loadTracks(String sourceId, String albumId, boolean library,
                                  DataLoadCallback<CatalogItem> callback) {
        if (library) {
            // me(...) puts the library path under the secure base's /me/ prefix, so get adds the
            // Bearer token of the account sourceId names.
            getList(me("me/library/albums/" + albumId + "/tracks"), sourceId, CatalogItem::fromJson, callback, null);
        } else {
            // The catalog copy needs only the API key, so it goes without a token whatever
            // sourceId holds.
            getList(catalog("albums/" + albumId + "/tracks"), null, CatalogItem::fromJson, callback, null);
        }
    }

    public static void getPopularArtists(int limit, int offset, DataLoadCallback<ArtistItem> callback) {
        getList(page("artists/top", limit, offset), null, ArtistItem::fromJson, callback, null);
    }

    public static void getTopArtists(int limit, int offset, DataLoadCallback<ArtistItem> callback) {
        getPopularArtists(limit, offset, callback);
    }

    public static void getArtist(String artistId, ItemCallback<ArtistItem> callback) {
        getItem(catalog("artists/" + artistId), null, ArtistItem::fromJson, callback);
    }

    /** The artist's biography answer as it comes ({"bio": html}). */
    public static void getArtistBio(String artistId, final ItemCallback<String> callback) {
        get(catalog("artists/" + artistId + "/bio"), null, new Answer() {
            @Override
            void onAnswer(String text) {
                // The text goes on unparsed, so no JSON error can come from this read. The page
                // reads the bio field itself.
                callback.onSuccess(text);
            }

            @Override
            void onFailure(Throwable error) {
                callback.onFailure(error);
            }
        });
    }

    public static void getArtistAlbums(String artistId, int limit, DataLoadCallback<AlbumItem> callback) {
        // The offset is fixed at 0, so this always asks for the first page, and only limit changes
        // how many albums come.
        getList(page("artists/" + artistId + "/albums", limit, 0), null, AlbumItem::fromJson, callback, null);
    }

    public static void loadArtistAlbums(String artistId, int limit, DataLoadCallback<AlbumItem> callback) {
        getArtistAlbums(artistId, limit, callback);
    }

    public static void getArtistTopTracks(String artistId, int limit, int offset,
                                          DataLoadCallback<CatalogItem> callback) {
        getList(page("artists/" + artistId + "/tracks/top", limit, offset), null, CatalogItem::fromJson, callback,
                null);
    }

    public static void getSimilarArtists(String artistId, ItemCallback<RhapsodyArtistCategory> callback) {
        // The answer is one object read by RhapsodyArtistCategory.fromJson, not an array of
        // artists.
        getItem(catalog("artists/" + artistId + "/similar"), null, RhapsodyArtistCategory::fromJson, callback);
    }

    public static void getGenres(DataLoadCallback<ArtistInfo> callback) {
        // Each genre in the array is read with ArtistInfo.fromJson, not GenreItem. Only getGenre
        // fills GenreCache.
        getList(catalog("genres"), null, ArtistInfo::fromJson, callback, null);
    }

    public static void getGenre(String genreId, final ItemCallback<GenreItem> callback) {
        getItem(catalog("genres/" + genreId), null, GenreItem::fromJson, new ItemCallback<GenreItem>() {
            @Override
            public void onSuccess(GenreItem genre) {
                // The genre is stored before the caller hears of it, so the caller's onSuccess
                // already finds it in GenreCache. Loading the same id again replaces the earlier
                // entry instead of adding a second one.
                GenreCache.getInstance().add(genre);
                callback.onSuccess(genre);
            }

            @Override
            public void onFailure(Throwable error) {
                // A failed load leaves GenreCache as it was.
                callback.onFailure(error);
            }
        });
    }

    public static void loadAlbums(String genreId, int limit, DataLoadCallback<AlbumItem> callback) {
        getList(page("genres/" + genreId + "/albums/new", limit, 0), null, AlbumItem::fromJson, callback, null);
    }

    public static void getCatalogAlbums(String genreId, int limit, DataLoadCallback<AlbumItem> callback) {
        loadAlbums(genreId, limit, callback);
    }

    public static void loadTopAlbums(String genreId, int limit, DataLoadCallback<AlbumItem> callback) {
        getList(page("genres/" + genreId + "/albums/top", limit, 0), null, AlbumItem::fromJson, callback, null);
    }

    public static void loadArtists(String genreId, DataLoadCallback<ArtistItem2> callback) {
        // Unlike getGenreArtists, this sends no limit or offset and reads the entries as
        // ArtistItem2.
        getList(catalog("genres/" + genreId + "/artists/top"), null, ArtistItem2::fromJson, callback, null);
    }

    public static void getGenreArtists(String genreId, int limit, DataLoadCallback<ArtistItem> callback) {
        getList(page("genres/" + genreId + "/artists/top", limit, 0), null, ArtistItem::fromJson, callback, null);
    }

    public static void loadPosts(String genreId, int limit, DataLoadCallback<PostItem> callback) {
        getList(page("genres/" + genreId + "/posts", limit, 0), null, PostItem::fromJson, callback, null);
    }

    public static void loadGenreTracks(String genreId, int limit, int offset, DataLoadCallback<CatalogItem> callback) {
        getList(page("genres/" + genreId + "/tracks/top", limit, offset), null, CatalogItem::fromJson, callback,
                null);
    }

    public static void fetchStations(String genreId, DataLoadCallback<ArtistItem2> callback) {
        getList(catalog("genres/" + genreId + "/stations"), null, ArtistItem2::fromJson, callback, null);
    }

    public static void loadPlaylists(String genreId, int limit, DataLoadCallback<Playlist> callback) {
        getList(page("genres/" + genreId + "/playlists", limit, 0), null, Playlist::fromJson, callback, null);
    }

    public static void getFeaturedPosts(int limit, int offset, DataLoadCallback<PostItem> callback) {
        getList(page("posts/featured", limit, offset), null, PostItem::fromJson, callback, null);
    }

    /** A post with its albums, playlists, tags and related posts; the answer carries the post id asked for. */
    public static void loadItem(final String postId, final KeyedItemCallback<PostItem, String> callback,
                                boolean featured) {
        get(catalog("posts/" + postId), null, new Answer() {
            @Override
            void onAnswer(String text) throws Exception {
                // As with loadAlbum, a parse error also comes back with the postId it belongs to.
                callback.onSuccess(PostItem.fromJson(new JSONObject(text)), postId);
            }

            @Override
            void onFailure(Throwable error) {
                callback.onFailure(error, postId);
            }
        });
    }

    public static void getPostDetail(String postId, KeyedItemCallback<PostItem, String> callback, boolean featured) {
        loadItem(postId, callback, featured);
    }

    /**
     * A playlist's tracks by its id, an editorial playlist's or the user's own. The pages pass {@code useCache} on a
     * first load and not on the reload after a change; no copy of a playlist's tracks is kept, so both ask.
     */
    public static void loadTracks(String playlistId, DataLoadCallback<CatalogItem> callback, boolean useCache) {
        // The two-argument getPlaylistTracks sends the request. loadPlaylistTracks and the
        // three-argument getPlaylistTracks also lead here.
        getPlaylistTracks(playlistId, callback);
    }

    public static void loadPlaylistTracks(String playlistId, DataLoadCallback<CatalogItem> callback, boolean useCache) {
        loadTracks(playlistId, callback, useCache);
    }

    public static void getPlaylistTracks(String playlistId, DataLoadCallback<CatalogItem> callback, boolean useCache) {
        loadTracks(playlistId, callback, useCache);
    }

    public static void getPlaylistTracks(String playlistId, DataLoadCallback<CatalogItem> callback) {
        // The catalog path with the API key and no token is used for every playlist id, the user's
        // own included.
        getList(catalog("playlists/" + playlistId + "/tracks"), null, CatalogItem::fromJson, callback, null);
    }

    /** Search of one type (track, album, artist, playlist); the query comes URL-encoded. */
    public static void search(int limit, final String query, final String type, final SearchCallback callback) {
        // catalog already opened the query string with ?apikey, so the other parameters join with
        // &. search(10, "abc", "album", cb) asks base +
        // "/search?apikey=…&q=abc&type=album&limit=10", with query inserted as given.
        String url = catalog("search") + "&q=" + query + "&type=" + type + "&limit=" + limit;
        get(url, null, new Answer() {
            @Override
            void onAnswer(String text) throws Exception {
                JSONArray array = new JSONArray(text);
                List items;
                // The type picks the reader. Any value other than album, artist or playlist, track
                // included, is read as CatalogItem. The raw List lets one variable hold each
                // element type.
                if ("album".equals(type)) {
                    items = read(array, AlbumItem::fromJson);
                } else if ("artist".equals(type)) {
                    items = read(array, ArtistItem::fromJson);
                } else if ("playlist".equals(type)) {
                    items = read(array, Playlist::fromJson);
                } else {
                    items = read(array, CatalogItem::fromJson);
                }
                // type and query go back with the results, so a page running several searches can
                // match each answer to its search.
                callback.onResults(items, type, query);
            }

            @Override
            void onFailure(Throwable error) {
                callback.onFailure(error, query);
            }
        });
    }

    // endregion

    // region the user's lists (kept per sourceId for the option menus)

    public static List<CatalogItem> getLibraryTracks(String sourceId, int limit, int offset) {
        // Returns the list the last successful load stored for this sourceId, or null if there was
        // none. No request is made.
        return libraryTracks.get(sourceId);
    }

    public static void loadLibraryTracks(String sourceId, int limit, int offset, DataLoadCallback<CatalogItem> callback) {
        // This overload passes useCache false, so it always sends a request and refreshes the
        // stored list.
        loadLibraryTracks(sourceId, limit, offset, callback, false);
    }

    public static void loadLibraryTracks(String sourceId, int limit, int offset, DataLoadCallback<CatalogItem> callback,
                                         boolean useCache) {
        // When useCache is set and a list is stored, the callback gets it at once, before this
        // method returns, and no request goes out. Otherwise the answer is parsed, stored under
        // sourceId, and then handed to the callback.
        if (!fromCache(libraryTracks.get(sourceId), useCache, callback)) {
            getList(mePage("me/library/tracks", limit, offset), sourceId, CatalogItem::fromJson, callback,
                    cache(libraryTracks, sourceId));
        }
    }

    public static List<CatalogItem> getFavoriteTracks(String sourceId, int limit, int offset) {
        return favoriteTracks.get(sourceId);
    }

    public static void loadFavoriteTracks(String sourceId, int limit, int offset, DataLoadCallback<CatalogItem> callback,
                                          boolean useCache) {
        if (!fromCache(favoriteTracks.get(sourceId), useCache, callback)) {
            // mePage already opened the query with ?limit, so the type joins with &. A limit of 50
            // and an offset of 0 give .../me/favorites?limit=50&offset=0&type=track.
            getList(mePage("me/favorites", limit, offset) + "&type=track", sourceId, CatalogItem::fromJson, callback,
                    cache(favoriteTracks, sourceId));
        }
    }

    public static List<AlbumItem> getFavoriteAlbums(String sourceId) {
        return favoriteAlbums.get(sourceId);
    }

    public static void loadFavoriteAlbums(String sourceId, DataLoadCallback<AlbumItem> callback) {
        loadFavoriteAlbums(sourceId, callback, false);
    }

    public static void loadFavoriteAlbums(String sourceId, DataLoadCallback<AlbumItem> callback, boolean useCache) {
        if (!fromCache(favoriteAlbums.get(sourceId), useCache, callback)) {
            // With no paging parameters, the type filter has to open the query string with ?.
            getList(me("me/favorites") + "?type=album", sourceId, AlbumItem::fromJson, callback,
                    cache(favoriteAlbums, sourceId));
        }
    }

    public static List<ArtistItem2> getStations(String sourceId) {
        return stations.get(sourceId);
    }

    public static void loadStations(String sourceId, DataLoadCallback<ArtistItem2> callback) {
        // There is no useCache check, so stations are always fetched, and each successful answer
        // replaces the stored list.
        getList(me("me/stations"), sourceId, ArtistItem2::fromJson, callback, cache(stations, sourceId));
    }

    public static void getPlaylists(String sourceId, DataLoadCallback<Playlist> callback, boolean useCache) {
        if (!fromCache(playlists.get(sourceId), useCache, callback)) {
            getList(me("me/playlists"), sourceId, Playlist::fromJson, callback, cache(playlists, sourceId));
        }
    }

    /** The user's playlist of that name (null when there is none). */
    public static void loadPlaylist(String sourceId, final String name, final ItemCallback<Playlist> callback) {
        // useCache false forces a fresh request, which also refreshes the stored playlists for
        // this sourceId before the name search runs.
        getPlaylists(sourceId, new DataLoadCallback<Playlist>() {
            @Override
            public void onSuccess(List<Playlist> items) {
                Playlist found = null;
                // The first case-sensitive exact match wins, and playlists with a null name are
                // skipped. With no match the callback gets null, not a failure.
                for (Playlist playlist : items) {
                    if (playlist.name != null && playlist.name.equals(name)) {
                        found = playlist;
                        break;
                    }
                }
                callback.onSuccess(found);
            }

            @Override
            public void onFailure(Throwable error) {
                callback.onFailure(error);
            }
        }, false);
    }

    public static void createPlaylist(String sourceId, String name, final ItemCallback<Playlist> callback) {
        // This uses a plain loopj handler instead of Answer, so a 401 reaches the caller as a
        // failure without the sign-out event. The stored playlists are not changed here.
        send("POST", me("me/playlists"), sourceId, object("name", name), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                try {
                    // A null body makes new String throw, and a body that is not JSON makes the
                    // parse throw. Both end in onFailure, so the callback hears just one outcome.
                    callback.onSuccess(Playlist.fromJson(new JSONObject(new String(body))));
                } catch (Exception e) {
                    callback.onFailure(e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
                callback.onFailure(error);
            }
        });
    }

    // endregion

    // region writes (the pages' loopj handlers get the raw answer)

    public static void addFavoriteAlbum(String sourceId, String albumId, AsyncHttpResponseHandler handler) {
        // Tracks and albums share the favorites path, and both add methods send the same {"id":
        // ...} body shape.
        send("POST", me("me/favorites"), sourceId, object("id", albumId), handler);
    }

    public static void removeFavoriteAlbum(String sourceId, String albumId, AsyncHttpResponseHandler handler) {
        send("DELETE", me("me/favorites/" + albumId), sourceId, null, handler);
    }

    public static void addFavoriteTrack(String sourceId, Context context, String trackId,
                                        AsyncHttpResponseHandler handler) {
        send("POST", me("me/favorites"), sourceId, object("id", trackId), handler);
    }

    public static void removeFavoriteTrack(String sourceId, String trackId, AsyncHttpResponseHandler handler) {
        send("DELETE", me("me/favorites/" + trackId), sourceId, null, handler);
    }

    /** Answers the favourite entry of that track (an empty answer when it is not a favourite). */
    public static void checkFavoriteTrack(String sourceId, String trackId, AsyncHttpResponseHandler handler) {
        // The request goes straight to the client with the Bearer header, bypassing get and
        // Answer. The page's handler gets the raw status and body, and a 401 posts no sign-out
        // event.
        client.get(null, me("me/favorites/" + trackId), auth(sourceId), null, handler);
    }

    public static void addStation(String sourceId, String artistId, AsyncHttpResponseHandler handler) {
        send("POST", me("me/stations"), sourceId, object("id", artistId), handler);
    }

    public static void removeStation(String sourceId, String artistId, AsyncHttpResponseHandler handler) {
        send("DELETE", me("me/stations/" + artistId), sourceId, null, handler);
    }

    public static void addTrackToLibrary(String sourceId, String trackId, AsyncHttpResponseHandler handler) {
        send("POST", me("me/library/tracks"), sourceId, object("id", trackId), handler);
    }

    public static void removeTrackFromLibrary(String sourceId, String trackId, AsyncHttpResponseHandler handler) {
        send("DELETE", me("me/library/tracks/" + trackId), sourceId, null, handler);
    }

    public static void addTrackToPlaylist(String sourceId, String trackId, String playlistId,
                                          AsyncHttpResponseHandler handler) {
        // This sends one id as {"id": trackId}. addTracksToPlaylist posts several as {"ids":
        // [...]} to the same path.
        send("POST", me("me/playlists/" + playlistId + "/tracks"), sourceId, object("id", trackId), handler);
    }

    public static void addTracksToPlaylist(String sourceId, List<CatalogItem> tracks, String playlistId,
                                           AsyncHttpResponseHandler handler) {
        send("POST", me("me/playlists/" + playlistId + "/tracks"), sourceId, ids(tracks), handler);
    }

    /** Replaces the playlist's tracks with these, in this order. */
    public static void savePlaylist(String sourceId, List<CatalogItem> tracks, String playlistId,
                                    AsyncHttpResponseHandler handler) {
        // ids keeps the list's order. A null or empty list sends {"ids": []}.
        send("PUT", me("me/playlists/" + playlistId + "/tracks"), sourceId, ids(tracks), handler);
    }

    public static void clearPlaylist(String sourceId, String playlistId, AsyncHttpResponseHandler handler) {
        // This targets the playlist's /tracks path, while deletePlaylist sends DELETE to the
        // playlist's own path.
        send("DELETE", me("me/playlists/" + playlistId + "/tracks"), sourceId, null, handler);
    }

    public static void deletePlaylist(String sourceId, String playlistId, AsyncHttpResponseHandler handler) {
        send("DELETE", me("me/playlists/" + playlistId), sourceId, null, handler);
    }

    // endregion

    // region requests

    private static String catalog(String path) {
        // The API key is always the first query parameter, so callers append more with &.
        // catalog("genres") gives base + "/genres?apikey=…".
        return baseUrl() + "/" + path + "?apikey=" + API_KEY;
    }

    private static String page(String path, int limit, int offset) {
        return catalog(path) + "&limit=" + limit + "&offset=" + offset;
    }

    private static String me(String path) {
        // The URL gets no key and no query string, because the Authorization header identifies the
        // user. mePage and the callers add the ? themselves.
        return secureBaseUrl() + "/" + path;
    }

    private static String mePage(String path, int limit, int offset) {
        return me(path) + "?limit=" + limit + "&offset=" + offset;
    }

    private static Header[] auth(String sourceId) {
        // The token is the data field of the account getAccount returns, and getAccount falls back
        // to the current account when this sourceId has none saved. The header is built when the
        // request is made, so later requests use a token saved later.
        return new Header[]{new BasicHeader("Authorization",
                "Bearer " + AccountManager.getInstance().getAccount(sourceId).data)};
    }

    private static JSONObject object(String key, String value) {
        JSONObject json = new JSONObject();
        try {
            json.put(key, value);
        } catch (Exception e) {
            // a String key and value always go in
        }
        return json;
    }

    private static JSONObject ids(List<CatalogItem> tracks) {
        JSONArray array = new JSONArray();
        // A null list gives an empty array instead of a failure. The tracks' order is kept, and
        // savePlaylist depends on that.
        if (tracks != null) {
            for (CatalogItem track : tracks) {
                array.put(track.id);
            }
        }
        JSONObject json = new JSONObject();
        try {
            json.put("ids", array);
        } catch (Exception e) {
            // a JSONArray always goes in
        }
        return json;
    }

    private static void send(String method, String url, String sourceId, JSONObject body,
                             AsyncHttpResponseHandler handler) {
        StringEntity entity = null;
        if (body != null) {
            try {
                // If the entity cannot be built, the handler hears a failure with status 0 and no
                // request is sent.
                entity = new StringEntity(body.toString(), "UTF-8");
            } catch (Exception e) {
                handler.onFailure(0, null, null, e);
                return;
            }
        }
        // Any method other than DELETE or PUT goes out as POST. DELETE carries no body, so the
        // entity is not used for it.
        if ("DELETE".equals(method)) {
            client.delete(null, url, auth(sourceId), handler);
        } else if ("PUT".equals(method)) {
            client.put(null, url, auth(sourceId), entity, "application/json", handler);
        } else {
            client.post(null, url, auth(sourceId), entity, "application/json", handler);
        }
    }

    /**
     * Every read uses this base. It turns loopj's byte-level callbacks into either one text answer
     * or one Throwable, so the read methods only have to parse.
     */
    private abstract static class Answer extends AsyncHttpResponseHandler {
        abstract void onAnswer(String text) throws Exception;

        abstract void onFailure(Throwable error);

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] body) {
            try {
                // A missing body becomes an empty string. Any exception from onAnswer comes back
                // through onFailure, including one thrown by the caller's own onSuccess, so that
                // caller then also hears onFailure.
                onAnswer(body == null ? "" : new String(body, "UTF-8"));
            } catch (Exception e) {
                onFailure(e);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
            // Only status 401 counts as a sign-out, and its event is posted before the caller's
            // failure callback runs. Every other status just fails.
            if (statusCode == 401) {
                signedOut();
            }
            onFailure(error);
        }
    }

    /**
     * The service no longer takes the account's token (signed out elsewhere, or by the speaker): the pages
     * observing MusicCacheManager hear a Napster login-status event with loggedIn false.
     */
    static void signedOut() {
        MusicCacheManager.getInstance().postEvent(
                new LoginStatusEvent(EventType.Type_Napster_Login_Status, new LoginStatus(false)));
    }

    /** GET with the user's token when a sourceId (or, for me/ paths without one, the current account) applies. */
    private static void get(String url, String sourceId, Answer answer) {
        // This prefix test decides whether the request is authenticated. URLs built by me(...)
        // match it, and catalog URLs have no /me/ right after the base, so they go without
        // headers.
        if (url.startsWith(secureBaseUrl() + "/me/")) {
            client.get(null, url, auth(sourceId), null, answer);
        } else {
            client.get(url, answer);
        }
    }

    private static <T> List<T> read(JSONArray array, Reader<T> reader) {
        List<T> items = new ArrayList<T>();
        for (int i = 0; i < array.length(); i++) {
            // optJSONObject returns null for elements that are not objects, and those are skipped.
            // For [{...}, 5, {...}], two items come back.
            JSONObject json = array.optJSONObject(i);
            if (json != null) {
                items.add(reader.read(json));
            }
        }
        return items;
    }

    private static <T> void getList(String url, String sourceId, final Reader<T> reader,
                                    final DataLoadCallback<T> callback, final Cache<T> cache) {
        get(url, sourceId, new Answer() {
            @Override
            void onAnswer(String text) throws Exception {
                // The answer has to be a JSON array. An object or an empty body fails in parsing
                // and goes to onFailure before the cache or callback sees anything, so a failed
                // load keeps the list stored earlier.
                List<T> items = read(new JSONArray(text), reader);
                // The list is stored before the callback runs, so anything the callback triggers
                // already sees the new list through the get... methods.
                if (cache != null) {
                    cache.put(items);
                }
                // callback may be null, and the list is still fetched and stored.
                if (callback != null) {
                    callback.onSuccess(items);
                }
            }

            @Override
            void onFailure(Throwable error) {
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        });
    }

    private static <T> void getItem(String url, String sourceId, final Reader<T> reader,
                                    final ItemCallback<T> callback) {
        get(url, sourceId, new Answer() {
            @Override
            void onAnswer(String text) throws Exception {
                callback.onSuccess(reader.read(new JSONObject(text)));
            }

            @Override
            void onFailure(Throwable error) {
                callback.onFailure(error);
            }
        });
    }

    private interface Cache<T> {
        void put(List<T> items);
    }

    /**
     * The cache binds the map and the sourceId of the request. An answer is filed under that
     * sourceId even if another account becomes current while it is on its way.
     */
    private static <T> Cache<T> cache(final Map<String, List<T>> lists, final String sourceId) {
        return new Cache<T>() {
            @Override
            public void put(List<T> items) {
                // Different requests' answers can write into the same map, so the write is
                // synchronized on that map.
                synchronized (lists) {
                    lists.put(sourceId, items);
                }
            }
        };
    }

    private static <T> boolean fromCache(List<T> items, boolean useCache, DataLoadCallback<T> callback) {
        // An empty list counts as stored, so with useCache an empty list is handed back and no
        // request is made.
        if (!useCache || items == null) {
            return false;
        }
        if (callback != null) {
            // This returns true even when the callback is null, so the caller still skips the
            // request.
            callback.onSuccess(items);
        }
        return true;
    }

    // endregion
}
