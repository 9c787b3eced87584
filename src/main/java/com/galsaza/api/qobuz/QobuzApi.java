/*
 * Wraps the Qobuz JSON API and the speaker's sign-in commands. Each catalogue method builds a URL
 * with url, which adds the app id and the current account's token, and may add the picked genres
 * through genres. It then passes the URL and a Parser to get. get sends the request with OkHttp,
 * reads the body and, on the main thread, either reports a failure with the HTTP code or passes
 * the parsed list to onSuccess. The private parsers turn {items, total} sections into model
 * objects. Sign-in and sign-out go through DeviceChannel to the current speaker instead.
 */
package com.galsaza.api.qobuz;

import android.os.Handler;
import android.os.Looper;

import com.galsaza.app.WAApplication;
import com.galsaza.model.qobuz.QobuzItem;
import com.galsaza.model.qobuz.QobuzTrack;
import com.galsaza.model.qobuz.QobuzUser;
import com.galsaza.model.qobuz.album.AlbumContent;
import com.galsaza.model.qobuz.album.AlbumInfo;
import com.galsaza.model.qobuz.artist.Artist;
import com.galsaza.model.qobuz.params.TrackParams;
import com.galsaza.model.qobuz.purchases.AlbumGroup;
import com.galsaza.model.qobuz.search.AlbumsResult;
import com.galsaza.model.qobuz.search.ArtistsResult;
import com.galsaza.model.qobuz.search.PlaylistsResult;
import com.galsaza.model.qobuz.search.SearchResult;
import com.galsaza.model.qobuz.search.SimilarArtistItem;
import com.galsaza.model.qobuz.search.TracksResult;
import com.galsaza.service.DeviceChannel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The Qobuz catalogue and account (JSON API 0.2) at the address of the setting
 * {@code qobuz.api.base}; requests carry the app id (setting {@code qobuz.app.id}) and the token of
 * the account the speaker signed in with. Sign-in and sign-out go through the speaker (commands
 * "Qobuz:login:&lt;user&gt;:&lt;password as encoded&gt;:&lt;extra&gt;" and "Qobuz:logout"). Answers
 * arrive on OkHttp's thread; the pages post to their own handlers.
 */
public class QobuzApi {

    /**
     * Results always arrive as a list: detail, search and purchase calls wrap one aggregate
     * object, and calls without a parser give an empty list.
     */
    public abstract static class QobuzApiCallback {
        public abstract void onSuccess(List<QobuzItem> items);

        /**
         * errorCode is the HTTP status, or 0 when the request failed before a status arrived; a
         * parse failure carries 200. Subclasses may override either method, since onFailure
         * forwards to onError, which ignores the error.
         */
        public void onFailure(Throwable error, int errorCode) {
            onError(error, errorCode);
        }

        public void onError(Throwable error, int errorCode) {
        }
    }

    /**
     * Forwards the same way as QobuzApiCallback: onFailure defaults to onError, which ignores the
     * error.
     */
    public abstract static class LoginCallback {
        public abstract void onSuccess(QobuzUser user);

        public void onFailure(Throwable error) {
            onError(error);
        }

        public void onError(Throwable error) {
        }
    }

    /**
     * Turns a successful response body into the list handed to onSuccess; any exception it throws
     * becomes onFailure with code 200.
     */
    private interface Parser {
        List<QobuzItem> parse(JSONObject json) throws Exception;
    }

