/*
 * Wraps the Qingting FM HTTP API. Each public method builds an address on UrlBuilder's base and
 * passes it to get with an Answer. get fetches the text, parses it as JSON and sends parse errors
 * and transport errors alike to Answer.onFailure. Paged calls share the items helper, which fills
 * one model object per entry of "data" through fill and reports the server's "total". Token
 * requests share the pending list, so callers that arrive while a request is in flight wait for
 * its answer instead of sending their own.
 */
package com.galsaza.api.qingting;

import com.galsaza.http.StaticHttpClient;
import com.galsaza.http.StringResponseHandler;
import com.galsaza.model.qingting.CategoryItem;
import com.galsaza.model.qingting.ChannelInfo;
import com.galsaza.model.qingting.ContentItem;
import com.galsaza.model.qingting.QingtingDetailInfo;
import com.galsaza.model.qingting.QingtingItem;
import com.galsaza.model.qingting.SessionInfo;
import com.galsaza.model.qingting.TrackItem;
import com.galsaza.model.qingting.search.AlbumItem;
import com.galsaza.model.qingting.search.QingtingAlbumResult;
import com.galsaza.model.qingting.search.QingtingProgramResult;
import com.galsaza.model.qingting.search.QingtingRadioResult;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The Qingting FM API (host: the setting {@code qingting.api.base}). The speaker's own lists
 * (categories, stations, favourites, programmes it can play) are asked for with the speaker's
 * address; the catalogue (a channel's albums, an album's programmes, search, details) with the
 * access token that {@link #addSearchCallback} obtains. Answers are {"total": n, "data": [...]};
 * paged calls report n, the number of items the server holds.
 */
public class AlbumApi {

    /**
     * Receives the category or favourite lists; the items are typed as ContentItem although each
     * one is a CategoryItem or a ChannelInfo.
     */
    public interface ListCallback {
        void onSuccess(List<ContentItem> results);

        void onError(Throwable cause);
    }

    /** One answer, under the name each page listens for. */
    public interface AlbumLoadListener<T> {
        /**
         * The defaults chain onLoaded to onSuccess to onItemsLoaded, and onError to onFailure to
         * onLoadFailed. An implementer overrides whichever name it uses and still receives the
         * call; overriding none of them leaves the answer ignored.
         */
        default void onLoaded(int total, List<T> items) {
            onSuccess(total, items);
        }

        default void onSuccess(int total, List<T> items) {
            onItemsLoaded(total, items);
        }

        default void onItemsLoaded(int total, List<T> items) {
        }

        default void onError(Throwable cause) {
            onFailure(cause);
        }

        default void onFailure(Throwable cause) {
            onLoadFailed(cause);
        }

        default void onLoadFailed(Throwable cause) {
        }
    }

    /** The token answer (onSuccess) or a search answer (onResults: total, hits). */
    public interface SearchCallback {
        /**
         * Both answer methods do nothing by default, so a caller waiting only for a token, or only
         * for search hits, implements onError and the one method it needs.
         */
        default void onSuccess(SessionInfo session) {
        }

        default void onResults(int total, List<AlbumItem> results) {
        }

        void onError(Throwable cause);
    }

    public interface AlbumDetailCallback {
        void onAlbumLoaded(QingtingDetailInfo result);

        void onError(Throwable cause);
    }

    /**
     * Callbacks waiting on the token request, guarded by the list's own monitor; the list holds
     * entries only while a request is outstanding.
     */
    private static final List<SearchCallback> pending = new ArrayList<SearchCallback>();

    /**
     * Hands the callback the access token: at once when one is held, else once the API has
     * answered the token request (client credentials).
     */
    public static void addSearchCallback(SearchCallback callback) {
        SessionInfo session = AppConfig.getInstance().getSession();
        // A held token is handed over synchronously, on the caller's thread, without touching
        // pending.
        if (session.token != null && session.token.length() > 0) {
            callback.onSuccess(session);
            return;
        }
        synchronized (pending) {
            pending.add(callback);
            // Only the first waiter sends the request and later ones just join the list; three
            // calls in quick succession give one request and three onSuccess calls.
            if (pending.size() > 1) {
                return;
            }
        }
        get(UrlBuilder.getBaseUrl() + "/auth/v1/access?grant_type=client_credentials", new Answer() {
            void onAnswer(JSONObject json) {
                // The session is built fresh from the answer and handed to each waiter, and
                // nothing here writes it to AppConfig. A missing access_token gives an empty token
                // rather than a failure.
                SessionInfo s = new SessionInfo();
                s.token = json.optString("access_token");
                s.expiresIn = json.optLong("expires_in");
                for (SearchCallback cb : takePending()) {
                    cb.onSuccess(s);
                }
            }

            void onFailure(Throwable error) {
                for (SearchCallback cb : takePending()) {
                    cb.onError(error);
                }
            }
        });
    }

    /**
     * Copies and empties the list under the lock, so the callbacks run outside it; a callback that
     * calls addSearchCallback again starts a new request instead of joining the finished one.
     */
    private static List<SearchCallback> takePending() {
        synchronized (pending) {
            List<SearchCallback> list = new ArrayList<SearchCallback>(pending);
            pending.clear();
            return list;
        }
    }

    public static void loadCategories(String ip, final ListCallback callback) {
        get(UrlBuilder.getBaseUrl() + "/v6/media/categories?device=" + ip, new Answer() {
            void onAnswer(JSONObject json) {
                List<ContentItem> list = new ArrayList<ContentItem>();
                JSONArray data = json.optJSONArray("data");
                // A missing data array gives an empty list, not an error. A non-object entry makes
                // optJSONObject return null, and the exception that follows reaches onError
                // through get.
                for (int i = 0; data != null && i < data.length(); i++) {
                    CategoryItem item = new CategoryItem();
                    item.id = data.optJSONObject(i).optInt("id");
                    item.name = data.optJSONObject(i).optString("name");
                    list.add(item);
                }
                callback.onSuccess(list);
            }

            void onFailure(Throwable error) {
                callback.onError(error);
            }
        });
    }

    public static void loadFavorites(String ip, final ListCallback callback) {
        get(UrlBuilder.getBaseUrl() + "/v6/media/favorites?device=" + ip, new Answer() {
            void onAnswer(JSONObject json) {
                List<ContentItem> list = new ArrayList<ContentItem>();
                JSONArray data = json.optJSONArray("data");
                for (int i = 0; data != null && i < data.length(); i++) {
                    ChannelInfo item = new ChannelInfo();
                    item.id = data.optJSONObject(i).optInt("id");
                    item.title = data.optJSONObject(i).optString("title");
                    // Favourites put the same text in title and name, so views that read either
                    // field show it.
                    item.name = item.title;
                    list.add(item);
                }
                callback.onSuccess(list);
            }

            void onFailure(Throwable error) {
                callback.onError(error);
            }
        });
    }

    /** The speaker's local stations, all in one answer. */
    public static void loadStations(String ip, AlbumLoadListener<com.galsaza.model.qingting.AlbumItem> listener) {
        get(UrlBuilder.getBaseUrl() + "/v6/media/stations?device=" + ip, items(com.galsaza.model.qingting.AlbumItem.class, listener));
    }

    /**
     * Page and size go into the path; the category's stations are listed for the speaker's
     * address.
     */
    public static void loadStationPage(String ip, int page, int size, int categoryId,
                                       AlbumLoadListener<com.galsaza.model.qingting.AlbumItem> listener) {
        get(UrlBuilder.getBaseUrl() + "/v6/media/categories/" + categoryId + "/channels/curpage/" + page + "/pagesize/" + size
                + "?device=" + ip, items(com.galsaza.model.qingting.AlbumItem.class, listener));
    }

    /**
     * Unlike the station calls, catalogue calls authenticate with the access token, not with a
     * device address.
     */
    public static void getChannelAlbums(String token, int channelId, int page, int size,
                                        AlbumLoadListener<com.galsaza.model.qingting.AlbumItem> listener) {
        get(UrlBuilder.getBaseUrl() + "/v6/media/channels/" + channelId + "/albums/curpage/" + page + "/pagesize/" + size
                + "?access_token=" + token, items(com.galsaza.model.qingting.AlbumItem.class, listener));
    }

    /**
     * Uses the same address as loadAlbumTracks; only the class each programme is read into
     * differs.
     */
    public static void loadAlbumPrograms(String token, int albumId, int page, int size,
                                         AlbumLoadListener<com.galsaza.model.qingting.AlbumItem> listener) {
        get(UrlBuilder.buildAlbumUrl(token, albumId, page, size), items(com.galsaza.model.qingting.AlbumItem.class, listener));
    }

    public static void loadAlbumTracks(String token, int albumId, int page, int size, AlbumLoadListener<TrackItem> listener) {
        get(UrlBuilder.buildAlbumUrl(token, albumId, page, size), items(TrackItem.class, listener));
    }

    /** An album's programmes as the speaker may play them (asked for with its address). */
    public static void loadTracks(String ip, int albumId, int page, int size,
                                  AlbumLoadListener<com.galsaza.model.qingting.AlbumItem> listener) {
        get(UrlBuilder.getBaseUrl() + "/v6/media/channelondemands/" + albumId + "/programs/curpage/" + page + "/pagesize/" + size
                + "?device=" + ip, items(com.galsaza.model.qingting.AlbumItem.class, listener));
    }

    public static void searchAll(String keyword, String token, SearchCallback callback) {
        search(keyword, "all", token, callback);
    }

    public static void searchRadios(String keyword, String token, SearchCallback callback) {
        search(keyword, "channel_live", token, callback);
    }

    public static void searchAlbums(String keyword, String token, SearchCallback callback) {
        search(keyword, "channel_ondemand", token, callback);
    }

    public static void searchPrograms(String keyword, String token, SearchCallback callback) {
        search(keyword, "program_ondemand", token, callback);
    }

    /**
     * Reads the programme with this id from /programs/, fills the shared fields through fill and
     * adds the id of the album it belongs to.
     */
    public static void getAlbumDetail(int programId, String token, final AlbumDetailCallback callback) {
        get(UrlBuilder.getBaseUrl() + "/v6/media/programs/" + programId + "?access_token=" + token, new Answer() {
            void onAnswer(JSONObject json) throws Exception {
                QingtingDetailInfo info = new QingtingDetailInfo();
                // getJSONObject, unlike the opt calls elsewhere, throws when data is absent, and
                // that exception reaches onError through get.
                JSONObject data = json.getJSONObject("data");
                fill(info, data);
                info.albumId = data.optInt("album_id");
                callback.onAlbumLoaded(info);
            }

            void onFailure(Throwable error) {
                callback.onError(error);
            }
        });
    }

    private static void search(String keyword, String type, String token, final SearchCallback callback) {
        String url;
        try {
            // URLEncoder turns spaces into "+", which a path segment would keep literally, so they
            // are rewritten to %20; "jazz radio" becomes jazz%20radio.
            url = UrlBuilder.getBaseUrl() + "/v6/media/search/" + URLEncoder.encode(keyword, "UTF-8").replace("+", "%20")
                    + "/type/" + type + "?access_token=" + token;
        } catch (java.io.UnsupportedEncodingException e) {
            callback.onError(e);
            return;
        }
        get(url, new Answer() {
            void onAnswer(JSONObject json) {
                List<AlbumItem> list = new ArrayList<AlbumItem>();
                JSONArray data = json.optJSONArray("data");
                for (int i = 0; data != null && i < data.length(); i++) {
                    JSONObject o = data.optJSONObject(i);
                    String kind = o.optString("type");
                    AlbumItem item;
                    if ("channel_live".equals(kind)) {
                        QingtingRadioResult radio = new QingtingRadioResult();
                        radio.playUrl = o.optString("play_url");
                        item = radio;
                    } else if ("channel_ondemand".equals(kind)) {
                        item = new QingtingAlbumResult();
                    } else if ("program_ondemand".equals(kind)) {
                        QingtingProgramResult program = new QingtingProgramResult();
                        program.albumId = o.optInt("album_id");
                        program.albumName = o.optString("album_name");
                        item = program;
                    } else {
                        // Hits of any other type are skipped, so the list can be shorter than the
                        // data the server sent.
                        continue;
                    }
                    // The shared fields are set after the type-specific ones; coverUrl is copied
                    // to albumArtUri so both cover fields show the same image.
                    item.id = o.optInt("id");
                    item.title = o.optString("title");
                    item.description = o.optString("description");
                    item.coverUrl = o.optString("cover");
                    item.albumArtUri = item.coverUrl;
                    list.add(item);
                }
                // total falls back to the number of hits kept when the server leaves it out; 4
                // hits with one skipped and no total gives 3.
                callback.onResults(json.optInt("total", list.size()), list);
            }

            void onFailure(Throwable error) {
                callback.onError(error);
            }
        });
    }

    /** Reads a page of stations, albums or programmes into items of the given class. */
    private static <T extends QingtingItem> Answer items(final Class<T> type, final AlbumLoadListener<T> listener) {
        return new Answer() {
            void onAnswer(JSONObject json) throws Exception {
                List<T> list = new ArrayList<T>();
                JSONArray data = json.optJSONArray("data");
                for (int i = 0; data != null && i < data.length(); i++) {
                    // newInstance needs a no-argument constructor the code can reach. A failure
                    // there, or a non-object entry, ends the page in onError through get.
                    T item = type.newInstance();
                    fill(item, data.getJSONObject(i));
                    list.add(item);
                }
                // Reports through onLoaded, the head of the listener's default chain, so the page
                // reaches whichever name the listener implements.
                listener.onLoaded(json.optInt("total", list.size()), list);
            }

            void onFailure(Throwable error) {
                listener.onError(error);
            }
        };
    }

    private static void fill(QingtingItem item, JSONObject o) {
        item.id = o.optInt("id");
        item.index = String.valueOf(item.id);
        item.title = o.optString("title");
        // The description serves as both the artist and the creator text.
        item.artist = o.optString("description");
        item.creator = item.artist;
        item.playUrl = o.optString("play_url");
        // The answer's duration is multiplied by 1000 before it is stored, so 245 becomes 245000.
        item.duration = o.optLong("duration") * 1000L;
        item.updateTime = o.optString("update_time");
        // Each key of the thumbs object is copied as text into the item's map; without a thumbs
        // object the map stays as the model created it.
        JSONObject thumbs = o.optJSONObject("thumbs");
        if (thumbs != null) {
            for (Iterator<String> keys = thumbs.keys(); keys.hasNext(); ) {
                String key = keys.next();
                item.thumbs.put(key, thumbs.optString(key));
            }
        }
    }

    /**
     * Holds each request's parsing and error handling. onAnswer may throw and get turns that into
     * onFailure, so implementations need no try blocks.
     */
    private abstract static class Answer {
        abstract void onAnswer(JSONObject json) throws Exception;

        abstract void onFailure(Throwable error);
    }

    private static void get(String url, final Answer answer) {
        // Every request passes the same timeout argument, 15; the handler runs on whatever thread
        // StaticHttpClient uses.
        StaticHttpClient.getWithTimeout(15, url, new StringResponseHandler() {
            public void handleSuccessText(String result) {
                // The base handler is still called first, so whatever it does for each answer
                // keeps happening.
                super.handleSuccessText(result);
                try {
                    // Invalid JSON, a parse error or an exception thrown by the caller's own
                    // callback all end in onFailure. A caller's onError can therefore run after
                    // its onSuccess has started.
                    answer.onAnswer(new JSONObject(result));
                } catch (Exception e) {
                    answer.onFailure(e);
                }
            }

            public void handleFailure(Throwable t) {
                super.handleFailure(t);
                // Transport failures reach the same onFailure as parse errors, so callers cannot
                // tell the two apart.
                answer.onFailure(t);
            }
        });
    }
}
