package com.galsaza.service;

import android.content.Intent;

import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.PlayQueue;
import com.galsaza.model.PlayStatus;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.model.event.UpdateNotifier;
import com.galsaza.model.iheart.station.IHeartLiveStation;
import com.galsaza.model.language.LanguageDetail;
import com.galsaza.model.observer.DeviceCache;
import com.galsaza.model.store.CurrentDeviceStore;
import com.galsaza.service.callback.DlnaCallback;
import com.galsaza.utils.mcu.MCUDispatchThread;
import com.galsaza.utils.mcu.McuDispatchRegistry;

import org.teleal.cling.model.meta.Device;

import org.json.JSONArray;
import org.json.JSONObject;
import org.teleal.cling.support.c.a.b.b.SpeakerQueue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The control link to one speaker: every call becomes one command of the speaker's HTTP API,
 * {@code http://<host>/httpapi.asp?command=<command>}, sent in order on the channel's own thread.
 * Answers come back on that thread.
 */
public class DeviceChannel {

    static final int TIMEOUT_MS = 5000;

    public final String uuid;
    public volatile String host;
    /** The speaker as the search keeps it. */
    public volatile DeviceInfo device;
    /** The queue and 1-based track number last read, to tell the queue pages when they move. */
    private String lastQueue = "";
    private int lastIndex = -1;
    /** The volume last told to the screens (the user's own change sets the PlayStatus before the speaker answers). */
    private int lastVolume = -1;

    private final ExecutorService worker;

    public DeviceChannel(final String uuid, String host) {
        this.uuid = uuid;
        this.host = host;
        worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "channel " + uuid);
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    // region control

    /** A control command; the status is read back right after it. */
    void control(String command) {
        send(command, null);
        syncStatus();
    }

    public void play() {
        control("setPlayerCmd:resume");
    }

    public void pause() {
        control("setPlayerCmd:pause");
    }

    public void stop() {
        control("setPlayerCmd:stop");
    }

    public void next() {
        control("setPlayerCmd:next");
    }

    public void previous() {
        control("setPlayerCmd:prev");
    }

    /** Position in seconds. */
    public void seek(int position) {
        control("setPlayerCmd:seek:" + position);
    }

    public void seekTo(int position) {
        seek(position);
    }

    public void setVolume(int volume) {
        control("setPlayerCmd:vol:" + volume);
    }

    /** The repeat/shuffle mode as the player views number it. */
    public void setPlayMode(int mode) {
        control("setPlayerCmd:loopmode:" + mode);
    }

    public void setLoopMode(int mode) {
        setPlayMode(mode);
    }

    /** Which channel the speaker plays: 0 stereo, 1 left, 2 right. */
    public void setChannel(int channel) {
        control("setPlayerCmd:channel:" + channel);
    }

    /** Plays the speaker's stored queue of that name from index (0-based). */
    public void playQueue(String queueName, int index) {
        playQueue(queueName, index, null);
    }

    // endregion

    // region queries

    /** The speaker's MCU pass-through link (its host, port getStatusEx uart_pass_port), started on first use. */
    public MCUDispatchThread getConnection() {
        String h = host.contains(":") ? host.substring(0, host.indexOf(':')) : host;
        DeviceInfo d = device;
        int port = d != null && d.status != null ? d.status.uartPort : 0;
        return McuDispatchRegistry.startDispatch(uuid, h, port);
    }

    public MCUDispatchThread getSender() {
        return getConnection();
    }

    public MCUDispatchThread getCommandSender() {
        return getConnection();
    }

    /**
     * The speaker's status: the map holds "Status" (the getStatusEx JSON text) and
     * "InternetAccess" ("1" when the speaker reaches the internet).
     */
    public void requestStatus(final DlnaCallback callback) {
        send("getStatusEx", new Answer() {
            @Override
            public void onAnswer(String text) throws Exception {
                JSONObject json = new JSONObject(text);
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("Status", text);
                map.put("InternetAccess", json.optString("internet", "0"));
                if (callback != null) {
                    callback.onSuccess(map);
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

    /** The status of a speaker known by its UPnP device (see requestStatus(DlnaCallback)). */
    public static void requestStatus(Device device, DlnaCallback callback) {
        DeviceChannel channel = ConnectionManager.getInstance().getChannel(device.getIdentity().getUdn());
        if (channel == null) {
            if (callback != null) {
                callback.onFailure(new IOException("no speaker " + device.getIdentity().getUdn()));
            }
            return;
        }
        channel.requestStatus(callback);
    }

    public static void queryStatus(Device device, DlnaCallback callback) {
        requestStatus(device, callback);
    }

    /** Sends a command as it is; the map holds the answer's text under "Result". */
    public void sendCommand(String command, final DlnaCallback callback) {
        send(command, new Answer() {
            @Override
            public void onAnswer(String text) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("Result", text);
                if (callback != null) {
                    callback.onSuccess(map);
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

    // endregion

    // region queues

    /**
     * The answer to a queue browse. Callers override the method they use: onSuccess, onResponse or
     * onQueueLoaded for the queue, onFailure or onError for a failure.
     */
    public abstract static class PlaybackListener {

        public void onSuccess(SpeakerQueue queue) {
            onResponse(queue);
        }

        public void onResponse(SpeakerQueue queue) {
            onQueueLoaded(queue);
        }

        public void onQueueLoaded(SpeakerQueue queue) {
        }

        public void onFailure(Throwable error) {
            onError(error);
        }

        public void onError(Throwable error) {
        }
    }

    /** The queue of that name ("CurrentQueue" = the one playing) with its tracks and playing track number (1-based). */
    public void browseQueue(String queueName, final PlaybackListener listener) {
        send("BrowseQueue:" + queueName, new Answer() {
            @Override
            public void onAnswer(String text) throws Exception {
                SpeakerQueue queue = toQueue(new JSONObject(text));
                if (listener != null) {
                    listener.onSuccess(queue);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                if (listener != null) {
                    listener.onFailure(error);
                }
            }
        });
    }

    /** The same browse for callers that take the answer as a map ("Result": the queue's JSON text). */
    public void browseQueue(String queueName, DlnaCallback callback) {
        sendCommand("BrowseQueue:" + queueName, callback);
    }

    /** The tracks of the speaker's USB disk. */
    public void getUsbQueue(PlaybackListener listener) {
        browseQueue("USBDiskQueue", listener);
    }

    public void getUsbDiskQueue(PlaybackListener listener) {
        getUsbQueue(listener);
    }

    public void setPlaybackListener(PlaybackListener listener) {
        getUsbQueue(listener);
    }

    /** A browse answer as the screens read it: the tracks (sourceType = the queue's name), the name and the playing track number (1-based). */
    static SpeakerQueue toQueue(JSONObject json) throws Exception {
        SpeakerQueue queue = new SpeakerQueue();
        queue.queueName = json.getString("name");
        queue.playingIndex = json.optString("index", "0");
        queue.tracks = new ArrayList<AlbumInfo>();
        JSONArray tracks = json.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject t = tracks.getJSONObject(i);
            AlbumInfo info = new AlbumInfo();
            info.title = t.optString("title");
            info.artist = t.optString("artist");
            info.creator = info.artist;
            info.album = t.optString("album");
            info.albumArtUri = t.optString("albumArtUri");
            info.playUri = t.optString("playUri");
            info.duration = t.optLong("duration");
            info.sourceType = queue.queueName;
            info.index = i;
            queue.tracks.add(info);
        }
        return queue;
    }

    /** A track as the speaker keeps it in a queue. */
    static JSONObject toJson(AlbumInfo info) throws Exception {
        return new JSONObject().put("title", info.title).put("artist", info.artist.length() > 0 ? info.artist : info.creator)
                .put("album", info.album).put("albumArtUri", info.albumArtUri).put("playUri", info.playUri)
                .put("duration", info.duration > 1000 ? info.duration : 0);
    }

    /** Stores a queue on the speaker (name, source, medium, tracks) and plays it from index. */
    public void createQueue(JSONObject queue, int index, DlnaCallback callback) {
        send("CreateQueue:" + hex(queue.toString()), null);
        sendCommand("PlayQueueWithIndex:" + queue.optString("name") + ":" + index, callback);
        syncStatus();
    }

    /** Inserts tracks into a queue, position 1 = after the playing track. */
    public void insertTracks(String queueName, List<? extends AlbumInfo> tracks, int position, DlnaCallback callback) {
        try {
            JSONArray array = new JSONArray();
            for (AlbumInfo t : tracks) {
                array.put(toJson(t));
            }
            sendCommand("AppendTracksInQueue:" + queueName + ":" + position + ":" + hex(array.toString()), callback);
        } catch (Exception e) {
            if (callback != null) {
                callback.onFailure(e);
            }
        }
    }

    /** Removes tracks start..end (1-based) of a queue. */
    public void removeTracks(String queueName, int start, int end, DlnaCallback callback) {
        sendCommand("RemoveTracksInQueue:" + queueName + ":" + start + ":" + end, callback);
    }

    public void playQueue(String queueName, int index, DlnaCallback callback) {
        sendCommand("PlayQueueWithIndex:" + queueName + ":" + index, callback);
        syncStatus();
    }

    // endregion

    // region status

    /** Reads what the speaker plays (getPlayerStatus) into its PlayStatus and tells the screens. */
    public void syncStatus() {
        send("getPlayerStatus", new Answer() {
            @Override
            public void onAnswer(String text) throws Exception {
                applyPlayerStatus(new JSONObject(text));
            }

            @Override
            public void onFailure(Throwable error) {
            }
        });
    }

    public void refreshPositionInfo() {
        syncStatus();
    }

    public void refreshTransportInfo() {
        syncStatus();
    }

    public void startTickTimer() {
        DeviceInfo d = device;
        if (d != null) {
            d.playStatus.startTickTimer();
        }
    }

    public void stopTickTimer() {
        DeviceInfo d = device;
        if (d != null) {
            d.playStatus.stopTickTimer();
        }
    }

    public int getVolume() {
        DeviceInfo d = device;
        return d == null ? 0 : d.playStatus.getVolume();
    }

    public boolean isPlaying() {
        DeviceInfo d = device;
        return d != null && d.playStatus.isPlaying();
    }

    /** Shows a play state before the speaker reports it: 1 playing, 2 paused, else stopped. */
    public void setStatus(int state) {
        DeviceInfo d = device;
        if (d != null) {
            d.playStatus.setStatus(state);
        }
    }

    public void setPlaying(boolean playing) {
        setStatus(playing ? 1 : 2);
    }

    /** The player status's fields into the PlayStatus, except those a user is changing (its holds). */
    void applyPlayerStatus(JSONObject s) {
        DeviceInfo d = device;
        if (d == null) {
            return;
        }
        PlayStatus ps = d.playStatus;
        boolean stateChanged = false, volumeChanged = false, trackChanged = false, modeChanged = false, mediumChanged = false;
        String state = stateOf(s.optString("status"));
        if (!ps.playLock.isLocked() && !ps.playHold.isLocked() && !ps.playClickGuard.isLocked() && !ps.playClickTimer.isLocked()
                && !state.equals(ps.getState())) {
            ps.setState(state);
            stateChanged = true;
        }
        d.playing = ps.isPlaying();
        int volume = s.optInt("vol", ps.getVolume());
        boolean volumeHeld = ps.volumeLock.isLocked() || ps.volumeHold.isLocked() || ps.volumeDragState.isLocked();
        // while the user changes it, only the speaker's confirmation of the user's value is told
        if (volume != lastVolume && (!volumeHeld || volume == ps.getVolume())) {
            lastVolume = volume;
            ps.setVolume(volume);
            d.status.setVolume(volume);
            volumeChanged = true;
        }
        int loop = s.optInt("loop", ps.getPlayMode());
        if (!ps.modeClickTimer.isLocked() && !ps.modeHold.isLocked() && loop != ps.getPlayMode()) {
            ps.setPlayMode(loop);
            modeChanged = true;
        }
        ps.setChannel(s.optInt("ch", ps.getChannel()));
        String medium = mediumOf(s.optString("mode"), s.optString("PlayMedium"));
        String source = s.optString("TrackSource");
        if (!medium.equals(ps.getPlayMedium()) || !source.equals(ps.getTrackSource())) {
            ps.setPlayMedium(medium);
            ps.setTrackSource(source);
            mediumChanged = true;
        }
        String queueName = s.optString("QueueName");
        int index = s.optInt("plicurr", 0);
        ps.setQueueName(queueName);
        ps.setTransportUri(medium + ":" + queueName);
        if (!queueName.equals(lastQueue) || index != lastIndex) {
            PlayQueue.PlayQueueChange change = queueName.equals(lastQueue) ? PlayQueue.PlayQueueChange.CurrentIndex
                    : PlayQueue.PlayQueueChange.CurretPlayListName;
            boolean first = lastIndex < 0;
            lastQueue = queueName;
            lastIndex = index;
            if (!first) {
                CurrentDeviceStore.getInstance().notifyEvent(new FragmentEvent(FragmentEventType.TYPE_PLAYQUEUE_CHANGED,
                        new PlayQueue(d.uuid, String.valueOf(index), change)));
            }
        }
        AlbumInfo track = ps.albumInfo;
        String title = unhex(s.optString("Title")), artist = unhex(s.optString("Artist"));
        String album = unhex(s.optString("Album")), art = unhex(s.optString("AlbumArt")), uri = unhex(s.optString("uri"));
        // a change of the buttons Alexa's or Pandora's speaker allows is told as a track change too, for the view to follow it
        if (mediumChanged || !title.equals(track.title) || !artist.equals(track.artist) || !album.equals(track.album) || !uri.equals(track.playUri)
                || track instanceof LanguageDetail && ((LanguageDetail) track).position != s.optInt("controls", -1)) {
            AlbumInfo info = albumOf(ps, uri, album, s.optInt("controls", -1));
            info.title = title;
            info.artist = artist;
            info.creator = artist;
            info.album = album;
            info.albumArtUri = art;
            info.playUri = uri;
            info.sourceType = source;
            info.duration = s.optLong("totlen") / 1000;
            ps.setAlbumInfo(info);
            ps.setPlayUri(uri);
            trackChanged = true;
        }
        ps.setDuration(s.optLong("totlen") / 1000);
        if (!ps.seekLock.isLocked() && !ps.seekHold.isLocked() && !ps.seekDragState.isLocked() && !ps.seekSyncState.isLocked()
                && !ps.positionLock.isLocked() && !ps.tickLock.isLocked() && !ps.tickHold.isLocked()) {
            ps.setPosition(s.optLong("curpos") / 1000);
        }
        tell(d, stateChanged, volumeChanged, trackChanged, modeChanged, mediumChanged);
    }

    /**
     * A track as the player views read it: Alexa's and Pandora's a LanguageDetail (the radio is the
     * album the speaker reports, the position the buttons it allows, its "controls"), iHeartRadio's
     * the station, its type and id from the address the speaker plays (the iHeartRadio pages play
     * live stations from ".../liveStations/<id>", talk
     * shows from ".../talk/...", the others as custom radio); a vTuner station's id, which the
     * player's favourite calls name it by, from the StationId of the address the speaker plays.
     */
    static AlbumInfo albumOf(PlayStatus ps, String uri, String album, int controls) {
        if (ps.isAlexaOrPandora()) {
            LanguageDetail detail = new LanguageDetail();
            detail.radio = album;
            detail.position = controls;
            return detail;
        }
        if (ps.isIHeart()) {
            IHeartLiveStation station = new IHeartLiveStation();
            station.stationType = uri.contains("/liveStations/") ? "LIVE" : uri.contains("/talk/") ? "PODCAST" : "CUSTOM";
            Matcher id = STATION_ID.matcher(uri);
            station.stationId = id.find() ? id.group(1) : "";
            station.stationUrl = uri;
            return station;
        }
        AlbumInfo info = new AlbumInfo();
        Matcher vtunerId = VTUNER_STATION_ID.matcher(uri);
        if (org.teleal.cling.support.c.a.f.SourceTypes.isVTuner(ps.getTrackSource()) && vtunerId.find()) {
            info.songId = Long.parseLong(vtunerId.group(1));
        }
        return info;
    }

    static final Pattern STATION_ID = Pattern.compile("(?:liveStations|artistId|trackId|showId|playlists)/([^/?&]+)");
    static final Pattern VTUNER_STATION_ID = Pattern.compile("[?&]StationId=(\\d+)");

    /** The device list hears of every speaker's change; the player screens of the current one's. */
    static void tell(DeviceInfo d, boolean state, boolean volume, boolean track, boolean mode, boolean medium) {
        DeviceCache cache = DeviceCache.getInstance();
        if (state) {
            cache.notify("Action_Device__Update_Status", d.uuid);
        }
        if (volume) {
            cache.notify("Action_Update_DragUI_Volume", d.uuid);
        }
        if (track) {
            cache.notify("Action_Update_DragUI_AlbumInfo", d.uuid);
        }
        WAApplication app = WAApplication.instance;
        if (!DeviceManager2.isCurrent(d.uuid)) {
            return;
        }
        PlayStatus ps = d.playStatus;
        UpdateNotifier notifier = UpdateNotifier.getInstance();
        if (state) {
            notifier.notifyPlayStatusUpdate(ps);
            app.sendBroadcast(new Intent("play status update"));
        }
        if (volume) {
            notifier.notifyVolumeUpdate(ps);
            app.sendBroadcast(new Intent("volume update "));
        }
        if (track) {
            notifier.notifyAlbumInfoUpdate(ps);
            app.sendBroadcast(new Intent("album info update "));
            app.sendBroadcast(new Intent("total time update "));
        }
        if (mode) {
            notifier.notifyPlayModeUpdate(ps);
            app.sendBroadcast(new Intent("play mode update "));
        }
        if (medium) {
            app.sendBroadcast(new Intent("play medium update "));
            app.sendBroadcast(new Intent("tracksource update "));
        }
        notifier.notifySeekTimeUpdate(ps);
        app.sendBroadcast(new Intent("tick time update "));
    }

    static String stateOf(String status) {
        if (status.equals("play")) {
            return PlayStatus.PLAYING;
        } else if (status.equals("pause")) {
            return PlayStatus.PAUSED;
        }
        return PlayStatus.STOPPED;
    }

    /** The speaker's mode number as the screens name the medium. */
    static String mediumOf(String mode, String medium) {
        switch (mode) {
            case "1":
                return "AIRPLAY";
            case "2":
                return "DLNA";
            case "11":
            case "16":
                return "SONGLIST-LOCAL";
            case "31":
                return "SPOTIFY";
            case "40":
                return "LINE-IN";
            case "41":
                return "BLUETOOTH";
            case "43":
                return "OPTICAL";
            case "47":
                return "LINE-IN2";
            case "0":
                return "NONE";
            default:
                return medium.length() > 0 ? medium : "SONGLIST-NETWORK";
        }
    }

    /** The speaker sends its texts as hex of UTF-8. */
    static String unhex(String s) {
        if (s.length() % 2 != 0 || !s.matches("[0-9A-Fa-f]*")) {
            return s;
        }
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        try {
            return new String(b, "UTF-8");
        } catch (IOException e) {
            return s;
        }
    }

    static String hex(String s) {
        StringBuilder b = new StringBuilder();
        try {
            for (byte x : s.getBytes("UTF-8")) {
                b.append(String.format("%02X", x));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return b.toString();
    }

    // endregion

    // region transport

    /** The answer to a music-service sign-in through the speaker (Douban): the account it holds. */
    public interface LoginCallback {
        void onSuccess(org.teleal.cling.support.c.a.b.e.DoubanEntry data);

        void onError(Throwable error);
    }

    /** A command's answer text; a throw from onAnswer goes to onFailure. */
    public interface Answer {
        void onAnswer(String text) throws Exception;

        void onFailure(Throwable error);
    }

    /** Sends the command to the found speaker of that uuid (its sign-ins to music services and the like). */
    public static void ask(String uuid, String command, Answer answer) {
        DeviceChannel channel = uuid == null ? null : ConnectionManager.getInstance().getChannel(uuid);
        if (channel == null) {
            answer.onFailure(new IllegalStateException("no channel to the speaker " + uuid));
            return;
        }
        channel.send(command, answer);
    }

    /** Queues the command; the answer (or the failure) is handed to answer on the channel's thread. */
    void send(final String command, final Answer answer) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                String text;
                try {
                    text = get(host, command);
                } catch (Throwable e) {
                    if (answer != null) {
                        answer.onFailure(e);
                    }
                    return;
                }
                if (answer != null) {
                    try {
                        answer.onAnswer(text);
                    } catch (Throwable e) {
                        answer.onFailure(e);
                    }
                }
            }
        });
    }

    /** One command to the speaker at host, returning the answer's text. */
    public static String get(String host, String command) throws IOException {
        URL url = new URL("http://" + host + "/httpapi.asp?command=" + URLEncoder.encode(command, "UTF-8").replace("+", "%20"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + command);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8").trim();
        } finally {
            connection.disconnect();
        }
    }

    // endregion
}
