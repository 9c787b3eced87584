package com.galsaza.utils;

import com.galsaza.api.LastPlayedDao;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;

import org.teleal.cling.support.c.a.f.SourceTypes;

import java.util.List;

public class MediaUtils {

    /**
     * Points the art and play URLs of matching items at this device's host.
     *
     * @param urls items to update
     * @return the same list
     */
    public static List<AlbumInfo> resolveMediaUrls(List<AlbumInfo> urls) {
        if (urls != null && urls.size() > 0) {
            String host = AppPathUtils.getLocalIpAddress(WAApplication.instance);
            for (AlbumInfo i : urls) {
                if (SourceTypes.isLocalMusic(i.sourceType)) {
                    i.albumArtUri = rewriteHostUrl(host, i.albumArtUri);
                    i.playUri = rewriteHostUrl(host, i.playUri);
                }
            }
        }
        return urls;
    }

    public static String rewriteHostUrl(String host, String uri) {
        return uri != null && uri.startsWith("http://") ? uri
                .replaceAll("",
                        host + ":" + org.c.a.PhoneFileServer.port)
                .replaceAll("",
                        host + ":" + org.c.a.PhoneFileServer.port) : uri;
    }

    /** A new list of copies of the items, for a queue that the shown list must not share. */
    public static List<AlbumInfo> copyList(List<AlbumInfo> items) {
        List<AlbumInfo> copies = new java.util.ArrayList<AlbumInfo>();
        if (items != null) {
            for (AlbumInfo item : items) {
                AlbumInfo copy = new AlbumInfo();
                copy.copyFrom(item);
                copies.add(copy);
            }
        }
        return copies;
    }

    public synchronized static void saveLastPlayed(AlbumInfo info) {
         new LastPlayedDao().saveLastPlayed(info);
    }

    public static int getMediaItemCount() {
        return new LastPlayedDao().count();
    }

    public static AlbumInfo getFirstMediaItem() {
        return new LastPlayedDao().getOldestPlayed();
    }

    /**
     * Removes this info from the last played store.
     * 
     * @param info
     */
    public static void removeLastPlayed(AlbumInfo info) {
        new LastPlayedDao().removeLastPlayed(info);
    }
}
