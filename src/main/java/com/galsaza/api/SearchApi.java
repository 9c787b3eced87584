/*
 * Runs keyword searches for singers, albums and songs against a configurable search host, and
 * reads song lists from catalogue URLs. Each public method builds a URL and passes it to
 * StaticHttpClient.getWithTimeout with a timeout argument of 15, and the reply arrives later in an
 * anonymous StringResponseHandler. That handler parses the JSON into AlbumInfo records, one type
 * used for singers, albums and songs alike. It then calls the caller's SongSearchCallback:
 * onSuccess on a parsed reply, onFailure when the request fails or parsing throws. Both song
 * parsers share selectQualityObject, which groups an item's stream variants by quality label and
 * picks one by the current QualityLevel setting.
 */
package com.galsaza.api;

import com.galsaza.http.StaticHttpClient;
import com.galsaza.http.StringResponseHandler;
import com.galsaza.model.AlbumInfo;
import org.teleal.cling.model.ModelUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchApi {
    /**
     * The callback has two onSuccess forms. searchArtists and searchSongs use the two-argument
     * form, whose int is the reply's page count; searchAlbums and fetchSongList use the
     * one-argument form. An implementer must therefore handle both. onFailure receives transport
     * errors and parse exceptions alike.
     */
    public interface SongSearchCallback {
        void onSuccess(List<AlbumInfo> list);

        void onSuccess(List<AlbumInfo> list, int i);

        void onFailure(Throwable th);
    }

    /** The search host: the setting {@code ttpod.search.base}. */
    static String searchBase() {
        // The property is read on every call, so changing it affects later searches without
        // rebuilding anything. When it is not set, a built-in default host is used.
        return System.getProperty("ttpod.search.base", "http://so.ard.iyyin.com");
    }

    /** The catalogue's album pages are named by the dongting host; they are read from the setting {@code ttpod.api.base}. */
    static String catalogueUrl(String url) {
        String host = "http://api.dongting.com";
        // A URL that starts with the built-in catalogue host has that prefix replaced by the
        // ttpod.api.base value, and the rest of the path is kept. For example, a URL made of the
        // host plus "/album/7" becomes the property value plus "/album/7". Any other URL, and
        // null, is returned unchanged.
        return url != null && url.startsWith(host) ? System.getProperty("ttpod.api.base", host) + url.substring(host.length()) : url;
    }

    /**
     * The singers whose names match the keyword, answered with onSuccess(singers, pages): one entry
     * per singer with artist, artistId and albumArtUri.
     */
    public static void searchArtists(String keyword, int page, int size, final SongSearchCallback callback) {
        // The one-argument URLEncoder.encode encodes the keyword with the platform default
        // charset. page and size are turned into strings and fill the %s slots in that order.
        StaticHttpClient.getWithTimeout(15, String.format(searchBase() + "/singers/search?q=%s&page=%s&size=%s", new Object[]{URLEncoder.encode(keyword), page + "", size + ""}), new StringResponseHandler() {
            public void handleSuccessText(String result) {
                super.handleSuccessText(result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // getJSONArray throws when "data" is missing or is not an array. The catch
                    // below turns that into onFailure.
                    JSONArray data = jsonObject.getJSONArray("data");
                    List<AlbumInfo> singers = new ArrayList<AlbumInfo>();
                    // An empty "data" array yields an empty list here, not null, unlike the parse
                    // helpers used by the other searches.
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject item = data.getJSONObject(i);
                        AlbumInfo singer = new AlbumInfo();
                        // The opt getters give "" and 0 for missing fields instead of throwing.
                        // The name and id are copied into both the singer and artist fields, so
                        // readers of either pair see the same values.
                        singer.singer = item.optString("singer_name");
                        singer.artist = singer.singer;
                        singer.artistId = item.optLong("singer_id");
                        singer.singerId = singer.artistId;
                        singer.albumArtUri = item.optString("pic_url");
                        singer.sourceType = org.teleal.cling.support.c.a.f.SourceNames.TTPOD;
                        singers.add(singer);
                    }
                    if (callback != null) {
                        // optInt returns 0 when "pages" is absent, so a reply without it still
                        // succeeds, reporting zero pages.
                        callback.onSuccess(singers, jsonObject.optInt("pages"));
                    }
                } catch (Exception e) {
                    // This also catches exceptions thrown inside the caller's onSuccess. In that
                    // case the same callback is then told onFailure as well.
                    handleFailure(e);
                }
            }

            // Requests that fail and replies that fail to parse both end here, and the callback
            // hears through onFailure.
            public void handleFailure(Throwable t) {
                super.handleFailure(t);
                if (callback != null) {
                    callback.onFailure(t);
                }
            }
        });
    }

    public static void searchAlbums(String keyword, int page, int size, final SongSearchCallback callback) {
        StaticHttpClient.getWithTimeout(15, String.format(searchBase() + "/albums/search?q=%s&page=%s&size=%s", new Object[]{URLEncoder.encode(keyword), page + "", size + ""}), new StringResponseHandler() {
            public void handleSuccessText(String result) {
                super.handleSuccessText(result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (callback != null) {
                        // A missing "data" key throws JSONException, and a non-array value throws
                        // ClassCastException; both reach handleFailure. An empty array reaches the
                        // callback as a null list, because parseAlbums returns null for it.
                        callback.onSuccess(SearchApi.parseAlbums((JSONArray) jsonObject.get("data")));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handleFailure(e);
                }
            }

            public void handleFailure(Throwable t) {
                super.handleFailure(t);
                if (callback != null) {
                    callback.onFailure(t);
                }
            }
        });
    }

    public static void fetchSongList(String url, final SongSearchCallback callback) {
        // catalogueUrl may redirect the request to the host set by ttpod.api.base.
        StaticHttpClient.getWithTimeout(15, catalogueUrl(url), new StringResponseHandler() {
            public void handleSuccessText(String result) {
                super.handleSuccessText(result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // A reply without "data" is still treated as success and delivers a null list.
                    // An empty songList also ends as null, so callers cannot tell these two cases
                    // apart.
                    if (jsonObject.has("data")) {
                        // "data" must be an object holding a "songList" array. Any other shape
                        // throws, and the outer catch reports it through onFailure.
                        JSONObject data = (JSONObject) jsonObject.get("data");
                        if (callback != null) {
                            // Parsing runs only when a callback exists, because nothing else would
                            // use the result.
                            List albumInfos = SearchApi.parseSongList((JSONArray) data.get("songList"));
                            callback.onSuccess(albumInfos);
                        }
                    } else if (callback != null) {
                        callback.onSuccess(null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handleFailure(e);
                }
            }

            public void handleFailure(Throwable t) {
                super.handleFailure(t);
                if (callback != null) {
                    callback.onFailure(t);
                }
            }
        });
    }

    public static void searchSongs(String keyword, int page, int size, final SongSearchCallback callback) {
        // This URL takes size before page, the reverse of the artist and album searches. The
        // format arguments follow the same order, so each value lands in its matching query field.
        String url = String.format(searchBase() + "/s/song_with_out?q=%s&size=%s&page=%s", new Object[]{URLEncoder.encode(keyword), size + "", page + ""});
        // Prints the full request URL, including the encoded keyword, to standard output on every
        // song search.
        System.out.println(url + "==>searchSongOrSinger");
        new StaticHttpClient();
        StaticHttpClient.getWithTimeout(15, url, new StringResponseHandler() {
            public void handleSuccessText(String result) {
                super.handleSuccessText(result);
                try {
                    int pages;
                    JSONObject jsonObject = new JSONObject(result);
                    // A missing or non-numeric "pages" falls back to 0 rather than failing the
                    // whole reply.
                    try {
                        pages = jsonObject.getInt("pages");
                    } catch (Exception e) {
                        pages = 0;
                    }
                    if (callback != null) {
                        callback.onSuccess(SearchApi.parseSongs((JSONArray) jsonObject.get("data")), pages);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handleFailure(e);
                }
            }

            public void handleFailure(Throwable t) {
                super.handleFailure(t);
                if (callback != null) {
                    callback.onFailure(t);
                }
            }
        });
    }

    /**
     * Turns search-result items with snake_case keys into playable songs. Each item's "url_list"
     * supplies stream variants, and the chosen variant gives the play URL and audio details. Items
     * without a usable stream are dropped, and per-field read errors fall back to "" or 0.
     */
    private static List<AlbumInfo> parseSongs(JSONArray jsonArray) {
        List<AlbumInfo> songs = null;
        int length = jsonArray.length();
        // The list is created only when the array is non-empty, so an empty array returns null.
        // The loop runs only in that case, which is why songs.add below never meets a null list.
        if (length > 0) {
            songs = new ArrayList();
        }
        for (int i = 0; i < length; i++) {
            try {
                JSONArray urlList;
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                try {
                    urlList = jsonObject.getJSONArray("url_list");
                } catch (Exception e) {
                    urlList = null;
                }
                // Items with a missing or empty "url_list" are skipped entirely. So are items for
                // which no variant matches the current quality order.
                if (urlList != null && urlList.length() > 0) {
                    JSONObject selectObj = selectQualityObject(urlList, jsonObject);
                    if (selectObj != null) {
                        AlbumInfo album = new AlbumInfo();
                        try {
                            album.singer = jsonObject.getString("singer_name");
                        } catch (Exception e) {
                            album.singer = "";
                        }
                        album.artist = album.singer;
                        try {
                            album.singerId = jsonObject.getLong("singer_id");
                        } catch (Exception e) {
                            album.singerId = 0;
                        }
                        try {
                            album.songId = jsonObject.getLong("song_id");
                        } catch (Exception e) {
                            album.songId = 0;
                        }
                        try {
                            album.album = jsonObject.getString("album_name");
                        } catch (Exception e) {
                            album.album = "";
                        }
                        try {
                            album.albumId = jsonObject.getLong("album_id");
                        } catch (Exception e) {
                            album.albumId = 0;
                        }
                        try {
                            album.title = jsonObject.getString("song_name");
                        } catch (Exception e) {
                            album.title = "";
                        }
                        try {
                            // pick_count is read as text and parsed. Text that is not an integer,
                            // such as "1.2k", leaves pickCount at 0.
                            album.pickCount = Integer.parseInt(jsonObject.getString("pick_count"));
                        } catch (Exception e) {
                            album.pickCount = 0;
                        }
                        // Both fields get defaults first. Search results carry no cover art here,
                        // and duration is set only once the chosen stream supplies one.
                        album.albumArtUri = "";
                        album.duration = 0;
                        if (selectObj != null) {
                            try {
                                album.playUri = selectObj.getString("url");
                            } catch (Exception e) {
                                album.playUri = "";
                            }
                            // A variant with no "url" drops the whole item, because continue skips
                            // the add below.
                            if (album.playUri.equals("")) {
                                continue;
                            } else {
                                try {
                                    album.bitRate = selectObj.getInt("bitRate");
                                } catch (Exception e) {
                                    album.bitRate = 0;
                                }
                                try {
                                    album.format = selectObj.getString("format");
                                } catch (Exception e) {
                                    album.format = "";
                                }
                                try {
                                    album.typeDescription = selectObj.getString("typeDescription");
                                } catch (Exception e) {
                                    album.typeDescription = "";
                                }
                                try {
                                    album.size = selectObj.getString("size");
                                } catch (Exception e) {
                                    album.size = "0";
                                }
                                try {
                                    album.type = selectObj.getInt("type");
                                } catch (Exception e) {
                                    album.type = 0;
                                }
                                try {
                                    // A colon form such as "0:03:25" goes through
                                    // ModelUtil.fromTimeString and is multiplied by 1000. A plain
                                    // number such as "205000" is stored as given, so both forms
                                    // end in the same field at the same scale only if the service
                                    // sends plain numbers already scaled. Unparseable text gives
                                    // 0.
                                    String durationString = selectObj.getString("duration");
                                    if (durationString.contains(":")) {
                                        album.duration = ModelUtil.fromTimeString(durationString) * 1000L;
                                    } else {
                                        album.duration = Long.parseLong(durationString);
                                    }
                                } catch (Exception e) {
                                    album.duration = 0;
                                }
                            }
                        }
                        album.sourceType = org.teleal.cling.support.c.a.f.SourceNames.TTPOD;
                        songs.add(album);
                    }
                }
            } catch (JSONException e) {
                // Only the failing item is lost. The loop continues with the next index, because
                // this try is inside the loop.
                e.printStackTrace();
            }
        }
        return songs;
    }

    /**
     * Maps album search results to AlbumInfo records. It returns null for a null or empty array,
     * and each item's fields fall back to "" or 0 when missing. An item that is not a JSON object
     * is logged and skipped, while the rest are kept.
     */
    private static List<AlbumInfo> parseAlbums(JSONArray jsonArray) {
        List<AlbumInfo> albums = null;
        if (jsonArray != null && jsonArray.length() > 0) {
            albums = new ArrayList();
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    AlbumInfo album = new AlbumInfo();
                    try {
                        // The album id comes from the "_id" key, unlike the "album_id" key used
                        // for songs.
                        album.albumId = jsonObject.getLong("_id");
                    } catch (Exception e) {
                        album.albumId = 0;
                    }
                    try {
                        album.album = jsonObject.getString("name");
                    } catch (Exception e) {
                        album.album = "";
                    }
                    try {
                        album.singer = jsonObject.getString("singer_name");
                    } catch (Exception e) {
                        album.singer = "";
                    }
                    album.artist = album.singer;
                    try {
                        // song_ids is kept as the raw string. Nothing here splits it into
                        // individual ids.
                        album.songIds = jsonObject.getString("song_ids");
                    } catch (Exception e) {
                        album.songIds = "";
                    }
                    try {
                        album.publishTime = jsonObject.getString("publish_time");
                    } catch (Exception e) {
                        album.publishTime = "";
                    }
                    try {
                        album.albumArtUri = jsonObject.getString("pic200");
                    } catch (Exception e) {
                        album.albumArtUri = "";
                    }
                    album.sourceType = org.teleal.cling.support.c.a.f.SourceNames.TTPOD;
                    albums.add(album);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return albums;
    }

    /**
     * Parses a catalogue song list, which uses camelCase keys ("urlList", "songId", "singerName")
     * rather than the snake_case keys of the search replies. It returns null for a null or empty
     * array. Items with no stream, no matching quality or an empty play URL are skipped.
     */
    private static List<AlbumInfo> parseSongList(JSONArray jsonArray) {
        List<AlbumInfo> songs = null;
        if (jsonArray != null && jsonArray.length() > 0) {
            songs = new ArrayList();
            // One try surrounds the whole loop. The first JSONException therefore ends parsing,
            // and only the songs already added are returned. parseSongs differs here: it catches
            // per item and carries on.
            try {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONArray urlList;
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    if (jsonObject.has("urlList")) {
                        urlList = jsonObject.getJSONArray("urlList");
                    } else {
                        urlList = null;
                    }
                    if (urlList != null && urlList.length() > 0) {
                        JSONObject selectObj = selectQualityObject(urlList, jsonObject);
                        if (selectObj != null) {
                            AlbumInfo album = new AlbumInfo();
                            try {
                                album.songId = jsonObject.getLong("songId");
                            } catch (Exception e) {
                                album.songId = 0;
                            }
                            if (jsonObject.has("singerId")) {
                                // Unlike the other fields, this getLong has no fallback. A
                                // non-numeric "singerId" throws and stops the whole list, as noted
                                // above.
                                album.singerId = jsonObject.getLong("singerId");
                            } else {
                                album.singerId = 0;
                            }
                            try {
                                album.title = jsonObject.getString("name");
                            } catch (Exception e) {
                                album.title = "";
                            }
                            try {
                                album.singer = jsonObject.getString("singerName");
                            } catch (Exception e) {
                                album.singer = "";
                            }
                            album.artist = album.singer;
                            try {
                                album.album = jsonObject.getString("albumName");
                            } catch (Exception e) {
                                album.album = "";
                            }
                            try {
                                album.albumId = jsonObject.getLong("albumId");
                            } catch (Exception e) {
                                album.albumId = 0;
                            }

                            if (urlList != null) {
                                try {
                                    album.playUri = selectObj.getString("url");
                                } catch (Exception e) {
                                    album.playUri = "";
                                }
                                // A song whose chosen variant lacks a URL is left out of the
                                // result.
                                if (album.playUri.equals("")) {
                                    continue;
                                }
                                try {
                                    album.bitRate = selectObj.getInt("bitRate");
                                } catch (Exception e) {
                                    album.bitRate = 0;
                                }
                                try {
                                    // Duration follows the same colon-or-plain-number rule as
                                    // parseSongs, with 0 when unreadable.
                                    String durationString = selectObj.getString("duration");
                                    if (durationString.contains(":")) {
                                        album.duration = ModelUtil.fromTimeString(durationString) * 1000L;
                                    } else {
                                        album.duration = Long.parseLong(durationString);
                                    }
                                } catch (Exception e) {
                                    album.duration = 0;
                                }
                            }
                            album.sourceType = org.teleal.cling.support.c.a.f.SourceNames.TTPOD;
                            songs.add(album);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return songs;
    }

    /**
     * Builds a map from quality label to stream object. It returns null when the stream array is
     * null or empty, so selectQualityObject then picks nothing. Only entries that carry a label
     * are stored.
     */
    private static Map<String, JSONObject> mapByTypeDescription(JSONArray jsonArray, JSONObject itemObject) {
        Map<String, JSONObject> map = null;
        if (jsonArray != null && jsonArray.length() != 0) {
            map = new HashMap();
            if (itemObject != null) {
                try {
                    JSONArray llList;
                    // The parent item may list extra streams under "ll_list" or "llList"; the
                    // snake_case key is tried first.
                    if (itemObject.has("ll_list")) {
                        llList = itemObject.getJSONArray("ll_list");
                    } else if (itemObject.has("llList")) {
                        llList = itemObject.getJSONArray("llList");
                    } else {
                        llList = null;
                    }
                    String type_description;
                    if (llList != null && llList.length() > 0) {
                        // Only the first entry of that extra list is considered. It is put in the
                        // map before the main streams, so a main stream with the same label
                        // replaces it. For example, if the extra entry and a url_list entry share
                        // label X, the map ends with X pointing at the url_list entry.
                        JSONObject firstEntry = llList.getJSONObject(0);
                        if (firstEntry.has("type_description")) {
                            type_description = firstEntry.getString("type_description");
                        } else {
                            type_description = null;
                        }
                        // When an entry has both spellings, "typeDescription" wins because it is
                        // read second.
                        if (firstEntry.has("typeDescription")) {
                            type_description = firstEntry.getString("typeDescription");
                        }
                        if (type_description != null) {
                            map.put(type_description, firstEntry);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // A JSONException on one stream entry is logged and that entry skipped, while the
            // others are still mapped.
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String type_description;
                    if (jsonObject.has("type_description")) {
                        type_description = jsonObject.getString("type_description");
                    } else {
                        type_description = null;
                    }
                    if (jsonObject.has("typeDescription")) {
                        type_description = jsonObject.getString("typeDescription");
                    }
                    if (type_description != null) {
                        // Duplicate labels keep the last entry in array order.
                        map.put(type_description, jsonObject);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return map;
    }

    // Picks the stream for the configured quality, falling back to the other qualities in a fixed order.
    private static JSONObject selectQualityObject(JSONArray jsonArray, JSONObject parentObject) {
        // The result is null when no map was built, when none of the listed labels is present, or
        // when the current quality is none of the four handled values.
        JSONObject selectObject = null;
        Map<String, JSONObject> map = mapByTypeDescription(jsonArray, parentObject);
        if (map != null) {
            // The levels share three labels in different orders. SUPER_DEFINITION tries them in
            // exactly the reverse of the FLUENCY_DEFINITION order. HIGH_DEFINITION starts from the
            // middle label of that SUPER_DEFINITION order, goes on to its last, and tries its
            // first label only at the end. A variant whose label is not in the list for the
            // current level is never chosen.
            org.teleal.cling.support.c.a.e.CompressType quality = org.teleal.cling.support.c.a.f.QualityLevel.current;
            if (quality == org.teleal.cling.support.c.a.e.CompressType.SUPER_DEFINITION) {
                if (map.containsKey("超高品质")) {
                    selectObject = map.get("超高品质");
                } else if (map.containsKey("标准品质")) {
                    selectObject = map.get("标准品质");
                } else if (map.containsKey("流畅品质")) {
                    selectObject = map.get("流畅品质");
                }
            } else if (quality == org.teleal.cling.support.c.a.e.CompressType.HIGH_DEFINITION) {
                if (map.containsKey("标准品质")) {
                    selectObject = map.get("标准品质");
                } else if (map.containsKey("流畅品质")) {
                    selectObject = map.get("流畅品质");
                } else if (map.containsKey("超高品质")) {
                    selectObject = map.get("超高品质");
                }
            } else if (quality == org.teleal.cling.support.c.a.e.CompressType.FLUENCY_DEFINITION) {
                if (map.containsKey("流畅品质")) {
                    selectObject = map.get("流畅品质");
                } else if (map.containsKey("标准品质")) {
                    selectObject = map.get("标准品质");
                } else if (map.containsKey("超高品质")) {
                    selectObject = map.get("超高品质");
                }
            } else if (quality == org.teleal.cling.support.c.a.e.CompressType.NONDESTRUCT_DEFINITION) {
                // NONDESTRUCT_DEFINITION is the only level that looks for a fourth label. Failing
                // that, it falls back through the same three labels in the SUPER_DEFINITION order.
                if (map.containsKey("无损品质")) {
                    selectObject = map.get("无损品质");
                } else if (map.containsKey("超高品质")) {
                    selectObject = map.get("超高品质");
                } else if (map.containsKey("标准品质")) {
                    selectObject = map.get("标准品质");
                } else if (map.containsKey("流畅品质")) {
                    selectObject = map.get("流畅品质");
                }
            }
        }
        return selectObject;
    }
}
