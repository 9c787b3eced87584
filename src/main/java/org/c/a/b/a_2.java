package org.c.a.b;

import org.teleal.cling.support.model.item.Item;

/**
 * Reads what the app needs from media-server (DLNA) objects.
 */
public class a_2 {

    /** The item's cover URI (upnp:albumArtURI), or "" when it has none. */
    public static String a(Item item) {
        if (item == null || item.getAlbumArtUri() == null) {
            return "";
        }
        return item.getAlbumArtUri();
    }
}
