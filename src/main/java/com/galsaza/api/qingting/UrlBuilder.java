package com.galsaza.api.qingting;

/**
 * Addresses of the Qingting FM API (host: the setting {@code qingting.api.base}). An album's
 * programme page is also what the speaker is given as the queue's search address, so it can
 * fetch the following pages itself.
 */
public class UrlBuilder {

    public static String getBaseUrl() {
        return System.getProperty("qingting.api.base", "");
    }

    public static String buildAlbumUrl(String token, int albumId, int page, int pageSize) {
        return getBaseUrl() + "/v6/media/channelondemands/" + albumId + "/programs/curpage/" + page
                + "/pagesize/" + pageSize + "?access_token=" + token;
    }
}
