/*
 * Reads the phone's music from Android's external audio index, keeping only rows flagged as music
 * and ordering them by title. query adds an optional filter, reads every matching song, groups
 * them into artist or album rows when unfiltered, then cuts out one page. Each song's playUri
 * combines the phone's IP, PhoneFileServer.port and its media id, and the file server turns that
 * id back into a file through getSongPath.
 */
package org.music.library;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.folder.CategoryItem;
import com.galsaza.utils.AppPathUtils;

import org.c.a.PhoneFileServer;
import org.teleal.cling.support.c.a.f.SourceNames;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The phone's own music, read from Android's media index. Each song's play address is on the
 * phone's own file server (org.c.a.PhoneFileServer), which the speaker fetches it from.
 */
public class MusicLibrary {

    public static final int PAGE_SIZE = 50;

    /**
     * Order matters: readSong reads these by position 0..8, and getSongPath reads position 1 as
     * the file path.
     */
    private static final String[] SONG_COLUMNS = new String[]{
            MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.TRACK, MediaStore.Audio.Media.GENRE};

    public static int getPageSize() {
        return PAGE_SIZE;
    }

    public static int getSongCount() {
        Cursor cursor = querySongs(null, null);
        if (cursor == null) {
            // An unreadable index counts as no songs.
            return 0;
        }
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    public static Collection<AlbumInfo> queryFolders(MusicQuery query) {
        return query(query);
    }

    /**
     * One page of the query, or null when the media index can't be read.
     */
    public static Collection<AlbumInfo> query(MusicQuery query) {
        String selection = null;
        String[] args = null;
        // An empty filter counts as no filter even when filterEnabled is set.
        boolean filtered = query.filterEnabled && !TextUtils.isEmpty(query.filter);
        if (filtered && query.sortType == MusicQuery.TYPE_ARTIST) {
            selection = MediaStore.Audio.Media.ARTIST + "='" + query.filter + "'";
        } else if (filtered && query.sortType == MusicQuery.TYPE_ALBUM) {
            selection = MediaStore.Audio.Media.ALBUM + "='" + query.filter + "'";
        } else if (filtered && query.sortType == MusicQuery.TYPE_SONG) {
            // For songs the filter is pasted as-is into an IN list, so it must already be a list
            // of ids.
            selection = MediaStore.Audio.Media._ID + " IN (" + query.filter + ")";
        }
        // Sort types 3 and 4 add no selection and no grouping, so they list every song, each
        // carrying its genre and folder fields.
        Cursor cursor = querySongs(selection, args);
        if (cursor == null) {
            return null;
        }
        List<CategoryItem> songs = new ArrayList<CategoryItem>();
        try {
            while (cursor.moveToNext()) {
                songs.add(readSong(cursor));
            }
        } finally {
            cursor.close();
        }
        List<? extends AlbumInfo> rows = songs;
        // Artists and albums become grouped rows only without a filter; a filtered artist or album
        // query returns its songs.
        if (!filtered && query.sortType == MusicQuery.TYPE_ARTIST) {
            rows = group(songs, true);
        } else if (!filtered && query.sortType == MusicQuery.TYPE_ALBUM) {
            rows = group(songs, false);
        }
        return page(rows, query);
    }

    /**
     * The songs with the given media index ids, e.g. the phone songs of the saved lists.
     */
    public static Collection<AlbumInfo> querySongsByIds(Collection<String> ids) {
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) {
            // One placeholder per id: three ids give "?,?,?".
            marks.append(i == 0 ? "?" : ",?");
        }
        // Rows come back ordered by title, not in the order of ids.
        Cursor cursor = querySongs(MediaStore.Audio.Media._ID + " IN (" + marks + ")", ids.toArray(new String[0]));
        if (cursor == null) {
            return null;
        }
        List<AlbumInfo> songs = new ArrayList<AlbumInfo>();
        try {
            while (cursor.moveToNext()) {
                songs.add(readSong(cursor));
            }
        } finally {
            cursor.close();
        }
        return songs;
    }

    /**
     * The file of the song with this media index id, or null.
     */
    public static String getSongPath(long id) {
        Cursor cursor = querySongs(MediaStore.Audio.Media._ID + "=?", new String[]{String.valueOf(id)});
        if (cursor == null) {
            return null;
        }
        try {
            // Null when no music row has the id; a null path column comes back as "".
            return cursor.moveToFirst() ? text(cursor, 1) : null;
        } finally {
            cursor.close();
        }
    }

