package org.teleal.cling.support.c.a.b.e;

import java.io.Serializable;

/**
 * The header of a queue sent to the speaker with a play request (the ListName / ListInfo part of
 * its PlayList document).
 */
public class PlaylistHeader implements Serializable {
    /** ListName. */
    public String listName = "";
    /** SourceName. */
    public String sourceName = "";
    /** SearchUrl. */
    public String searchUrl = "";
    /** PicUrl (cover). */
    public String picUrl = "";
    /** Quality. */
    public String quality = "0";
    /** CurrentPage. */
    public String currentPage = "1";
    /** LastPlayIndex (1-based). */
    public String lastPlayIndex = "1";
    /** TotalPages. */
    public String totalPages = "1";
    /** Radio: a station rather than a list of tracks. */
    public boolean isRadio = false;
    /** Whether the tracks are listed in the document. */
    public boolean includeTracks = true;
    /** SrcParent. */
    public String srcParent = "";

    public PlaylistHeader() {
    }

    /** Takes every field of another header. */
    public void copyFrom(PlaylistHeader other) {
        if (other == null || other == this) {
            return;
        }
        listName = other.listName;
        sourceName = other.sourceName;
        searchUrl = other.searchUrl;
        picUrl = other.picUrl;
        quality = other.quality;
        currentPage = other.currentPage;
        lastPlayIndex = other.lastPlayIndex;
        totalPages = other.totalPages;
        isRadio = other.isRadio;
        includeTracks = other.includeTracks;
        srcParent = other.srcParent;
    }
}
