/*
 * Fetches the channel list with a timed GET and turns each JSON entry into a DoubanEntry inside
 * one PlaylistHeaderList, then reports that list under the source name "Douban". Any failure,
 * whether of the request or of parsing, reaches onError instead.
 */
package com.galsaza.api.douban;

import com.galsaza.http.StaticHttpClient;
import com.galsaza.http.StringResponseHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.teleal.cling.support.c.a.b.e.DoubanEntry;
import org.teleal.cling.support.c.a.b.e.PlaylistHeaderList;

/**
 * The Douban FM channel list (host: the setting {@code douban.api.base}): answered with the
 * source name and one entry per channel (name, id, group, cover, and its play address: the
 * channel's track list on the same host).
 */
public class DoubanChannelService {

    public interface ChannelCallback {
        void onSuccess(String sourceName, PlaylistHeaderList source);

        void onError(Throwable ex);
    }

    public void loadChannels(String sourceId, final ChannelCallback callback) {
        // The base address is read from the system property on each call, so a change to it
        // affects the next request.
        StaticHttpClient.getWithTimeout(15, System.getProperty("douban.api.base", "") + "/j/app/radio/channels",
                new StringResponseHandler() {
                    public void handleSuccessText(String result) {
                        super.handleSuccessText(result);
                        try {
                            // A body that is not an object with a "channels" array throws here and
                            // is reported to onError. Fields inside each channel use optString, so
                            // a missing field becomes an empty string rather than an error.
                            JSONArray channels = new JSONObject(result).getJSONArray("channels");
                            PlaylistHeaderList source = new PlaylistHeaderList();
                            for (int i = 0; i < channels.length(); i++) {
                                JSONObject o = channels.getJSONObject(i);
                                DoubanEntry channel = new DoubanEntry();
                                channel.sourceName = "Douban";
                                channel.listName = o.optString("name");
                                channel.channelId = o.optString("channel_id");
                                channel.searchUrl = System.getProperty("douban.api.base", "") + "/j/app/radio/people?type=n&channel=" + channel.channelId;
                                channel.channelGroup = o.optString("group");
                                channel.picUrl = o.optString("cover");
                                channel.isRadio = true;
                                source.headers.add(channel);
                            }
                            // This call is inside the try, so an exception thrown by onSuccess
                            // itself also ends in onError, after onSuccess has already run.
                            callback.onSuccess("Douban", source);
                        } catch (Exception e) {
                            callback.onError(e);
                        }
                    }

                    public void handleFailure(Throwable t) {
                        super.handleFailure(t);
                        callback.onError(t);
                    }
                });
    }
}
