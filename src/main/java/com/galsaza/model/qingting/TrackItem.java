package com.galsaza.model.qingting;

/**
 * A programme of an album opened from the search (the album page's tracks).
 */
public class TrackItem extends QingtingItem {
}
