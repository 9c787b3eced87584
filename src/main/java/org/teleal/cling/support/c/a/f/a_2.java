package org.teleal.cling.support.c.a.f;

/**
 * Source names the app writes into queues and track records.
 */
public class a_2 {
    /** Suffix of a station index that makes it a live search URL. */
    public static final String a = "_#~LiveStation";
    /** The phone's own music. */
    public static final String b = "LocalMusic";
    /** Songs found through the song search service. */
    public static final String c = "TTPod";
    /** The app's own playlists. */
    public static final String d = "MyPlaylist";
}
