package com.galsaza.model.qingting;

/**
 * The details of one programme, asked for before its album page opens; that page lists it first.
 */
public class QingtingDetailInfo extends AlbumItem {
    public int albumId = 0;
}
