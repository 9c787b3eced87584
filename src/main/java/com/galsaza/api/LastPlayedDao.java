/*
 * Keeps a table of played tracks, tb_last_played, in the shared SQLite database held by
 * WAApplication.instance. Rows are matched by m_id, which is the part of playUri from its last "/"
 * onward. saveLastPlayed inserts a new row or refreshes the timestamp of an existing one, then
 * refreshes CurrentDeviceStore. The read methods return the oldest entry, a count capped at 100,
 * or audio item ids of local-music rows. The static loadAll and saveAll copy every row out of and
 * into whichever database is passed to them.
 */
package com.galsaza.api;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.store.CurrentDeviceStore;
import com.galsaza.utils.AppPathUtils;
import com.galsaza.utils.MediaUtils;
import com.wiimu.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.teleal.cling.support.c.a.f.SourceNames;
import org.teleal.cling.support.c.a.f.SourceTypes;

public class LastPlayedDao {
	
	/**
	 * Taken from WAApplication.instance at construction, so that instance and its database must
	 * already exist when a LastPlayedDao is created.
	 */
	SQLiteDatabase database;
	public LastPlayedDao() {
		database = WAApplication.instance.database;
	}
 
	/**
	 * The stored value is System.currentTimeMillis(), so first_played_time holds milliseconds even
	 * though the variable is named seconds.
	 */
	public void updateFirstPlayedTime(AlbumInfo album){
		long seconds = System.currentTimeMillis();
		database.execSQL("update tb_last_played set first_played_time=? where m_id=?", new Object[]{seconds, album.playUri.substring(album.playUri.lastIndexOf("/"))});
	}
	
	/**
	 * The lock is this instance, so it orders hasEntry and the insert only among calls on the same
	 * DAO object.
	 */
	public synchronized void saveLastPlayed(AlbumInfo album) {
		long seconds = System.currentTimeMillis();
		if(!hasEntry(album)) {
			Logger.log("playUri = "+album.playUri);
			String id = album.playUri.substring(album.playUri.lastIndexOf("/"));
			// folder_name is always stored as "".
			database.execSQL("insert into tb_last_played(playuri, m_id, title, album, creator, artist, albumarturi, duration, folder_name, source_type, first_played_time) " +
					"values(?,?,?,?,?,?,?,?,?,?,?) ", new Object[] {album.playUri, id, album.title, album.album, album.creator, album.artist, album.albumArtUri, album.duration, "", album.sourceType, seconds});
		} else{
			// For an existing row only the timestamp changes; title, artist and the other columns
			// keep their earlier values.
			updateFirstPlayedTime(album);
		}
		CurrentDeviceStore.getInstance().refresh();
	}
	
	public void removeLastPlayed(AlbumInfo album) { 
		// Deletes every row that shares this m_id.
		database.execSQL("delete from tb_last_played where m_id=?", new String[]{album.playUri.substring(album.playUri.lastIndexOf("/"))});
	}
	
	/**
	 * With an empty table this returns a blank AlbumInfo. Hosts in the URIs are rewritten to the
	 * current local IP only when SourceTypes.isLocalMusic accepts the source type.
	 */
	public AlbumInfo getOldestPlayed() { 
		AlbumInfo album = new AlbumInfo(); 
		String ip = AppPathUtils.getLocalIp(WAApplication.instance);
		Cursor cursor = database.rawQuery("select playuri, title, album, creator, artist, albumarturi, duration, source_type  from tb_last_played  order by first_played_time asc limit 1",  null); 
		// The query has limit 1, so this loop runs at most once.
		while(cursor.moveToNext()){
			album.playUri =cursor.getString(cursor.getColumnIndex("playuri"));
			album.creator =cursor.getString(cursor.getColumnIndex("creator")); 
			album.artist = cursor.getString(cursor.getColumnIndex("artist"));
			album.albumArtUri =cursor.getString(cursor.getColumnIndex("albumarturi")); 
			album.duration = cursor.getLong(cursor.getColumnIndex("duration"));
			album.album = cursor.getString(cursor.getColumnIndex("album"));
			album.title = cursor.getString(cursor.getColumnIndex("title"));
			album.sourceType = cursor.getString(cursor.getColumnIndex("source_type"));
			if(SourceTypes.isLocalMusic(album.sourceType)) {
				String playUri = MediaUtils.rewriteHostUrl(ip, album.playUri);
				String art = MediaUtils.rewriteHostUrl(ip, album.albumArtUri);
				album.playUri = playUri;
				album.albumArtUri = art;
			}
		}
		cursor.close();
		return album;
	}
	
