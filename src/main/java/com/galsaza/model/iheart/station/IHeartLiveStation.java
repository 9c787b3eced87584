package com.galsaza.model.iheart.station;

import com.galsaza.model.AlbumInfo;

/**
 * An iHeartRadio station as the speaker plays it: its id, and its type ("LIVE" for a live
 * station, else a custom one built from an artist or a track).
 */
public class IHeartLiveStation extends AlbumInfo {
    public String stationId = "";
    public String stationType = "";
}
