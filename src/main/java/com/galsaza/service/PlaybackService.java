/*
 * Sends playback, queue, preset and storage requests to a speaker through static entry points.
 * Each call first resolves a DeviceChannel, either for the current speaker from WAApplication or
 * for a given device from ConnectionManager. It then builds a JSON queue, a command string or a
 * queue name and hands it to that channel. Answers arrive later through callbacks: okOnly turns
 * the speaker's Result field into success or failure, and parse errors are routed into the same
 * onFailure path. The class keeps no state, and many public methods are other names that delegate
 * to one worker.
 */
package com.galsaza.service;

import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.DeviceStatus;
import com.galsaza.service.callback.DlnaCallback;

import org.json.JSONArray;
import org.json.JSONObject;
import org.teleal.cling.support.app.playlist.model.item.DidlItem;
import org.teleal.cling.support.c.a.b.b.SpeakerQueue;
import org.teleal.cling.support.c.a.b.e.PlaylistHeader;
import org.teleal.cling.support.c.a.c.PresetSlot;
import org.teleal.cling.support.playlist.PlaylistXml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Plays lists on the current speaker and works on its queue and presets. A list is stored on the
 * speaker as a queue named by its header (listName, sourceName, searchUrl, isRadio) and
 * played from the index given; "CurrentQueue" names the queue playing.
 */
public class PlaybackService {

    /**
     * Receives the slots built by getPresetList, one per preset_num, or the failure.
     */
    public interface PlaylistCallback {
        void onSuccess(List<PresetSlot> presets);

        void onFailure(Throwable error);
    }

    /**
     * Receives the playing queue from getQueueInfo as one PlayList document, or the failure.
     */
    public interface QueueCallback {
        void onSuccess(String queueName);

        void onFailure(Throwable error);
    }

    /**
     * Receives the "<USB>:<TF>" text built by queryUsbStatus, or the failure.
     */
    public interface UsbStatusCallback {
        void onSuccess(String usbStatus);

        void onFailure(Throwable error);
    }

    /** The channel of the current speaker (the one the player screens control), or null. */
    static DeviceChannel current() {
        // instance is null until the application object exists, so every caller must handle a null
        // channel.
        WAApplication app = WAApplication.instance;
        return app == null ? null : app.getDeviceChannel();
    }

    static DeviceChannel channelOf(DeviceInfo device) {
        // The channel is looked up by the device's uuid; a null device gives null without asking
        // ConnectionManager.
        return device == null ? null : ConnectionManager.getInstance().getChannel(device.uuid);
    }

    /**
     * Lets each method taking a DlnaCallback report a missing speaker with the same IOException; a
     * null callback is skipped.
     */
    static void failed(DlnaCallback callback) {
        if (callback != null) {
            callback.onFailure(new IOException("no speaker chosen"));
        }
    }

    // region playing a list

    /** Stores the songs on the current speaker as the header's list and plays song index. */
    public static void playList(PlaylistHeader header, List<? extends AlbumInfo> songs, int index, Object... extra) {
        // Resolves the current speaker here, while playQueueOnDevice resolves a given device
        // through channelOf; both end in play(channel, ...).
        play(current(), header, songs, index);
    }

    public static void playQueueOnDevice(DeviceInfo device, PlaylistHeader header, List<? extends AlbumInfo> songs, int index) {
        play(channelOf(device), header, songs, index);
    }