    private static final OkHttpClient client = new OkHttpClient();
    /**
     * Every answer and failure is posted here, so callbacks run on the main thread whichever
     * thread OkHttp used.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static String baseUrl() {
        // When the system property is unset, the base defaults to the public 0.2 JSON endpoint.
        return System.getProperty("qobuz.api.base", "https://www.qobuz.com/api.json/0.2");
    }

    // ---- sign-in (through the speaker)

    public static void login(String service, String user, String password, String extra, final LoginCallback callback) {
        // The speaker is addressed by the current device's uuid and answers with JSON text, which
        // onAnswer parses.
        sendCommand(service + ":login:" + user + ":" + password + ":" + extra, new DeviceChannel.Answer() {
            @Override
            public void onAnswer(String text) throws Exception {
                JSONObject json = new JSONObject(text);
                String token = json.optString("user_auth_token");
                // Success needs code "0" and a non-empty user_auth_token. Anything else fails with
                // the answer's message, or with "login refused" when there is none.
                if (!"0".equals(json.optString("code")) || token.length() == 0) {
                    callback.onFailure(new IOException(json.optString("message", "login refused")));
                    return;
                }
                JSONObject account = json.optJSONObject("user");
                QobuzUser qobuzUser = new QobuzUser();
                qobuzUser.authToken = token;
                // The same token goes into both fields; url reads authToken when it builds each
                // request.
                qobuzUser.userAuthToken = token;
                // Account details are optional; without a user object the account holds only its
                // token and its other fields keep the model's defaults.
                if (account != null) {
                    qobuzUser.userId = account.optString("id");
                    qobuzUser.displayName = account.optString("display_name");
                    // The email falls back to the login name when email is absent.
                    qobuzUser.email = account.optString("email", account.optString("login"));
                    JSONObject credential = account.optJSONObject("credential");
                    qobuzUser.credential = credential == null ? "" : credential.optString("label");
                }
                // The user is passed on without being saved or made current in PlayerManager, so
                // requests built before that keep the previous token.
                callback.onSuccess(qobuzUser);
            }

            @Override
            public void onFailure(Throwable error) {
                callback.onFailure(error);
            }
        });
    }

    public static void logout(String service, final LoginCallback callback) {
        // Any answer from the speaker counts as a successful logout; its text is not examined.
        sendCommand(service + ":logout", new DeviceChannel.Answer() {
            @Override
            public void onAnswer(String text) {
                // The account is read before it is cleared, so the callback still gets the user
                // who signed out. setCurrentUser(null) leaves the copy saved in prefs, so the next
                // getUserInfo loads that copy again.
                QobuzUser user = PlayerManager.getInstance().getUserInfo();
                PlayerManager.getInstance().setCurrentUser(null);
                callback.onSuccess(user);
            }

            @Override
            public void onFailure(Throwable error) {
                callback.onFailure(error);
            }
        });
    }

    private static void sendCommand(String command, DeviceChannel.Answer answer) {
        // With no current device a null uuid is passed, and DeviceChannel decides what happens
        // then.
        DeviceChannel.ask(WAApplication.instance.currentDevice == null ? null : WAApplication.instance.currentDevice.uuid, command, answer);
    }

    // ---- home pages (filtered by the genres picked in the genre filter)

    public static void getNewReleases(int limit, int offset, QobuzApiCallback callback) {
        // Unlike its siblings, this method takes limit before offset, and it passes them on in
        // featuredAlbums' offset, limit order.
        featuredAlbums("new-releases", offset, limit, AlbumInfo.class, callback);
    }

    public static void getSelectedAlbums(int offset, int limit, QobuzApiCallback callback) {
        // The type string picks which featured list album/getFeatured returns; the four album
        // lists share the genre filter and the AlbumInfo parsing.
        featuredAlbums("editor-picks", offset, limit, AlbumInfo.class, callback);
    }

    public static void getDownloadCharts(int offset, int limit, QobuzApiCallback callback) {
        featuredAlbums("best-sellers", offset, limit, AlbumInfo.class, callback);
    }

    public static void loadCharts(int offset, int limit, QobuzApiCallback callback) {
        featuredAlbums("most-streamed", offset, limit, AlbumInfo.class, callback);
    }

    /**
     * Featured artists are filtered by the picked genres, as the album lists are, and read from
     * the artists section.
     */
    public static void getFeaturedArtists(int offset, int limit, QobuzApiCallback callback) {
        get(genres(url("artist/getFeatured")).addQueryParameter("offset", "" + offset)
                .addQueryParameter("limit", "" + limit), new Parser() {
            @Override
            public List<QobuzItem> parse(JSONObject json) {
                return artists(json.optJSONObject("artists"), SimilarArtistItem.class);
            }
        }, callback);
    }

    /**
     * Featured editor-picked playlists, each read into a QobuzTrack, the model this class uses for
     * playlists.
     */
    public static void getPlaylists(int offset, int limit, QobuzApiCallback callback) {
        get(genres(url("playlist/getFeatured")).addQueryParameter("type", "editor-picks")
                .addQueryParameter("offset", "" + offset).addQueryParameter("limit", "" + limit), new Parser() {
            @Override
            public List<QobuzItem> parse(JSONObject json) {
                return playlists(json.optJSONObject("playlists"), QobuzTrack.class);
            }
        }, callback);
    }

