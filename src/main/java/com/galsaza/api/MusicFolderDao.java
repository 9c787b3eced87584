/*
 * Stores music folder names as rows of tb_music_folder in the shared database from
 * WAApplication.instance. It also deletes tb_album_info rows by folder name.
 */
package com.galsaza.api;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galsaza.app.WAApplication;

import java.util.ArrayList;
import java.util.List;

public class MusicFolderDao {
	SQLiteDatabase database;
	public MusicFolderDao(){
		database = WAApplication.instance.database;
	}
	
	public void addFolder(String folderName) {
		database.execSQL("insert into tb_music_folder(folder_name)values(?)", new Object[]{folderName});
	}
	
	public void removeFolder(String folderName) {
		database.execSQL("delete from tb_music_folder where folder_name=?", new Object[]{folderName});
	}
	
	/**
	 * Touches only tb_album_info; the folder row itself stays until removeFolder is called.
	 */
	public void removeAlbumInfo(String folderName){
		database.execSQL("delete from tb_album_info where folder_name=?", new Object[]{folderName});
	}
	
	/**
	 * Rename is a delete followed by an insert, not one atomic step. Album info rows stored under
	 * the old name are left as they are.
	 */
	public void renameFolder(String oriName, String newName) {
		removeFolder(oriName);
		addFolder(newName);
	}
	 
	/**
	 * True when any row has this exact name, duplicates included.
	 */
	public boolean folderExists(String folderName) { 
		Cursor cursor = database.rawQuery("select id from tb_music_folder where folder_name=?", new String[]{folderName});
		boolean exists = cursor.getCount() != 0;
		cursor.close();
		return exists;
	}
	
	public List<String> listFolders() {
		List<String>folders = new ArrayList<String>();
		// The two reserved names are left out, and the rest are returned with the highest id
		// first.
		Cursor cursor = database.rawQuery("select folder_name from tb_music_folder where folder_name!=? and folder_name!=? order by id desc ", new String[] {"@Favorite5_@_2_@_0Default", "@TuneInStation5_@_2_@_0Default"});
		while (cursor.moveToNext()) {
			String folder = cursor.getString(cursor.getColumnIndex("folder_name"));
			folders.add(folder);
		}
		cursor.close();
		return folders; 
	} 
}
