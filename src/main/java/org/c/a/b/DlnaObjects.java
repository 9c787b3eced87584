package org.c.a.b;

import org.teleal.cling.support.model.container.Container;
import org.teleal.cling.support.model.item.Item;

/**
 * Reads what the app needs from media-server (DLNA) objects: cover art, and which folders hold
 * music (isMusicFolder) or only pictures (isPictureFolder) or videos (isVideoFolder), which the folder
 * lists leave out.
 */
public class DlnaObjects {

    /** The item's cover URI (upnp:albumArtURI), or "" when it has none. */
    public static String coverUri(Item item) {
        if (item == null || item.getAlbumArtUri() == null) {
            return "";
        }
        return item.getAlbumArtUri();
    }

    /** The folder's cover URI, or "" when it has none or there is no folder. */
    public static String coverUri(Container container) {
        if (container == null || container.getAlbumArtUri() == null) {
            return "";
        }
        return container.getAlbumArtUri();
    }

    /** a folder of pictures */
    public static boolean isPictureFolder(Container container) {
        String title = container.getTitle() == null ? "" : container.getTitle().toLowerCase();
        return container.getUpnpClass().contains("imageItem") || container.getUpnpClass().contains("photoAlbum")
                || title.equals("pictures") || title.equals("photos") || title.equals("images");
    }

    /** a folder of videos */
    public static boolean isVideoFolder(Container container) {
        String title = container.getTitle() == null ? "" : container.getTitle().toLowerCase();
        return container.getUpnpClass().contains("videoItem") || title.equals("videos") || title.equals("video");
    }

    /** a folder of music */
    public static boolean isMusicFolder(Container container) {
        String title = container.getTitle() == null ? "" : container.getTitle().toLowerCase();
        return container.getUpnpClass().contains("musicAlbum") || container.getUpnpClass().contains("musicArtist")
                || container.getUpnpClass().contains("musicGenre") || title.equals("music") || title.equals("audio");
    }
}
