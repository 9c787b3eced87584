package com.galsaza.model;

import org.teleal.cling.support.c.a.b.e.a_2;

import java.util.List;

/**
 * Holds a_2 container and its AlbumInfo items; the no-argument constructor leaves both null.
 */
public class MusicGroup {

	public a_2 container;
	public List<AlbumInfo> items;

	public MusicGroup()
	{

	}

	public MusicGroup(a_2 c,List<AlbumInfo> mitems)
	{
		container = c;
		items = mitems;
	}
}
