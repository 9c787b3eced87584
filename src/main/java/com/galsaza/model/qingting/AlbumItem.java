package com.galsaza.model.qingting;

/**
 * A station of a category, an album of a channel or a programme of an album, as the Qingting
 * lists give them.
 */
public class AlbumItem extends QingtingItem {
}