    private static Cursor querySongs(String selection, String[] args) {
        ContentResolver resolver = WAApplication.instance.getContentResolver();
        // Every query is limited to rows flagged as music, and any extra selection is joined with
        // AND.
        String where = MediaStore.Audio.Media.IS_MUSIC + "!=0";
        if (selection != null) {
            where = where + " AND " + selection;
        }
        try {
            return resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, SONG_COLUMNS, where, args,
                    MediaStore.Audio.Media.TITLE);
        } catch (RuntimeException e) {
            // A failed query, such as one without storage permission, returns null instead of
            // throwing.
            e.printStackTrace();
            return null;
        }
    }

    private static CategoryItem readSong(Cursor cursor) {
        CategoryItem song = new CategoryItem();
        song.itemId = cursor.getLong(0);
        // itemId and songId both hold the media id, and the file path serves as the unique key.
        song.songId = song.itemId;
        String path = text(cursor, 1);
        song.uniqueKey = path;
        song.title = text(cursor, 2);
        song.artist = text(cursor, 3);
        song.creator = song.artist;
        song.album = text(cursor, 4);
        song.albumId = cursor.getLong(5);
        song.duration = cursor.getLong(6);
        song.track = String.valueOf(cursor.getInt(7));
        song.genre = text(cursor, 8);
        song.sourceType = SourceNames.LOCAL_MUSIC;
        File file = new File(path);
        // The folder id is the parent directory's path and the folder name is its last part, or ""
        // when there is none.
        song.folderId = file.getParent() == null ? "" : file.getParent();
        song.folderName = file.getParentFile() == null ? "" : file.getParentFile().getName();
        song.itemCount = 0;
        song.playUri = "http://" + AppPathUtils.getIpAddress(WAApplication.instance) + ":" + PhoneFileServer.port + "/" + PhoneFileServer.AUDIO_ITEM + song.itemId;
        return song;
    }

    private static String text(Cursor cursor, int column) {
        // Null columns read as "", so callers never receive null text.
        String value = cursor.isNull(column) ? null : cursor.getString(column);
        return value == null ? "" : value;
    }

    /** one row per artist (or album), counting its songs */
    private static List<CategoryItem> group(List<CategoryItem> songs, boolean byArtist) {
        // LinkedHashMap keeps first-seen order, which is title order because the cursor is sorted
        // by title.
        Map<String, CategoryItem> groups = new LinkedHashMap<String, CategoryItem>();
        for (CategoryItem song : songs) {
            String key = byArtist ? song.artist : song.album;
            CategoryItem row = groups.get(key);
            if (row == null) {
                row = new CategoryItem();
                row.copyFrom(song);
                row.itemId = song.itemId;
                // A group row starts from its first song but is keyed by the artist or album name.
                row.uniqueKey = key;
                row.folderId = song.folderId;
                row.folderName = song.folderName;
                row.itemCount = 0;
                groups.put(key, row);
            }
            row.itemCount++;
            // Counts the songs per group: three songs by one artist and two by another give rows
            // of 3 and 2.
            row.count = row.itemCount;
        }
        return new ArrayList<CategoryItem>(groups.values());
    }

    private static Collection<AlbumInfo> page(List<? extends AlbumInfo> rows, MusicQuery query) {
        List<AlbumInfo> result = new ArrayList<AlbumInfo>();
        List<AlbumInfo> ordered = new ArrayList<AlbumInfo>(rows);
        if (!query.ascending) {
            // Descending order reverses the whole list before the page is taken.
            java.util.Collections.reverse(ordered);
        }
        // Pages are 1-based, and a page below 1 is treated as page 1. With 120 rows, a size of 50
        // and page 3, from is 100 and to is 120, giving 20 rows.
        int from = query.pageSize > 0 ? Math.max(query.page - 1, 0) * query.pageSize : 0;
        int to = query.pageSize > 0 ? Math.min(from + query.pageSize, rows.size()) : rows.size();
        // A page past the end has from at or past to and returns an empty list; a size of 0 or
        // less returns every row.
        for (int i = from; i < to; i++) {
            result.add(ordered.get(i));
        }
        return result;
    }
}
