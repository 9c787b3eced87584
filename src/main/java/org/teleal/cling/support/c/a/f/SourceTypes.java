package org.teleal.cling.support.c.a.f;

/**
 * Tests of a source name (a queue's SourceName, a track's source or the speaker's play medium).
 */
public class SourceTypes {

    /** The phone's own music (the same name as SourceNames.LOCAL_MUSIC). */
    public static final String LOCAL_MUSIC = SourceNames.LOCAL_MUSIC;

    private static boolean has(String source, String name) {
        return source != null && source.toLowerCase().contains(name.toLowerCase());
    }

    /** Songs the app itself lists (phone music, song search, own playlists). */
    public static boolean isAppSongs(String source) {
        return isLocalMusic(source) || has(source, SourceNames.TTPOD) || has(source, SourceNames.MY_PLAYLIST);
    }

    /** The phone's own music. */
    public static boolean isLocalMusic(String source) {
        return has(source, SourceNames.LOCAL_MUSIC);
    }

    public static boolean isTuneIn(String source) {
        return has(source, "TuneIn");
    }

    public static boolean isVTuner(String source) {
        return has(source, "vTuner");
    }

    public static boolean isTidal(String source) {
        return has(source, "Tidal");
    }

    /** The speaker's own USB disk or memory card. */
    public static boolean isUsbDisk(String source) {
        return has(source, "SONGLIST-LOCAL") || has(source, "USBDisk");
    }

    /** Services whose songs can be liked. */
    public static boolean isLikeable(String source) {
        return has(source, "Pandora") || has(source, "Rhapsody") || has(source, "Napster");
    }

    /** A preset slot that plays a whole list from a service. */
    public static boolean isServiceList(String source) {
        return source != null && source.length() > 0 && !isTuneIn(source) && !isVTuner(source);
    }

    public static boolean isIHeartRadio(String source) {
        return has(source, "iHeartRadio");
    }

    public static boolean isQPlayOrQingting(String source) {
        return has(source, "QPLAY") || has(source, "Qingting");
    }

    public static boolean isAlexaOrAliRpc(String source) {
        return has(source, "ALEXA") || has(source, "AliRpc");
    }

    public static boolean isQobuz(String source) {
        return has(source, "Qobuz");
    }
}
