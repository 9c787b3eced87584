package com.galsaza.model.qingting;

import com.galsaza.model.AlbumInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * One Qingting FM entry that can be played: a live station or a programme of an album. thumbs
 * holds its pictures by size ("small_thumb", "medium_thumb", "large_thumb"); index is the
 * station's id as the speaker names it.
 */
public class QingtingItem {
    public int id = 0;
    public String index = "";
    public String title = "";
    public String album = "";
    public String artist = "";
    public String creator = "";
    public String albumArtUrl = "";
    public String playUrl = "";
    public long duration = 0;
    public String updateTime = "";
    public Map<String, String> thumbs = new HashMap<String, String>();

    /** The track the speaker is sent: names, cover (the item's own, else its large thumb), stream. */
    public static AlbumInfo toAlbumInfo(QingtingItem item) {
        if (item == null) {
            return null;
        }
        AlbumInfo info = new AlbumInfo();
        info.id = String.valueOf(item.id);
        info.title = item.title;
        info.album = item.album;
        info.artist = item.artist;
        info.creator = item.creator;
        String cover = item.albumArtUrl;
        if (cover == null || cover.length() == 0) {
            cover = item.thumbs.get("large_thumb");
        }
        info.albumArtUri = cover == null ? "" : cover;
        info.playUri = item.playUrl;
        info.duration = item.duration;
        info.sourceType = "Qingtingfm";
        return info;
    }
}
