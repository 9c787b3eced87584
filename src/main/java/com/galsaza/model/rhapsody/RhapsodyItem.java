package com.galsaza.model.rhapsody;

import com.galsaza.model.AlbumInfo;

/** A Napster track as the player and the option menus hold it, with the catalog items it came from. */
public class RhapsodyItem extends AlbumInfo {
    public CatalogItem trackItem;
    public ArtistItem2 artistItem;
    public AlbumItem albumItem;
    public String stationId = "0";
}
