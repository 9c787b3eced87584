/*
 * Builds a one-item DIDL-Lite document from an AlbumInfo, then escapes the whole document once
 * more so it can sit as text inside another XML element. Field values are escaped inside the DIDL
 * and the finished DIDL is escaped again, so a title A&B ends up as A&amp;amp;B in the outer text.
 * buildMetadata and buildItemMetadata differ only in the item id.
 */
package org.teleal.cling.support.app.playlist.util;

import com.galsaza.model.AlbumInfo;

/**
 * The DIDL-Lite description of a track that goes, escaped, into a PlayList's Metadata element.
 */
public class MetadataBuilder {

    /**
     * Declares the dc, upnp and default DIDL-Lite namespaces so the prefixed elements below
     * resolve.
     */
    private static final String DIDL_OPEN = "<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
            + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\""
            + " xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\">";

    /** The track's DIDL-Lite, escaped; a station (isRadio) is an audioBroadcast. */
    public static String buildMetadata(AlbumInfo track, boolean isRadio) {
        // Uses the fixed id 0 for the item.
        return TextCodec.escape(didl(track, isRadio, "0"));
    }

    /** As buildMetadata, with the track's own id on the item. */
    public static String buildItemMetadata(AlbumInfo track, boolean isRadio) {
        // normalize turns a null trackId into an empty id.
        return TextCodec.escape(didl(track, isRadio, TextCodec.normalize(track.trackId)));
    }

    private static String didl(AlbumInfo track, boolean isRadio, String id) {
        StringBuilder sb = new StringBuilder(DIDL_OPEN);
        sb.append("<item id=\"").append(TextCodec.escape(id)).append("\" parentID=\"-1\" restricted=\"1\">");
        sb.append("<dc:title>").append(TextCodec.escape(track.title)).append("</dc:title>");
        sb.append("<upnp:artist>").append(TextCodec.escape(track.artist)).append("</upnp:artist>");
        sb.append("<dc:creator>").append(TextCodec.escape(track.creator)).append("</dc:creator>");
        sb.append("<upnp:album>").append(TextCodec.escape(track.album)).append("</upnp:album>");
        sb.append("<upnp:albumArtURI>").append(TextCodec.escape(track.albumArtUri)).append("</upnp:albumArtURI>");
        // A station is classed as audioBroadcast and anything else as musicTrack.
        sb.append("<upnp:class>").append(isRadio ? "object.item.audioItem.audioBroadcast" : "object.item.audioItem.musicTrack")
                .append("</upnp:class>");
        sb.append("<res duration=\"").append(formatDuration(track.duration)).append("\">")
                .append(TextCodec.escape(track.playUri)).append("</res>");
        sb.append("</item></DIDL-Lite>");
        return sb.toString();
    }

    /** Seconds as H:MM:SS. */
    static String formatDuration(long seconds) {
        // Negative input is clamped to 0, which formats as 0:00:00. Hours are not padded: 3725
        // gives 1:02:05 and 90000 gives 25:00:00.
        if (seconds < 0) {
            seconds = 0;
        }
        return String.format("%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }
}
