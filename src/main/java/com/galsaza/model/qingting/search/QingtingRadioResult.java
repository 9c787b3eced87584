/*
 * Turns a station search hit into the AlbumInfo track the speaker is sent. The title doubles as
 * album, and the description doubles as artist and creator.
 */
package com.galsaza.model.qingting.search;

import com.galsaza.model.AlbumInfo;

/** A live station found by the search; played at once. */
public class QingtingRadioResult extends AlbumItem {
    public String playUrl = "";

    /**
     * The item must not be null, since its fields are read without a check.
     */
    public static AlbumInfo toAlbumInfo(QingtingRadioResult item) {
        AlbumInfo info = new AlbumInfo();
        info.id = String.valueOf(item.id);
        info.title = item.title;
        info.album = item.title;
        info.artist = item.description;
        info.creator = item.description;
        info.albumArtUri = item.coverUrl;
        info.playUri = item.playUrl;
        info.sourceType = "Qingtingfm";
        return info;
    }
}
