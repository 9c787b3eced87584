/*
 * Resolves a song's album art through MediaStore and turns it into an http URL on the phone's file
 * server. getCachedArtUrl drives it. fillAlbumArt matches the song by title and duration to get an
 * album id, then reads that album's art path. StorageUtils maps the art path to a URL path, and
 * resolveUrl prefixes it with this device's IP and PhoneFileServer.port. The AlbumInfo passed in
 * is updated in place.
 */
package com.galsaza.view.pagesmsccontent.mymusic;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.utils.AppPathUtils;
import com.galsaza.utils.StorageUtils;
import com.galsaza.view.alarm.util.StringUtils;

public class MusicHelper {
    public static int defaultIndex = 0;

    // Builds an http URL for the given path on the given host and the local server port
    public static String resolveUrl(String ipAddress, String url) {
        String strReUrl = "";
        if (StringUtils.isEmpty(url)) {
            return strReUrl;
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append(strReUrl);
        if (!url.startsWith("http://")) {
            buffer.append("http://");
            buffer.append(ipAddress + ":" + org.c.a.PhoneFileServer.port);
            buffer.append(url);
        } else {
            buffer.append(url);
        }
        return buffer.toString();
    }

    /**
     * Returns the same song object after setting its album id and art path, or null for a null or
     * untitled song. A failing query is printed, and the song comes back with whatever was already
     * set. Synchronized on the class, so concurrent callers run their queries one at a time.
     */
    public synchronized static AlbumInfo fillAlbumArt(AlbumInfo song) {
        if (song == null) {
            return null;
        }
        if (TextUtils.isEmpty(song.title)) {
            return null;
        }
        try {
            long albumId = queryAlbumId(song);
            song.albumId = albumId;
            String artUri = queryAlbumArt(song.albumId);
            song.albumArtUri = artUri;
            return song;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return song;
    }

    /**
     * Takes the first row, ordered by title key, whose title and duration both equal the song's;
     * the duration is compared as its decimal string. Gives 0 when there is no match or no cursor.
     */
    private static long queryAlbumId(AlbumInfo song) {
        long albumId = 0;
        Cursor cursor = null;
        String[] projection = new String[]{
                MediaStore.Audio.Media.ALBUM_ID};
        String[] filter = new String[]{
                song.title, String.valueOf(song.duration)};
        Context context = WAApplication.instance;
        ContentResolver resolver = context.getApplicationContext().getContentResolver();
        cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Audio.Media.TITLE + "=? and " + MediaStore.Audio.Media.DURATION + "=?", filter, MediaStore.Audio.Media.TITLE_KEY);
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.getColumnCount() > 0) {
                cursor.moveToFirst();
                String strAId = cursor.getString(0);
                albumId = Long.parseLong(strAId);
            } else {
                albumId = 0;
            }
            cursor.close();
        }
        return albumId;
    }

    /**
     * Appends the id to the albums URI, e.g. 42 gives ".../albums/42", and returns that row's art
     * column, which may be null, or an empty string when no row exists.
     */
    private static String queryAlbumArt(long albumId) {
        String albumArt = "";
        Cursor cursor = null;
        String uri = "content://media/external/audio/albums/" + Long.toString(albumId);
        String[] projection = new String[]{MediaStore.Audio.Albums.ALBUM_ART};
        Context context = WAApplication.instance;
        ContentResolver resolver = context.getApplicationContext().getContentResolver();
        cursor = resolver.query(Uri.parse(uri), projection, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.getColumnCount() > 0) {
                cursor.moveToNext();
                albumArt = cursor.getString(0);
            }
            cursor.close();
        }
        return albumArt;
    }

    /**
     * Empty string for a null, untitled or art-less song; otherwise the song's albumArtUri is
     * replaced by the http URL, which is also returned.
     */
    public static String getCachedArtUrl(AlbumInfo song) {
        AlbumInfo filledSong = MusicHelper.fillAlbumArt(song);
        String url = "";
        if (filledSong == null) {
            url = "";
        } else {
            if (!StringUtils.isEmpty(filledSong.albumArtUri)) {
                StorageUtils cUtils = StorageUtils.getInstance(WAApplication.instance.getApplicationContext());
                // Registers each art path with StorageUtils only once across repeated calls.
                if (cUtils.find(filledSong.albumArtUri) == null) {
                    cUtils.add(filledSong.albumArtUri);
                }
                String path = cUtils.getUrlPath(filledSong.albumArtUri);
                String hostAddress = AppPathUtils.getIpAddress(WAApplication.instance);
                String fileUri = path;
                filledSong.albumArtUri = MusicHelper.resolveUrl(hostAddress, fileUri);
            }
            // Still null when the art column was null or fillAlbumArt stopped early on an
            // exception.
            if (filledSong.albumArtUri == null) {
                url = "";
            } else {
                url = filledSong.albumArtUri;
            }
        }
        return url;
    }
}
