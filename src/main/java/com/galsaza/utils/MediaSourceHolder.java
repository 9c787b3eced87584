/*
 * Holds a source name, set to "local" by the constructor, and a list of album items that starts
 * empty.
 */
package com.galsaza.utils;

import com.galsaza.model.AlbumInfo;

import java.util.ArrayList;
import java.util.List;

public class MediaSourceHolder {

	private String sourceName ;

	/**
	 * volatile makes a reassigned list visible to other threads, but it does not guard changes to
	 * the list's contents.
	 */
	private volatile List<AlbumInfo> mediaItems;

	public MediaSourceHolder() {
		this.mediaItems = new ArrayList<AlbumInfo>();
		this.setSourceName("local");
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

}
