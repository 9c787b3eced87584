package com.galsaza.model.ximalaya.util;

import com.galsaza.model.AlbumInfo;
import com.galsaza.model.ximalaya.XimalayaTrack;

/**
 * Turns catalogue entries into the AlbumInfo items the pages list and play, and shortens texts
 * for the rows.
 */
public class XimalayaUtils {

    private static final int MAX_TITLE = 40;

    /** Null gives ""; a text longer than 40 characters is cut and ends with "...". */
    public static String truncateTitle(String text) {
        if (text == null) {
            return "";
        }
        text = text.trim();
        if (text.length() > MAX_TITLE) {
            return text.substring(0, MAX_TITLE) + "...";
        }
        return text;
    }

    /** The date part of a "yyyy-MM-dd HH:mm:ss" stamp (the text before the first space). */
    public static String truncateName(String stamp) {
        if (stamp == null) {
            return "";
        }
        stamp = stamp.trim();
        int space = stamp.indexOf(' ');
        return space > 0 ? stamp.substring(0, space) : stamp;
    }

    /** Seconds as m:ss, or h:mm:ss from an hour on. */
    public static String formatDuration(int seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        int h = seconds / 3600;
        int m = (seconds % 3600) / 60;
        int s = seconds % 60;
        if (h > 0) {
            return String.format("%d:%02d:%02d", h, m, s);
        }
        return String.format("%d:%02d", m, s);
    }

    /** A playable track; null when the entry has no play address. */
    public static AlbumInfo toMusicItem(RawTrack raw) {
        if (raw == null || raw.playUrl == null || raw.playUrl.length() == 0) {
            return null;
        }
        XimalayaTrack track = new XimalayaTrack();
        track.id = raw.id;
        track.trackId = raw.id;
        track.songId = parseLong(raw.id);
        track.albumId = parseLong(raw.albumId);
        track.title = raw.title;
        track.artist = raw.nickname;
        track.creator = raw.nickname;
        track.album = raw.albumTitle;
        track.albumArtUri = raw.coverUrl;
        track.albumArtUrl = raw.coverUrl;
        track.imageUrl = raw.coverUrl;
        track.playUri = raw.playUrl;
        track.playUrl = raw.playUrl;
        track.duration = raw.duration * 1000L;
        track.sourceType = "Ximalaya";
        track.playCount = raw.playCount;
        track.favoriteCount = raw.favoriteCount;
        track.createdAt = raw.createdAt;
        return track;
    }

    /** An album entry as the item AlbumTracksFragment shows (title and cover; the caller sets albumId). */
    public static AlbumInfo toMusicItemFromTrack(RawAnchorItem raw) {
        XimalayaTrack album = new XimalayaTrack();
        album.id = raw.id;
        album.title = raw.title;
        album.album = raw.title;
        album.imageUrl = raw.coverUrl;
        album.albumArtUri = raw.coverUrl;
        album.count = raw.trackCount;
        album.sourceType = "Ximalaya";
        return album;
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (Exception e) {
            return 0;
        }
    }
}
