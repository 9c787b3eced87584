package com.galsaza.model.iheart.station;

/**
 * One of the iHeartRadio account's favourite stations.
 */
public class FavoriteItem {
    public String stationId = "";
    public String name = "";
}
