/*
 * Builds URLs from the configured host and a singer id, fetches them with a 15-second timeout
 * through StaticHttpClient, and parses the JSON answers into lists of RawSong or AlbumInfo for a
 * callback. getSongs and getAlbums work independently of each other, and parseSong converts one
 * song entry for getSongs. HTTP failures and parse errors both end in the callback's onError.
 */
package com.galsaza.api.ttpod;

import com.galsaza.http.StaticHttpClient;
import com.galsaza.http.StringResponseHandler;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.RawSong;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The TTPod (dongting) singer catalogue: a singer's songs page by page and his albums. The host
 * is the setting {@code ttpod.api.base}.
 */
public class SongApi {

    public interface SongCallback {
        void onSuccess(List<RawSong> songs, int total, int pageTotal);

        void onError(Throwable error);
    }

    public interface AlbumCallback {
        void onSuccess(List<AlbumInfo> albums);

        void onError(Throwable error);
    }

    public static String getBaseUrl() {
        // The property is read on every call, so changing it redirects later requests; the default
        // host applies only while the property is unset.
        return System.getProperty("ttpod.api.base", "http://api.dongting.com");
    }

    public static String getSongsUrl(long singerId, int page, int size) {
        // page and size go in as given; for example, singer 7, page 2 and size 20 give
        // <base>/song/singer/7/songs?page=2&size=20.
        return getBaseUrl() + "/song/singer/" + singerId + "/songs?page=" + page + "&size=" + size;
    }

    public static String getAlbumsUrl(long singerId) {
        return getBaseUrl() + "/song/singer/" + singerId + "/albums";
    }

    /** Answers {"totalCount", "pageCount", "data": [song…]}; a song's streams are in "urlList". */
    public static void getSongs(long singerId, int page, int size, final SongCallback callback) {
        StaticHttpClient.getWithTimeout(15, getSongsUrl(singerId, page, size), new StringResponseHandler() {
            public void handleSuccessText(String result) {
                super.handleSuccessText(result);
                try {
                    JSONObject json = new JSONObject(result);
                    JSONArray data = json.optJSONArray("data");
                    List<RawSong> songs = new ArrayList<RawSong>();
                    // A missing data array gives an empty song list rather than an error; an entry
                    // that is not an object throws and goes to onError.
                    for (int i = 0; data != null && i < data.length(); i++) {
                        songs.add(parseSong(data.getJSONObject(i)));
                    }
                    // Both totals default to 0 when the answer lacks them.
                    callback.onSuccess(songs, json.optInt("totalCount"), json.optInt("pageCount"));
                } catch (Exception e) {
                    // This catch also covers an exception thrown by callback.onSuccess, so that
                    // the callback then receives onError as well.
                    callback.onError(e);
                }
            }

            public void handleFailure(Throwable t) {
                super.handleFailure(t);
                callback.onError(t);
            }
        });
    }

    /** Answers {"data": [album…]}: albumId, name, singerName, pic200, publishTime, songCount. */
    public static void getAlbums(long singerId, final AlbumCallback callback) {
        StaticHttpClient.getWithTimeout(15, getAlbumsUrl(singerId), new StringResponseHandler() {
            public void handleSuccessText(String result) {
                super.handleSuccessText(result);
                try {
                    JSONArray data = new JSONObject(result).optJSONArray("data");
                    List<AlbumInfo> albums = new ArrayList<AlbumInfo>();
                    // As with songs, a missing data array yields an empty album list and a
                    // success.
                    for (int i = 0; data != null && i < data.length(); i++) {
                        JSONObject item = data.getJSONObject(i);
                        AlbumInfo album = new AlbumInfo();
                        album.albumId = item.optLong("albumId");
                        album.album = item.optString("name");
                        // title mirrors album, and artist and creator mirror singer, so views that
                        // read either field of a pair see the same text.
                        album.title = album.album;
                        album.singer = item.optString("singerName");
                        album.artist = album.singer;
                        album.creator = album.singer;
                        album.albumArtUri = item.optString("pic200");
                        album.publishTime = item.optString("publishTime");
                        album.count = item.optInt("songCount");
                        album.sourceType = org.teleal.cling.support.c.a.f.SourceNames.TTPOD;
                        albums.add(album);
                    }
                    callback.onSuccess(albums);
                } catch (Exception e) {
                    callback.onError(e);
                }
            }

            public void handleFailure(Throwable t) {
                super.handleFailure(t);
                callback.onError(t);
            }
        });
    }

    static RawSong parseSong(JSONObject item) throws Exception {
        RawSong song = new RawSong();
        song.songId = item.optLong("songId");
        song.songName = item.optString("name");
        song.singerName = item.optString("singerName");
        song.singerId = item.optLong("singerId");
        song.albumName = item.optString("albumName");
        song.albumId = item.optLong("albumId");
        // index takes the entry's pickCount, not the song's position in the list.
        song.index = item.optInt("pickCount");
        JSONArray urls = item.optJSONArray("urlList");
        // Each stream entry becomes one RawSong.Url, appended in answer order; this requires a new
        // RawSong to come with a non-null urlList.
        for (int i = 0; urls != null && i < urls.length(); i++) {
            JSONObject u = urls.getJSONObject(i);
            RawSong.Url url = new RawSong.Url();
            url.url = u.optString("url");
            url.duration = u.optLong("duration");
            url.count = u.optInt("count");
            song.urlList.add(url);
        }
        return song;
    }
}
