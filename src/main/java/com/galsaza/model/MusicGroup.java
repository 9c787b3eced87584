package com.galsaza.model;

import org.teleal.cling.support.c.a.b.e.PlaylistHeader;

import java.util.List;

/**
 * Holds a PlaylistHeader container and its AlbumInfo items; the no-argument constructor leaves both null.
 */
public class MusicGroup {

	public PlaylistHeader container;
	public List<AlbumInfo> items;

	public MusicGroup()
	{

	}

	public MusicGroup(PlaylistHeader c,List<AlbumInfo> mitems)
	{
		container = c;
		items = mitems;
	}
}
