/*
 * Merges audio item ids from PlaylistDao and the 100 most recent local-music entries of
 * LastPlayedDao, then asks MusicLibrary for the matching songs. It returns null rather than an
 * empty collection when both sources are empty.
 */
package com.galsaza.api;

import org.music.library.MusicLibrary;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import com.galsaza.model.AlbumInfo;

public class LibraryListProvider {

	public static Collection<AlbumInfo>listAllFolders(){
		// The TreeSet sorts the ids and removes any id that appears in both sources.
		Set names = new TreeSet<String>();
		List<String>configs = new PlaylistDao().getAudioItemIds();
		if(configs != null && configs.size() > 0) {
			names.addAll(configs);
		} 
		List<String>recent = new LastPlayedDao().getRecentUris();
		if(recent != null && recent.size() > 0) {
			names.addAll(recent);
		}
		
		return names.size() == 0 ? null : MusicLibrary.querySongsByIds(names); 
	}
}
