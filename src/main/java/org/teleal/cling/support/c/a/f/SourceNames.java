package org.teleal.cling.support.c.a.f;

/**
 * Source names the app writes into queues and track records.
 */
public class SourceNames {
    /** Suffix of a station index that makes it a live search URL. */
    public static final String LIVE_STATION_SUFFIX = "_#~LiveStation";
    /** The phone's own music. */
    public static final String LOCAL_MUSIC = "LocalMusic";
    /** Songs found through the song search service. */
    public static final String TTPOD = "TTPod";
    /** The app's own playlists. */
    public static final String MY_PLAYLIST = "MyPlaylist";
}
