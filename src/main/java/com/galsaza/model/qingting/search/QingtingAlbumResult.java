package com.galsaza.model.qingting.search;

/** An album found by the search. */
public class QingtingAlbumResult extends AlbumItem {
}