	public boolean hasEntry(AlbumInfo album) {
		// Matching is by m_id alone, so two different URIs ending in the same last path segment
		// count as the same entry.
		Cursor cursor = database.rawQuery("select id from tb_last_played where m_id=?", new String[]{album.playUri.substring(album.playUri.lastIndexOf("/"))});
		boolean has = cursor.getCount() != 0;
		cursor.close();
		return has;
	}
	
	public int count() {
		int count = 0; 
		// Because of the limit, the result is never more than 100, whatever the table size.
		String local = "select id from tb_last_played limit 100";
		Cursor cursor = database.rawQuery(local, new String[]{}); 
		count = cursor.getCount();
		cursor.close();
		return count;
	}
	
	/**
	 * With count > 0, the newest count local-music rows are read; with count <= 0, every
	 * local-music row is read in no set order. Only URIs containing "audio-item-" are returned,
	 * cut to the text after its last occurrence; for example .../audio-item-42 gives "42". Any
	 * error is printed, and the ids gathered so far are returned.
	 */
	public List<String> getPlayUris(int count) { 
		List<String> uris = new ArrayList<String>(); 
		try {
			String local = "select  playuri from tb_last_played where source_type=?";
			if(count > 0){
				local += " order by first_played_time desc limit "+count;
			}
			Cursor cursor = database.rawQuery(local, new String[]{SourceNames.LOCAL_MUSIC}); 
			while(cursor.moveToNext()){
				String playUri = cursor.getString(cursor.getColumnIndex("playuri"));
				int idx = playUri.lastIndexOf("audio-item-");
				if(idx > -1) {
					uris.add(playUri.substring(idx+"audio-item-".length()));
				}
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return uris;
	}
	
	public List<String> getRecentUris() {
		return getPlayUris(100);
	}
	
	/**
	 * Static and bound to the db argument. The row id is carried in subtitle and first_played_time
	 * in publishTime, as strings.
	 */
	public static List<AlbumInfo> loadAll(SQLiteDatabase db) {
		List<AlbumInfo> list = new ArrayList<AlbumInfo>(); 
		Cursor cursor = db.rawQuery("select id,playuri,title,album," +
				"creator,artist ,albumarturi ," +
				"duration ,source_type,first_played_time  " +
				"from tb_last_played",  null); 
		while(cursor.moveToNext()){
			AlbumInfo album = new AlbumInfo();  
			album.subtitle = cursor.getString(cursor.getColumnIndex("id"));
			album.playUri = cursor.getString(cursor.getColumnIndex("playuri"));
			album.title =cursor.getString(cursor.getColumnIndex("title"));
			album.album =cursor.getString(cursor.getColumnIndex("album"));
			album.creator =cursor.getString(cursor.getColumnIndex("creator")); 
			album.artist = cursor.getString(cursor.getColumnIndex("artist"));
			album.albumArtUri =cursor.getString(cursor.getColumnIndex("albumarturi")); 
			album.duration = cursor.getLong(cursor.getColumnIndex("duration"));
			album.sourceType = cursor.getString(cursor.getColumnIndex("source_type")); 
			album.publishTime = cursor.getString(cursor.getColumnIndex("first_played_time"));
			list.add(album);
		}
		cursor.close();
		return list;
	}
	
	/**
	 * The reverse of loadAll: subtitle is written back as id and publishTime as first_played_time,
	 * and m_id is recomputed from playUri. Items are inserted with no hasEntry check, and the
	 * static lock is the class, not the one saveLastPlayed uses.
	 */
	public static synchronized void saveAll(SQLiteDatabase db, List<AlbumInfo>list) {
		if(list == null || list.size() == 0) {
			return;
		}
		for(int i = 0; i < list.size(); ++i){
			AlbumInfo album = list.get(i);
			String id = album.playUri.substring(album.playUri.lastIndexOf("/"));
			db.execSQL("insert into tb_last_played(id, playuri, m_id, title, album, creator, artist, albumarturi, duration, folder_name, source_type, first_played_time) " +
					"values(?,?,?,?,?,?,?,?,?,?,?,?) ", new Object[] { album.subtitle, album.playUri, id, album.title, album.album, album.creator, album.artist, album.albumArtUri, album.duration, "", album.sourceType, album.publishTime });
		}
	}
}