    static void play(DeviceChannel channel, PlaylistHeader header, List<? extends AlbumInfo> songs, int index) {
        // There is no callback to tell, so a missing channel or header just ends the call
        // silently.
        if (channel == null || header == null) {
            return;
        }
        // Any exception while building the JSON, such as from a null song list, is only printed
        // and nothing is sent.
        try {
            JSONArray tracks = new JSONArray();
            for (AlbumInfo song : songs) {
                JSONObject t = DeviceChannel.toJson(song);
                // A song with both fields empty is a placeholder that is filled from the header,
                // so the speaker fetches the header's searchUrl under the list's name and picture.
                if (song.title.length() == 0 && song.playUri.length() == 0) {
                    // a station or a list the speaker fetches itself: it plays the header's search URL
                    t.put("title", header.listName).put("playUri", header.searchUrl).put("albumArtUri", header.picUrl);
                }
                tracks.put(t);
            }
            // isRadio picks the medium the speaker is told: true gives RADIO-NETWORK, false gives
            // SONGLIST-NETWORK.
            JSONObject queue = new JSONObject().put("name", header.listName).put("source", header.sourceName)
                    .put("medium", header.isRadio ? "RADIO-NETWORK" : "SONGLIST-NETWORK").put("searchUrl", header.searchUrl)
                    .put("quality", header.quality).put("tracks", tracks);
            // index is passed unchanged as the track to start at, and the null callback means no
            // answer comes back.
            channel.createQueue(queue, index, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards header, songs and index to playList; the play* and startPlayback methods below do
     * the same.
     */
    public static void play(PlaylistHeader header, List<? extends AlbumInfo> songs, int index, Object... extra) {
        playList(header, songs, index);
    }

    public static void playQueue(PlaylistHeader header, List<? extends AlbumInfo> songs, int index, Object... extra) {
        playList(header, songs, index);
    }

    public static void playTracks(PlaylistHeader header, List<? extends AlbumInfo> songs, int index, Object... extra) {
        playList(header, songs, index);
    }

    public static void playItems(PlaylistHeader header, List<? extends AlbumInfo> songs, int index, Object... extra) {
        playList(header, songs, index);
    }

    public static void playSongs(PlaylistHeader header, List<? extends AlbumInfo> songs, int index, Object... extra) {
        playList(header, songs, index);
    }

    public static void playMusicList(PlaylistHeader header, List<? extends AlbumInfo> songs, int index, Object... extra) {
        playList(header, songs, index);
    }

    public static void startPlayback(PlaylistHeader header, List<? extends AlbumInfo> songs, int index, Object... extra) {
        playList(header, songs, index);
    }

    /** Plays one URL on the current speaker (setPlayerCmd:play). */
    public static void play(String url, int index) {
        DeviceChannel channel = current();
        if (channel != null) {
            // Nothing is sent without a speaker, and with no callback the command's result is
            // never seen.
            channel.control("setPlayerCmd:play:" + url);
        }
    }

    /**
     * A phone song as the speaker can fetch it: a copy whose playUri and albumArtUri point at the
     * phone's file server at phoneAddress (relative paths and bare media ids), other songs as they are.
     */
    public static AlbumInfo toCloudItem(String sourceType, String phoneAddress, AlbumInfo song) {
        // Only local-music sources are rewritten; songs from other sources come back as the same
        // object.
        if (!org.teleal.cling.support.c.a.f.SourceTypes.isLocalMusic(sourceType)) {
            return song;
        }
        // The rewritten URIs go on a new AlbumInfo filled by copyFrom, so the song passed in keeps
        // its phone paths.
        AlbumInfo copy = new AlbumInfo();
        copy.copyFrom(song);
        copy.playUri = onPhone(phoneAddress, song.playUri);
        copy.albumArtUri = onPhone(phoneAddress, song.albumArtUri);
        return copy;
    }

    public static AlbumInfo resolveItem(String sourceType, String phoneAddress, AlbumInfo song) {
        return toCloudItem(sourceType, phoneAddress, song);
    }

    static String onPhone(String phoneAddress, String path) {
        // Null, empty and absolute http or https values are already usable and pass through
        // unchanged.
        if (path == null || path.length() == 0 || path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        return "http://" + phoneAddress + ":" + org.c.a.PhoneFileServer.port + (path.startsWith("/") ? path : "/" + path);
    }

    // endregion

    // region the queue

    /** The queue playing on the current speaker. */
    public static void getPlayQueue(boolean refresh, DeviceChannel.PlaybackListener listener) {
        DeviceChannel channel = current();
        if (channel == null) {
            if (listener != null) {
                listener.onFailure(new IOException("no speaker chosen"));
            }
            return;
        }
        // Always browses the queue named CurrentQueue, the speaker's name for the list now
        // playing; the listener gets the SpeakerQueue or the failure.
        channel.browseQueue("CurrentQueue", listener);
    }

    public static void fetchPlayQueue(boolean refresh, DeviceChannel.PlaybackListener listener) {
        getPlayQueue(refresh, listener);
    }

    public static void getCurrentQueue(DeviceChannel.PlaybackListener listener) {
        getPlayQueue(true, listener);
    }

    public static void browseQueue(DeviceChannel.PlaybackListener listener) {
        getPlayQueue(true, listener);
    }

    public static void getQueue(DeviceChannel.PlaybackListener listener) {
        getPlayQueue(true, listener);
    }

    /** The queue playing on the current speaker as its PlayList document (ListName, ListInfo, Tracks). */
    public static void getQueueInfo(final QueueCallback callback) {
        getPlayQueue(true, new DeviceChannel.PlaybackListener() {
            @Override
            public void onSuccess(SpeakerQueue queue) {
                // Only listName is set, from the queue's name, so the built document carries that
                // name and the queue's tracks.
                DidlItem header = new DidlItem();
                header.listName = queue.queueName;
                if (callback != null) {
                    callback.onSuccess(PlaylistXml.buildItemMetadataPlaylist(header, queue.tracks));
                }
            }

            @Override
            public void onFailure(Throwable error) {
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        });
    }

    /** Plays track index (0-based) of the queue of that name. */
    public static void playQueueAt(String queueName, int index) {
        DeviceChannel channel = current();
        if (channel != null) {
            // index is 0-based here, and with no callback a failure goes unreported.
            channel.playQueue(queueName, index);
        }
    }

    public static void playQueueItem(String queueName, int index) {
        playQueueAt(queueName, index);
    }

    /** Plays track index (0-based) of the queue playing (the row tapped in the now-playing list; sourceType is that row's). */
    public static void playTrack(String sourceType, int index) {
        // Forwards to CurrentQueue with the same 0-based index.
        playQueueAt("CurrentQueue", index);
    }

    /** Plays track number (1-based) of the queue playing; the callback hears whether it worked. */
    public static void playQueueItem(int number, int end, DlnaCallback callback) {
        DeviceChannel channel = current();
        if (channel == null) {
            failed(callback);
            return;
        }
        // Converts the 1-based number to the 0-based index playQueue takes: number 1 plays index
        // 0, and number 5 plays index 4.
        channel.playQueue("CurrentQueue", number - 1, okOnly(callback));
    }

    /** Removes tracks start..end (1-based) from the queue playing. */
    public static void deleteTracks(int start, int end, DlnaCallback callback) {
        DeviceChannel channel = current();
        if (channel == null) {
            failed(callback);
            return;
        }
        // Unlike playQueueItem, start and end pass through unconverted, still 1-based.
        channel.removeTracks("CurrentQueue", start, end, okOnly(callback));
    }

    public static void removeFromQueue(int start, int end, DlnaCallback callback) {
        deleteTracks(start, end, callback);
    }

    /** Puts the song into the header's queue at position (1 = to play next). */
    public static void addToQueue(PlaylistHeader header, AlbumInfo song, int position, DlnaCallback callback) {
        DeviceChannel channel = current();
        if (channel == null) {
            failed(callback);
            return;
        }
        // header.listName picks the queue, so header must be non-null; Arrays.asList wraps the one
        // song as the track list insertTracks takes.
        channel.insertTracks(header.listName, Arrays.asList(song), position, okOnly(callback));
    }

    public static void insertToQueue(PlaylistHeader header, AlbumInfo song, int position, DlnaCallback callback) {
        addToQueue(header, song, position, callback);
    }

    public static void insertIntoQueue(PlaylistHeader header, AlbumInfo song, int position, DlnaCallback callback) {
        addToQueue(header, song, position, callback);
    }

    public static void appendToQueue(PlaylistHeader header, AlbumInfo song, int position, DlnaCallback callback) {
        addToQueue(header, song, position, callback);
    }

    /** Passes on an "OK" answer as success and anything else as a failure. */
    static DlnaCallback okOnly(final DlnaCallback callback) {
        return new DlnaCallback() {
            @Override
            public void onSuccess(Map result) {
                // With no callback the answer is dropped.
                if (callback == null) {
                    return;
                }
                // "OK".equals keeps a missing Result from throwing, so null or any other value
                // such as "FAIL" becomes an IOException reading "speaker answered FAIL".
                if ("OK".equals(result.get("Result"))) {
                    callback.onSuccess(result);
                } else {
                    callback.onFailure(new IOException("speaker answered " + result.get("Result")));
                }
            }

            @Override
            public void onFailure(Throwable error) {
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        };
    }

    // endregion

    // region presets

    /** The preset slots of the current speaker (GetKeyMapping): one per slot, empty ones blank. */
    public static void getPresetList(PlaylistCallback callback) {
        getPresetList(current(), callback);
    }

    public static void getPresetList(DeviceInfo device, PlaylistCallback callback) {
        getPresetList(channelOf(device), callback);
    }

    static void getPresetList(DeviceChannel channel, final PlaylistCallback callback) {
        if (channel == null) {
            if (callback != null) {
                callback.onFailure(new IOException("no speaker chosen"));
            }
            return;
        }
        // GetKeyMapping's answer carries the preset table as JSON text in its Result field.
        channel.sendCommand("GetKeyMapping", new DlnaCallback() {
            @Override
            public void onSuccess(Map result) {
                List<PresetSlot> slots;
                try {
                    // A missing or non-string Result, or malformed JSON, throws here.
                    slots = toPresets(new JSONObject((String) result.get("Result")));
                } catch (Exception e) {
                    // Calls this listener's own onFailure, which forwards to callback, so a parse
                    // error reaches the caller the same way as a transport error.
                    onFailure(e);
                    return;
                }
                if (callback != null) {
                    callback.onSuccess(slots);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        });
    }

    public static void getPlaylists(DeviceInfo device, PlaylistCallback callback) {
        getPresetList(device, callback);
    }

    public static void requestPlaylist(PlaylistCallback callback) {
        getPresetList(callback);
    }

    static List<PresetSlot> toPresets(JSONObject json) throws Exception {
        // preset_num fixes how many slots come back; getInt throws when the field is missing, and
        // the caller turns that into a failure.
        int count = json.getInt("preset_num");
        List<PresetSlot> slots = new ArrayList<PresetSlot>();
        for (int i = 0; i < count; i++) {
            // Every number starts with a blank slot, so unset presets still appear in their place.
            slots.add(new PresetSlot());
        }
        JSONArray list = json.getJSONArray("preset_list");
        for (int i = 0; i < list.length(); i++) {
            JSONObject p = list.getJSONObject(i);
            int number = p.getInt("number");
            // Numbers outside 1..count are dropped: with preset_num 6 and entries numbered 2 and
            // 9, index 1 is filled, 9 is skipped and five slots stay blank. A repeated number
            // overwrites the earlier entry.
            if (number < 1 || number > count) {
                continue;
            }
            PresetSlot slot = slots.get(number - 1);
            slot.name = p.optString("name");
            slot.tag = p.optString("tag");
            slot.url = p.optString("url");
            // The speaker's picurl is kept in the slot's detail field and sent back under picurl
            // by setPresetWithAlbums.
            slot.detail = p.optString("picurl");
            slot.sourceName = p.optString("source");
            // playable marks the slots the speaker actually reported.
            slot.playable = true;
        }
        return slots;
    }

    /**
     * Stores slot number (1-based) of the list on the current speaker: its name, source and URL,
     * with the songs given; with none, the speaker plays its URL (or keeps the queue playing when it has no URL).
     */
    public static void sendPresetCommand(List<PresetSlot> slots, int number, DlnaCallback callback) {
        setPresetWithAlbums(null, null, slots, number, callback);
    }

    public static void setPreset(org.teleal.cling.support.c.a.e.PresetResource resource, List<PresetSlot> slots, int number, DlnaCallback callback) {
        setPresetWithAlbums(resource, null, slots, number, callback);
    }

    public static void updatePresetList(List<PresetSlot> slots, int number, DlnaCallback callback) {
        setPresetWithAlbums(null, null, slots, number, callback);
    }

    public static void setPresetWithAlbums(org.teleal.cling.support.c.a.e.PresetResource resource, List<? extends AlbumInfo> songs, List<PresetSlot> slots, int number,
                                           DlnaCallback callback) {
        DeviceChannel channel = current();
        if (channel == null) {
            failed(callback);
            return;
        }
        try {
            // The 1-based number picks the slot, and a number outside the list throws into the
            // catch below, which hands it to the callback.
            PresetSlot slot = slots.get(number - 1);
            JSONObject preset = new JSONObject().put("name", slot.name).put("tag", slot.tag).put("url", slot.url)
                    .put("picurl", slot.detail).put("source", slot.sourceName);
            // A queue is attached only when songs are given, named and sourced like the slot.
            if (songs != null && !songs.isEmpty()) {
                JSONArray tracks = new JSONArray();
                for (AlbumInfo song : songs) {
                    tracks.put(DeviceChannel.toJson(song));
                }
                preset.put("queue", new JSONObject().put("name", slot.name).put("source", slot.sourceName).put("tracks", tracks));
            }
            // The preset JSON goes through DeviceChannel.hex before it is joined to the command,
            // so number 3 sends "SetKeyMapping:3:" followed by that encoded text.
            channel.sendCommand("SetKeyMapping:" + number + ":" + DeviceChannel.hex(preset.toString()), okOnly(callback));
        } catch (Exception e) {
            if (callback != null) {
                callback.onFailure(e);
            }
        }
    }

    // endregion

    /** The current speaker's storage as "<USB disks>:<TF card>" from its status. */
    public static void queryUsbStatus(final UsbStatusCallback callback) {
        DeviceChannel channel = current();
        if (channel == null) {
            if (callback != null) {
                callback.onFailure(new IOException("no speaker chosen"));
            }
            return;
        }
        channel.requestStatus(new DlnaCallback() {
            @Override
            public void onSuccess(Map result) {
                DeviceStatus status;
                try {
                    // A missing Status or unreadable status text throws here and goes through this
                    // listener's onFailure to the caller.
                    status = DeviceStatus.fromJson((String) result.get("Status"));
                } catch (Exception e) {
                    onFailure(e);
                    return;
                }
                if (callback != null) {
                    // An empty tfCard becomes "0": externalUsb 1 with tfCard "" gives "1:0", and
                    // tfCard "1" gives "1:1".
                    callback.onSuccess(status.externalUsb + ":" + (status.tfCard.length() > 0 ? status.tfCard : "0"));
                }
            }

            @Override
            public void onFailure(Throwable error) {
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        });
    }
}