    /** The catalogue's genres (genre.AlbumItem, selected as kept by PlayerManager). */
    public static void getGenres(QobuzApiCallback callback) {
        get(url("genre/list"), new Parser() {
            @Override
            public List<QobuzItem> parse(JSONObject json) {
                List<QobuzItem> list = new ArrayList<QobuzItem>();
                JSONArray items = items(json.optJSONObject("genres"));
                // The picked ids are split once per answer, so each selected flag matches the
                // filter as it was stored at that moment; a stored "112,64" marks genres 112 and
                // 64.
                List<String> picked = splitIds(PlayerManager.getInstance().getSelectedGenreIds());
                for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.optJSONObject(i);
                    com.galsaza.model.qobuz.genre.AlbumItem genre = new com.galsaza.model.qobuz.genre.AlbumItem();
                    // Genre ids stay strings here and are matched as text against the split picked
                    // ids.
                    genre.id = o.optString("id");
                    genre.name = o.optString("name");
                    genre.title = genre.name;
                    genre.selected = picked.contains(genre.id);
                    list.add(genre);
                }
                return list;
            }
        }, callback);
    }

    /**
     * kind lets the caller choose an AlbumInfo subclass; each caller in this class passes
     * AlbumInfo itself.
     */
    private static void featuredAlbums(String type, int offset, int limit, final Class<? extends AlbumInfo> kind,
                                       QobuzApiCallback callback) {
        get(genres(url("album/getFeatured")).addQueryParameter("type", type)
                .addQueryParameter("offset", "" + offset).addQueryParameter("limit", "" + limit), new Parser() {
            @Override
            public List<QobuzItem> parse(JSONObject json) throws Exception {
                return albums(json.optJSONObject("albums"), kind);
            }
        }, callback);
    }

    /**
     * genre_ids is added only when some genres are picked, so an empty filter means no genre
     * restriction; the stored comma-joined string is sent unchanged.
     */
    private static HttpUrl.Builder genres(HttpUrl.Builder url) {
        String ids = PlayerManager.getInstance().getSelectedGenreIds();
        if (ids != null && ids.length() > 0) {
            url.addQueryParameter("genre_ids", ids);
        }
        return url;
    }

    // ---- albums and artists

    public static void getAlbumDetail(String albumId, QobuzApiCallback callback) {
        get(url("album/get").addQueryParameter("album_id", albumId), new Parser() {
            @Override
            public List<QobuzItem> parse(JSONObject json) throws Exception {
                AlbumContent content = new AlbumContent();
                album(json, content.info);
                // The first goodie's url, when there is one, becomes the album's url; any further
                // goodies are ignored.
                JSONArray goodies = json.optJSONArray("goodies");
                if (goodies != null && goodies.length() > 0) {
                    content.info.url = goodies.optJSONObject(0).optString("url");
                }
                // The album info is passed so tracks without their own album object take its id,
                // title, image and genre, and its artist when they also lack a performer.
                content.tracks = tracks(json.optJSONObject("tracks"), TrackParams.class, content.info);
                // singletonList is fixed-size, so the caller cannot add to the returned list.
                return Collections.<QobuzItem>singletonList(content);
            }
        }, callback);
    }

    /** Albums like the genre given. */
    public static void getSimilarAlbums(String genreId, int offset, int limit, QobuzApiCallback callback) {
        // Both similar-album calls use album/getSimilar and differ only in sending genre_id or
        // album_id.
        similar("genre_id", genreId, offset, limit, callback);
    }

    /** Albums like the album given. */
    public static void loadAlbums(String albumId, int offset, int limit, QobuzApiCallback callback) {
        similar("album_id", albumId, offset, limit, callback);
    }

    private static void similar(String key, String id, int offset, int limit, QobuzApiCallback callback) {
        get(url("album/getSimilar").addQueryParameter(key, id).addQueryParameter("offset", "" + offset)
                .addQueryParameter("limit", "" + limit), new Parser() {
            @Override
            public List<QobuzItem> parse(JSONObject json) throws Exception {
                return albums(json.optJSONObject("albums"), AlbumInfo.class);
            }
        }, callback);
    }

    /** artist/get with a page of its albums (extra "albums"). */
    public static void getArtist(String artistId, String extra, int offset, int limit, QobuzApiCallback callback) {
        get(url("artist/get").addQueryParameter("artist_id", artistId).addQueryParameter("extra", extra)
                .addQueryParameter("offset", "" + offset).addQueryParameter("limit", "" + limit), new Parser() {
            @Override
            public List<QobuzItem> parse(JSONObject json) throws Exception {
                Artist artist = new Artist();
                artist.id = json.optString("id");
                artist.artistId = artist.id;
                artist.name = json.optString("name");
                artist.title = artist.name;
                artist.imageUrl = image(json);
                // albums_count is stored as text, and is "0" when absent.
                artist.albumCount = "" + json.optInt("albums_count");
                JSONObject biography = json.optJSONObject("biography");
                artist.biographyText = biography == null ? "" : biography.optString("content");
                // A missing albums section gives an empty album list rather than a failure.
                artist.albums = albums(json.optJSONObject("albums"), AlbumInfo.class);
                return Collections.<QobuzItem>singletonList(artist);
            }
        }, callback);
    }

    public static void getArtistAlbums(String artistId, String extra, int offset, int limit, QobuzApiCallback callback) {
        // Sends the same request as getArtist; the albums are read from the returned Artist.
        getArtist(artistId, extra, offset, limit, callback);
    }

    public static void getSimilarArtists(String artistId, int offset, int limit, QobuzApiCallback callback) {
        get(url("artist/getSimilarArtists").addQueryParameter("artist_id", artistId)
                .addQueryParameter("offset", "" + offset).addQueryParameter("limit", "" + limit), new Parser() {
            @Override
            public List<QobuzItem> parse(JSONObject json) {
                // Similar artists go through the same artist parser as featured artists and search
                // hits.
                return artists(json.optJSONObject("artists"), SimilarArtistItem.class);
            }
        }, callback);
    }

    // ---- search

    public static void search(int offset, int limit, String query, QobuzApiCallback callback) {
        get(url("catalog/search").addQueryParameter("query", query).addQueryParameter("offset", "" + offset)
                .addQueryParameter("limit", "" + limit), new Parser() {
            @Override
            public List<QobuzItem> parse(JSONObject json) throws Exception {
                SearchResult result = new SearchResult();
                JSONObject albums = json.optJSONObject("albums");
                JSONObject tracks = json.optJSONObject("tracks");
                JSONObject artists = json.optJSONObject("artists");
                JSONObject playlists = json.optJSONObject("playlists");
                // The focus section is only counted; its items are not parsed.
                JSONObject other = json.optJSONObject("focus");
                for (QobuzItem item : albums(albums, AlbumInfo.class)) {
                    // Each item is cast back to the class just passed to the parser, so the cast
                    // matches what was built.
                    result.albums.items.add((AlbumInfo) item);
                }
                result.albums.total = total(albums);
                for (QobuzItem item : tracks(tracks, TrackParams.class, null)) {
                    result.tracks.items.add((TrackParams) item);
                }
                result.tracks.total = total(tracks);
                for (QobuzItem item : artists(artists, SimilarArtistItem.class)) {
                    result.artists.items.add((SimilarArtistItem) item);
                }
                result.artists.total = total(artists);
                for (QobuzItem item : playlists(playlists, QobuzTrack.class)) {
                    result.playlists.items.add((QobuzTrack) item);
                }
                result.playlists.total = total(playlists);
                result.other.total = total(other);
                // hasOther counts focus results by total only, and hasResults leaves them out, so
                // a search with only focus hits reports no results.
                result.hasAlbums = !result.albums.items.isEmpty();
                result.hasTracks = !result.tracks.items.isEmpty();
                result.hasArtists = !result.artists.items.isEmpty();
                result.hasPlaylists = !result.playlists.items.isEmpty();
                result.hasOther = result.other.total > 0;
                result.hasResults = result.hasAlbums || result.hasTracks || result.hasArtists || result.hasPlaylists;
                return Collections.<QobuzItem>singletonList(result);
            }
        }, callback);
    }

    /**
     * Each type-specific search wraps one page and its total in a single result object, so the
     * see-all pages read both from one item.
     */
    public static void searchTracks(String query, int offset, int limit, QobuzApiCallback callback) {
        searchType("tracks", query, offset, limit, new Parser() {
            @Override
            public List<QobuzItem> parse(JSONObject json) throws Exception {
                TracksResult result = new TracksResult();
                for (QobuzItem item : tracks(json.optJSONObject("tracks"), TrackParams.class, null)) {
                    result.items.add((TrackParams) item);
                }
                result.total = total(json.optJSONObject("tracks"));
                return Collections.<QobuzItem>singletonList(result);
            }
        }, callback);
    }

    public static void searchPlaylists(String query, int offset, int limit, QobuzApiCallback callback) {
        searchType("playlists", query, offset, limit, new Parser() {
            @Override
            public List<QobuzItem> parse(JSONObject json) {
                PlaylistsResult result = new PlaylistsResult();
                for (QobuzItem item : playlists(json.optJSONObject("playlists"), QobuzTrack.class)) {
                    result.items.add((QobuzTrack) item);
                }
                result.total = total(json.optJSONObject("playlists"));
                return Collections.<QobuzItem>singletonList(result);
            }
        }, callback);
    }

    /**
     * The page the search's "see all artists" row opens (SeeAllAlbumsFragment) asks for this:
     * a page of artists.
     */
    public static void searchArtists(String query, int offset, int limit, QobuzApiCallback callback) {
        searchType("artists", query, offset, limit, new Parser() {
            @Override
            public List<QobuzItem> parse(JSONObject json) {
                ArtistsResult result = new ArtistsResult();
                for (QobuzItem item : artists(json.optJSONObject("artists"), SimilarArtistItem.class)) {
                    result.items.add((SimilarArtistItem) item);
                }
                result.total = total(json.optJSONObject("artists"));
                return Collections.<QobuzItem>singletonList(result);
            }
        }, callback);
    }

    /**
     * The page the search's "see all albums" row opens (SeeAllArtistsFragment) asks for this:
     * a page of albums.
     */
    public static void searchAlbums(String query, int offset, int limit, QobuzApiCallback callback) {
        searchType("albums", query, offset, limit, new Parser() {
            @Override
            public List<QobuzItem> parse(JSONObject json) throws Exception {
                AlbumsResult result = new AlbumsResult();
                for (QobuzItem item : albums(json.optJSONObject("albums"), AlbumInfo.class)) {
                    result.items.add((AlbumInfo) item);
                }
                result.total = total(json.optJSONObject("albums"));
                return Collections.<QobuzItem>singletonList(result);
            }
        }, callback);
    }

    /**
     * The endpoint is the type without its last letter plus /search: "albums" gives album/search
     * and "tracks" gives track/search.
     */
    private static void searchType(String type, String query, int offset, int limit, Parser parser, QobuzApiCallback callback) {
        get(url(type.substring(0, type.length() - 1) + "/search").addQueryParameter("query", query)
                .addQueryParameter("offset", "" + offset).addQueryParameter("limit", "" + limit), parser, callback);
    }

    // ---- favourites

    /** The user's favourites of a type: "tracks", "albums", "artists". */
    public static void getFavorites(final String type, QobuzApiCallback callback) {
        get(url("favorite/getUserFavorites").addQueryParameter("type", type).addQueryParameter("offset", "0")
                .addQueryParameter("limit", "500"), new Parser() {
            // The request fixes offset 0 and limit 500, so only the first 500 favourites arrive.
            @Override
            public List<QobuzItem> parse(JSONObject json) throws Exception {
                if ("albums".equals(type)) {
                    return albums(json.optJSONObject("albums"), AlbumInfo.class);
                } else if ("artists".equals(type)) {
                    return artists(json.optJSONObject("artists"), SimilarArtistItem.class);
                }
                // Any type other than albums or artists is read as tracks; when the answer has no
                // tracks section, the result is an empty list.
                return tracks(json.optJSONObject("tracks"), TrackParams.class, null);
            }
        }, callback);
    }

    /**
     * Sends the same request as getFavorites.
     */
    public static void fetchList(String type, QobuzApiCallback callback) {
        getFavorites(type, callback);
    }

    /** favorite/create with key track_ids, album_ids or artist_ids. */
    public static void addFavorite(String key, String ids, QobuzApiCallback callback) {
        get(url("favorite/create").addQueryParameter(key, ids), null, callback);
    }

    /**
     * The add and delete aliases all map to favorite/create or favorite/delete; they pass no
     * parser, so success delivers an empty list.
     */
    public static void addFavorites(String key, String ids, QobuzApiCallback callback) {
        addFavorite(key, ids, callback);
    }

    public static void deleteFavorite(String key, String ids, QobuzApiCallback callback) {
        get(url("favorite/delete").addQueryParameter(key, ids), null, callback);
    }

    public static void deleteFavorites(String key, String ids, QobuzApiCallback callback) {
        deleteFavorite(key, ids, callback);
    }

    public static void removeFavorite(String key, String ids, QobuzApiCallback callback) {
        // removeFavorite is another alias for deleting favourites; compare removeItem, which
        // unsubscribes from a playlist.
        deleteFavorite(key, ids, callback);
    }

    // ---- purchases

    /** The purchased albums: one AlbumGroup of albums. */
    public static void getPurchases(QobuzApiCallback callback) {
        // Both kinds of purchase come from one endpoint; the type picks both the query value and
        // the section that is parsed.
        purchases("albums", callback);
    }

    /** The purchased tracks: one AlbumGroup of tracks. */
    public static void getUserPurchases(QobuzApiCallback callback) {
        purchases("tracks", callback);
    }

    private static void purchases(final String type, QobuzApiCallback callback) {
        get(url("purchase/getUserPurchases").addQueryParameter("type", type).addQueryParameter("limit", "500"), new Parser() {
            @Override
            public List<QobuzItem> parse(JSONObject json) throws Exception {
                AlbumGroup group = new AlbumGroup();
                // The section is named after the type: "albums" is read as AlbumInfo and anything
                // else as tracks, and total comes from the same section.
                JSONObject section = json.optJSONObject(type);
                group.total = total(section);
                group.items = "albums".equals(type) ? albums(section, AlbumInfo.class)
                        : tracks(section, TrackParams.class, null);
                return Collections.<QobuzItem>singletonList(group);
            }
        }, callback);
    }

    // ---- playlists

    /** The user's playlists (owned and subscribed); their ids of the owned ones go to PlayerManager's state. */
    public static void loadPlaylists(final boolean ownedOnly, QobuzApiCallback callback) {
        get(url("playlist/getUserPlaylists").addQueryParameter("limit", "500"), new Parser() {
            @Override
            public List<QobuzItem> parse(JSONObject json) {
                List<QobuzItem> all = playlists(json.optJSONObject("playlists"), QobuzTrack.class);
                List<QobuzItem> list = new ArrayList<QobuzItem>();
                List<String> owned = new ArrayList<String>();
                // Ownership is decided by comparing each playlist's owner id with the current
                // account's userId.
                String userId = PlayerManager.getInstance().getUserInfo().userId;
                for (QobuzItem item : all) {
                    QobuzTrack playlist = (QobuzTrack) item;
                    // With ownedOnly true and playlists owned by A, B and A, where A is the user,
                    // the list gets the two owned by A and the state holds their two keys. With
                    // false all three are listed, but the state still holds only those two.
                    boolean mine = playlist.ownerId.equals(userId);
                    if (mine) {
                        owned.add(playlist.playlistKey);
                    }
                    if (mine || !ownedOnly) {
                        list.add(playlist);
                    }
                }
                // The owned ids replace the state's list on every load, whatever ownedOnly was, so
                // later checks see the latest answer.
                PlayerManager.getInstance().getState().playlistIds = owned;
                return list;
            }
        }, callback);
    }

    public static void getUserPlaylists(boolean ownedOnly, QobuzApiCallback callback) {
        loadPlaylists(ownedOnly, callback);
    }

    /** playlist/get with its tracks. */
    public static void getPlaylist(String extra, String playlistId, QobuzApiCallback callback) {
        get(url("playlist/get").addQueryParameter("playlist_id", playlistId).addQueryParameter("extra", extra)
                .addQueryParameter("limit", "500"), new Parser() {
            @Override
            public List<QobuzItem> parse(JSONObject json) throws Exception {
                // Only the tracks come back; the playlist's own fields in the answer are not read.
                return tracks(json.optJSONObject("tracks"), TrackParams.class, null);
            }
        }, callback);
    }

    /** A new playlist holding the tracks of the album given. */
    public static void createPlaylist(String name, String description, int isPublic, int isCollaborative,
                                      String fromAlbumId, QobuzApiCallback callback) {
        get(create(name, description, isPublic, isCollaborative).addQueryParameter("album_id", fromAlbumId), null, callback);
    }

    /** A new playlist holding the tracks given ("1,2,3"). */
    public static void addTracksToPlaylist(String name, String description, int isPublic, int isCollaborative,
                                           String trackIds, QobuzApiCallback callback) {
        get(create(name, description, isPublic, isCollaborative).addQueryParameter("track_ids", trackIds), null, callback);
    }

    /**
     * The flags arrive as ints and only 1 counts as true, so 2 sends "false"; updatePlaylist takes
     * booleans instead.
     */
    private static HttpUrl.Builder create(String name, String description, int isPublic, int isCollaborative) {
        return url("playlist/create").addQueryParameter("name", name).addQueryParameter("description", description)
                .addQueryParameter("is_public", isPublic == 1 ? "true" : "false")
                .addQueryParameter("is_collaborative", isCollaborative == 1 ? "true" : "false");
    }

    /**
     * Adds to an existing playlist, whereas addTracksToPlaylist creates a new one from its
     * arguments.
     */
    public static void addTracksToExisting(String playlistId, String trackIds, QobuzApiCallback callback) {
        get(url("playlist/addTracks").addQueryParameter("playlist_id", playlistId).addQueryParameter("track_ids", trackIds),
                null, callback);
    }

    public static void updatePlaylist(String playlistId, String name, boolean isPublic, boolean isCollaborative,
                                      QobuzApiCallback callback) {
        get(url("playlist/update").addQueryParameter("playlist_id", playlistId).addQueryParameter("name", name)
                .addQueryParameter("is_public", "" + isPublic).addQueryParameter("is_collaborative", "" + isCollaborative),
                null, callback);
    }

    public static void deletePlaylist(String playlistId, QobuzApiCallback callback) {
        get(url("playlist/delete").addQueryParameter("playlist_id", playlistId), null, callback);
    }

    /**
     * deleteItem deletes the playlist; removeItem below only unsubscribes from it.
     */
    public static void deleteItem(String playlistId, QobuzApiCallback callback) {
        deletePlaylist(playlistId, callback);
    }

    public static void subscribePlaylist(String playlistId, QobuzApiCallback callback) {
        get(url("playlist/subscribe").addQueryParameter("playlist_id", playlistId), null, callback);
    }

    public static void unsubscribePlaylist(String playlistId, QobuzApiCallback callback) {
        get(url("playlist/unsubscribe").addQueryParameter("playlist_id", playlistId), null, callback);
    }

    public static void removeItem(String playlistId, QobuzApiCallback callback) {
        unsubscribePlaylist(playlistId, callback);
    }

    // ---- parsing

    private static JSONArray items(JSONObject section) {
        // A missing section or items array becomes an empty array, so each parser loops zero times
        // instead of failing.
        JSONArray items = section == null ? null : section.optJSONArray("items");
        return items == null ? new JSONArray() : items;
    }

    private static int total(JSONObject section) {
        // Falls back to the item count when the section has no total, so 12 items without a total
        // gives 12; a missing section gives 0.
        return section == null ? 0 : section.optInt("total", items(section).length());
    }

    private static String image(JSONObject json) {
        JSONObject image = json.optJSONObject("image");
        // An image object gives its large URL, else its small one, else ""; a plain string image
        // is used as it is, and neither form gives "".
        return image == null ? json.optString("image", "") : image.optString("large", image.optString("small", ""));
    }

    private static List<QobuzItem> albums(JSONObject section, Class<? extends AlbumInfo> kind) throws Exception {
        List<QobuzItem> list = new ArrayList<QobuzItem>();
        JSONArray items = items(section);
        for (int i = 0; i < items.length(); i++) {
            // newInstance needs a no-argument constructor the code can reach, and a non-object
            // entry throws on the next line; either failure ends the whole parse in onFailure.
            AlbumInfo album = kind.newInstance();
            album(items.getJSONObject(i), album);
            list.add(album);
        }
        return list;
    }

    private static void album(JSONObject json, AlbumInfo album) {
        album.id = json.optString("id");
        // The id is copied to albumId and itemId, and the title to name, so views that read any of
        // them agree.
        album.albumId = album.id;
        album.itemId = album.id;
        album.title = json.optString("title");
        album.name = album.title;
        album.imageUrl = image(json);
        JSONObject artist = json.optJSONObject("artist");
        if (artist != null) {
            album.artistId = artist.optString("id");
            album.artistName = artist.optString("name");
        }
        JSONObject genre = json.optJSONObject("genre");
        if (genre != null) {
            album.genreId = genre.optString("id");
            album.genreName = genre.optString("name");
            // The genre's id is appended to the genreIds list the model starts with, rather than
            // replacing it.
            album.genreIds.add(genre.optInt("id"));
        }
        album.trackCount = json.optInt("tracks_count");
        // mediaCount defaults to 1 when the answer lacks media_count; the bit depth and sample
        // rate default to 0.
        album.mediaCount = json.optInt("media_count", 1);
        album.duration = json.optLong("duration");
        album.bitDepth = json.optInt("maximum_bit_depth");
        album.sampleRate = json.optDouble("maximum_sampling_rate", 0);
        album.hiRes = json.optBoolean("hires");
        album.releaseDate = json.optString("released_at");
        JSONObject label = json.optJSONObject("label");
        album.labelName = label == null ? "" : label.optString("name");
        album.description = json.optString("description");
    }

    /**
     * Only album/get passes an album, which supplies fallbacks for tracks without their own album
     * object; the other callers pass null.
     */
    private static List<QobuzItem> tracks(JSONObject section, Class<? extends TrackParams> kind, AlbumInfo album)
            throws Exception {
        List<QobuzItem> list = new ArrayList<QobuzItem>();
        JSONArray items = items(section);
        for (int i = 0; i < items.length(); i++) {
            JSONObject json = items.getJSONObject(i);
            TrackParams track = kind.newInstance();
            track.id = json.optString("id");
            track.trackId = track.id;
            track.title = json.optString("title");
            track.name = track.title;
            track.duration = json.optLong("duration");
            track.trackNumber = json.optInt("track_number");
            track.hiRes = json.optBoolean("hires");
            JSONObject performer = json.optJSONObject("performer");
            if (performer != null) {
                track.artistId = performer.optString("id");
                track.artistName = performer.optString("name");
            }
            JSONObject trackAlbum = json.optJSONObject("album");
            if (trackAlbum != null) {
                track.albumId = trackAlbum.optString("id");
                track.albumTitle = trackAlbum.optString("title");
                track.imageUrl = image(trackAlbum);
                JSONObject genre = trackAlbum.optJSONObject("genre");
                if (genre != null) {
                    track.genreId = genre.optString("id");
                    track.genreIds.add(genre.optInt("id"));
                }
            } else if (album != null) {
                track.albumId = album.albumId;
                track.albumTitle = album.title;
                track.imageUrl = album.imageUrl;
                track.genreId = album.genreId;
                track.genreIds.addAll(album.genreIds);
                if (performer == null) {
                    track.artistId = album.artistId;
                    track.artistName = album.artistName;
                }
            }
            list.add(track);
        }
        return list;
    }

    /**
     * The id fills id, artistId and artistKey alike. This method declares no checked exceptions,
     * so reflection errors are rethrown unchecked; get still reports them as parse failures.
     */
    private static List<QobuzItem> artists(JSONObject section, Class<? extends SimilarArtistItem> kind) {
        List<QobuzItem> list = new ArrayList<QobuzItem>();
        JSONArray items = items(section);
        for (int i = 0; i < items.length(); i++) {
            JSONObject json = items.optJSONObject(i);
            try {
                SimilarArtistItem artist = kind.newInstance();
                artist.id = json.optString("id");
                artist.artistId = artist.id;
                artist.artistKey = artist.id;
                artist.name = json.optString("name");
                artist.title = artist.name;
                artist.imageUrl = image(json);
                artist.albumsCount = json.optInt("albums_count");
                list.add(artist);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return list;
    }

    /**
     * The id doubles as playlistId and playlistKey; loadPlaylists records playlistKey as the owned
     * id.
     */
    private static List<QobuzItem> playlists(JSONObject section, Class<? extends QobuzTrack> kind) {
        List<QobuzItem> list = new ArrayList<QobuzItem>();
        JSONArray items = items(section);
        for (int i = 0; i < items.length(); i++) {
            JSONObject json = items.optJSONObject(i);
            try {
                QobuzTrack playlist = kind.newInstance();
                playlist.id = json.optString("id");
                playlist.playlistId = playlist.id;
                playlist.playlistKey = playlist.id;
                playlist.name = json.optString("name");
                playlist.title = playlist.name;
                playlist.description = json.optString("description");
                JSONObject owner = json.optJSONObject("owner");
                if (owner != null) {
                    playlist.ownerId = owner.optString("id");
                    playlist.ownerName = owner.optString("name");
                }
                JSONArray images = json.optJSONArray("images");
                // The images array is sized to the answer's list, or 0 when absent, and its first
                // entry becomes imageUrl, else "".
                playlist.images = new String[images == null ? 0 : images.length()];
                for (int j = 0; j < playlist.images.length; j++) {
                    playlist.images[j] = images.optString(j);
                }
                playlist.imageUrl = playlist.images.length > 0 ? playlist.images[0] : "";
                // The track count and duration are kept as text, "0" when absent.
                playlist.tracksCount = "" + json.optInt("tracks_count");
                playlist.duration = "" + json.optLong("duration");
                playlist.isPublic = json.optBoolean("is_public");
                playlist.isCollaborative = json.optBoolean("is_collaborative");
                list.add(playlist);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return list;
    }

    /**
     * Empty pieces are dropped, so ",12,,5" gives [12, 5]; null gives an empty list.
     */
    private static List<String> splitIds(String ids) {
        List<String> list = new ArrayList<String>();
        if (ids != null) {
            for (String id : ids.split(",")) {
                if (id.length() > 0) {
                    list.add(id);
                }
            }
        }
        return list;
    }

    // ---- transport

    private static HttpUrl.Builder url(String path) {
        // The token is read from PlayerManager each time a URL is built, so a request uses the
        // account that is current for the current speaker at that moment; addQueryParameter
        // encodes both values.
        HttpUrl base = HttpUrl.parse(baseUrl() + "/" + path);
        QobuzUser user = PlayerManager.getInstance().getUserInfo();
        return base.newBuilder().addQueryParameter("app_id", System.getProperty("qobuz.app.id", ""))
                .addQueryParameter("user_auth_token", user.authToken);
    }

    /**
     * Sends the request; a null parser hands the callback an empty list on success. The pages'
     * callbacks touch their views, so the answer is handed over on the main thread.
     */
    private static void get(HttpUrl.Builder url, final Parser parser, final QobuzApiCallback callback) {
        // enqueue runs the request on OkHttp's threads, and every outcome is posted back to the
        // main handler.
        client.newCall(new Request.Builder().url(url.build()).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // Transport failures such as no connection or a timeout carry code 0.
                mainHandler.post(() -> callback.onFailure(e, 0));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String body;
                try {
                    // The body is read on OkHttp's thread, before posting, because reading it can
                    // do network I/O.
                    body = response.body() == null ? "" : response.body().string();
                } catch (final IOException e) {
                    mainHandler.post(() -> callback.onFailure(e, 0));
                    return;
                }
                final int code = response.code();
                // The response is closed once the body and code are copied out, which frees the
                // connection before the callback runs.
                response.close();
                mainHandler.post(() -> {
                    // Any status other than 200 is a failure that carries the status and the body
                    // text; a 401 gives "HTTP 401 ..." with code 401.
                    if (code != 200) {
                        callback.onFailure(new IOException("HTTP " + code + " " + body), code);
                        return;
                    }
                    List<QobuzItem> items;
                    try {
                        // Without a parser, success is an empty list and the body is not parsed. A
                        // body that is not JSON, or an exception from the parser, reports failure
                        // with code 200.
                        items = parser == null ? new ArrayList<QobuzItem>() : parser.parse(new JSONObject(body));
                    } catch (Exception e) {
                        callback.onFailure(e, code);
                        return;
                    }
                    // onSuccess runs outside the try, so an exception it throws is not turned into
                    // onFailure.
                    callback.onSuccess(items);
                });
            }
        });
    }
}
