package com.galsaza.model.iheart.station;

/**
 * One of the iHeartRadio account's favourite stations. type is LR (live radio), DL, CR (custom
 * radio) or CT (talk show); a custom radio's seedType / seedId name its seed (ARTIST, or a
 * featured playlist of category MOOD); a talk show's showId its show.
 */
public class FavoriteItem {
    public String stationId = "";
    public String name = "";
    public String id = "";
    public String type = "";
    public String seedType = "";
    public String seedId = "";
    public String category = "";
    public String showId = "";
    public String artistId = "";
}
