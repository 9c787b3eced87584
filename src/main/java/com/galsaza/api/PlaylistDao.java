/*
 * Keeps saved tracks as rows of tb_album_info, each tagged with a folder_name, so one table holds
 * several named lists. Favorites and TuneIn stations are two fixed folder names passed to the
 * generic folder methods. A track is matched by title, creator and artist within a folder. When
 * the rows are read back, tracks of the local-music source type have their play and art URLs
 * rewritten to the current host.
 */
package com.galsaza.api;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.utils.AppPathUtils;
import com.galsaza.utils.MediaUtils;

import java.util.ArrayList;
import java.util.List;

public class PlaylistDao {
    /**
     * All methods share the application's database, which is captured when the DAO is created.
     */
    SQLiteDatabase database = WAApplication.instance.database;

    public boolean isFavorite(AlbumInfo track) {
        return existsInFolder(track, "@Favorite5_@_2_@_0Default");
    }

    public boolean addFavorite(AlbumInfo track) {
        return addToFolder(track, "@Favorite5_@_2_@_0Default");
    }

    public void removeFavorite(AlbumInfo track) {
        removeFromFolder(track, "@Favorite5_@_2_@_0Default");
    }

    public boolean isTuneInStation(AlbumInfo track) {
        return existsInFolder(track, "@TuneInStation5_@_2_@_0Default");
    }

    public boolean addTuneInStation(AlbumInfo track) {
        return this.addToFolder(track, "@TuneInStation5_@_2_@_0Default");
    }

    public void removeTuneInStation(AlbumInfo track) {
        this.removeFromFolder(track, "@TuneInStation5_@_2_@_0Default");
    }

    /**
     * Any matching row counts as present, so existing duplicates still give true.
     */
    public boolean existsInFolder(AlbumInfo track, String folderName) {
        Cursor cursor = database.rawQuery(
                "select id from tb_album_info where  title=? and creator=? and artist=?  and folder_name=? ",
                new String[]{track.title, track.creator, track.artist, folderName});
        int count = cursor.getCount();
        cursor.close();
        return count == 0 ? false : true;
    }

    /**
     * Always returns true and does not check for an existing row, so adding the same track twice
     * stores two rows.
     */
    public boolean addToFolder(AlbumInfo track, String folderName) {
        insertTrackRow(track, folderName);
        return true;
    }

    /**
     * Deletes every row that matches, including duplicates.
     */
    public void removeFromFolder(AlbumInfo track, String folderName) {
        database.execSQL("delete from tb_album_info where   title=? and creator=? and artist=?  and folder_name=?",
                new Object[]{track.title, track.creator, track.artist, folderName});
    }

    public void insertTrackRow(AlbumInfo track, String folderName) {
        // duration and songId are boxed as Long because execSQL binds an Object array.
        database.execSQL("insert into tb_album_info(playuri ,title, album  ,creator,artist,albumarturi ,duration ,folder_name,source_type, song_id) values(?,?,?,?,?,?,?,?,?,?) ",
                new Object[]{track.playUri, track.title, track.album, track.creator, track.artist, track.albumArtUri,
                        Long.valueOf(track.duration), folderName, track.sourceType, Long.valueOf(track.songId)});

    }

    public List<AlbumInfo> getTracksInFolder(String folderName) {
        // The host is read once and then used for every row in the loop.
        String host = AppPathUtils.getHost(WAApplication.instance);

        List<AlbumInfo> list = new ArrayList<AlbumInfo>();
        Cursor cursor = database.rawQuery(
                "select playuri,title,album,creator,artist ,albumarturi ,duration ,source_type ,song_id  from tb_album_info where folder_name=?",
                new String[]{folderName});
        while (cursor.moveToNext()) {
            AlbumInfo info = new AlbumInfo();
            // Columns are looked up by name, so the order of the select list does not matter.
            info.playUri = cursor.getString(cursor.getColumnIndex("playuri"));
            info.creator = cursor.getString(cursor.getColumnIndex("creator"));
            info.artist = cursor.getString(cursor.getColumnIndex("artist"));
            info.albumArtUri = cursor.getString(cursor.getColumnIndex("albumarturi"));
            info.duration = cursor.getLong(cursor.getColumnIndex("duration"));
            info.album = cursor.getString(cursor.getColumnIndex("album"));
            info.title = cursor.getString(cursor.getColumnIndex("title"));
            info.sourceType = cursor.getString(cursor.getColumnIndex("source_type"));
            info.songId = cursor.getLong(cursor.getColumnIndex("song_id"));

            // Stored URLs of this source type are rewritten to the current host
            if (org.teleal.cling.support.c.a.f.SourceTypes.isLocalMusic(info.sourceType)) {
                String playuri = info.playUri;
                String arturi = info.albumArtUri;
                playuri = MediaUtils.rewriteHostUrl(host, playuri);
                arturi = MediaUtils.rewriteHostUrl(host, arturi);
                info.playUri = playuri;
                info.albumArtUri = arturi;
            }
            list.add(info);
        }
        cursor.close();
        return list;
    }

    /**
     * The count includes duplicate rows of the same track.
     */
    public int countTracksInFolder(String folderName) {
        Cursor cursor = database.rawQuery("select id from tb_album_info where folder_name=?",
                new String[]{folderName});
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * If newName is already used, the renamed rows join that folder and the two lists merge.
     */
    public void renameFolder(String oldName, String newName) {
        database.execSQL(
                "update tb_album_info set folder_name=? where folder_name=?",
                new Object[]{newName, oldName});
    }

    /**
     * Collects, for local-music rows, the text after the last audio-item- in playuri. For example,
     * a playuri ending in audio-item-42 yields 42.
     */
    public List<String> getAudioItemIds() {
        List<String> list = new ArrayList<String>();
        try {
            String source_type = org.teleal.cling.support.c.a.f.SourceNames.LOCAL_MUSIC;
            Cursor cursor = database.rawQuery("select playuri from tb_album_info where source_type=?",
                    new String[]{source_type});
            String prefix = "audio-item-";
            while (cursor.moveToNext()) {
                String playuri = cursor.getString(cursor.getColumnIndex("playuri"));
                int i = playuri.lastIndexOf(prefix);
                // Rows whose playuri lacks the prefix are skipped.
                if (i > -1) {
                    i += prefix.length();
                    String id = playuri.substring(i);
                    list.add(id);
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }


        return list;
    }
}
