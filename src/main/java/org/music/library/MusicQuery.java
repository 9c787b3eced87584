package org.music.library;

/**
 * One page of a query on the phone's media index. sortType picks
 * what is listed: 0 artists, 1 albums, 2 songs, 3 songs with their genre, 4 songs with their
 * folder. With filterEnabled, filter narrows the songs: the artist name (0), the album
 * name (1), or a quoted id list 'id','id' (2).
 */
public class MusicQuery {

    public static final int TYPE_ARTIST = 0;
    public static final int TYPE_ALBUM = 1;
    public static final int TYPE_SONG = 2;
    public static final int TYPE_GENRE = 3;
    public static final int TYPE_FOLDER = 4;

    public boolean ascending;
    /** rows per page; 0 or less gives every row */
    public int pageSize;
    /** 1-based page */
    public int page;
    public int sortType;
    public String filter = "";
    public boolean filterEnabled;

    public MusicQuery(boolean ascending, int pageSize, int page, int type) {
        this.ascending = ascending;
        this.pageSize = pageSize;
        this.page = page;
        this.sortType = type;
    }

    public MusicQuery(boolean ascending, int pageSize, int page, int type, String filter, boolean filterEnabled) {
        this(ascending, pageSize, page, type);
        this.filter = filter;
        this.filterEnabled = filterEnabled;
    }
}
