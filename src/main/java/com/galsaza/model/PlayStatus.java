package com.galsaza.model;

import java.io.Serializable;

/**
 * What a speaker is playing: the current track, the transport state ("PLAYING",
 * "PAUSED_PLAYBACK", "STOPPED", "TRANSITIONING", "NO_MEDIA_PRESENT"), the play medium
 * ("SONGLIST-NETWORK", "SONGLIST-LOCAL", "STATION-NETWORK", "SPOTIFY", "UNKNOWN", "NONE" ...),
 * the track source (the service: "iHeartRadio", "Deezer", "Qobuz" ...), loop mode, volume,
 * channel and the position ticking between status updates.
 */
public class PlayStatus implements Serializable {

    public static final String PLAYING = "PLAYING";
    public static final String PAUSED = "PAUSED_PLAYBACK";
    public static final String STOPPED = "STOPPED";

    /** The track playing. */
    public AlbumInfo albumInfo = new AlbumInfo();
    /** The queue (playlist) the track plays from. */
    public AlbumInfo playlist = new AlbumInfo();

    private String state = STOPPED;
    private String playMedium = "NONE";
    private String trackSource = "";
    private String playUri = "";
    private String transportUri = "";
    private String queueName = "";
    private String trackId = "";
    private String deviceUuid = "";
    private String ip = "";
    private int playMode = 0;
    private int volume = 0;
    private int channel = 0;
    private long position = 0;
    private long duration = 0;
    private long tickTime = 0;
    private transient Thread tickThread;

    /** Time guards that keep a user's action from being undone by a status update. */
    public final Hold volumeLock = new Hold();
    public final Hold volumeHold = new Hold();
    public final Hold volumeDragState = new Hold();
    public final Hold seekLock = new Hold();
    public final Hold seekHold = new Hold();
    public final Hold seekDragState = new Hold();
    public final Hold seekSyncState = new Hold();
    public final Hold positionLock = new Hold();
    public final Hold tickLock = new Hold();
    public final Hold tickHold = new Hold();
    public final Hold modeClickTimer = new Hold();
    public final Hold modeHold = new Hold();
    public final Hold prevClickTimer = new Hold();
    public final Hold prevClickGuard = new Hold();
    public final Hold prevLock = new Hold();
    public final Hold prevHold = new Hold();
    public final Hold playClickTimer = new Hold();
    public final Hold playClickGuard = new Hold();
    public final Hold playLock = new Hold();
    public final Hold playHold = new Hold();
    public final Hold clickLimiter = new Hold();
    public final Hold playModeLock = new Hold();

    public PlayStatus() {
    }

    /** Puts a new current track in place. */
    public void setAlbumInfo(AlbumInfo info) {
        if (info == null) {
            info = new AlbumInfo();
        }
        albumInfo = info;
    }

    public AlbumInfo getCurrentTrack() { return albumInfo; }
    public AlbumInfo getCurrentItem() { return albumInfo; }
    public AlbumInfo getPlayingItem() { return albumInfo; }
    public AlbumInfo getCurrentSong() { return albumInfo; }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state == null ? STOPPED : state;
    }

    public String getStatus() { return getState(); }
    public String getPlayState() { return getState(); }
    public void setStatus(String state) { setState(state); }
    public void setPlayState(String state) { setState(state); }
    public void setStatusImmediately(String state) { setState(state); }

    /** 1 playing, 2 paused, anything else stopped. */
    public void setStatus(int state) {
        setState(state == 1 ? PLAYING : (state == 2 ? PAUSED : STOPPED));
    }

    public boolean isPlaying() {
        return PLAYING.equals(state);
    }

    public String getPlayMedium() {
        return playMedium;
    }

    public void setPlayMedium(String medium) {
        this.playMedium = medium == null ? "" : medium;
    }

    public String getSource() { return getPlayMedium(); }
    public String getSourceMode() { return getPlayMedium(); }
    public String getPlayType() { return getPlayMedium(); }
    public String getMode() { return getPlayMedium(); }
    public String getKind() { return getPlayMedium(); }
    public String getSourceId() { return getPlayMedium(); }
    public void setSource(String medium) { setPlayMedium(medium); }

    public String getTrackSource() {
        return trackSource;
    }

    public void setTrackSource(String source) {
        this.trackSource = source == null ? "" : source;
    }

    public String getSourceName() { return getTrackSource(); }
    public String getSourceSubType() { return getTrackSource(); }
    public String getSubSource() { return getTrackSource(); }
    public String getServiceName() { return getTrackSource(); }
    public String getPlaySource() { return getTrackSource(); }

    public boolean isAlexa() {
        return trackSource.toLowerCase().contains("alexa");
    }

    public boolean isAlexaOrPandora() {
        return isAlexa() || trackSource.toLowerCase().contains("pandora");
    }

    public boolean isIHeart() {
        return trackSource.equalsIgnoreCase("iHeartRadio");
    }

    /** iHeartRadio through the speaker's newer service (a station, custom radio or playlist). */
    public boolean isNewIHeartRadio() {
        return isIHeart() && "STATION-NETWORK".equals(playMedium) || isIHeartPlaylist() || isIHeartCustomRadio();
    }

    public boolean isIHeartPlaylist() {
        return isIHeart() && "SONGLIST-NETWORK".equals(playMedium);
    }

    public boolean isIHeartCustomRadio() {
        return isIHeart() && "RADIO-NETWORK".equals(playMedium);
    }

    /** The track comes from a source with a player view of its own (iHeartRadio, Alexa). */
    public boolean isAlternateMode() {
        return isIHeart() || isAlexa();
    }

    public String getPlayUri() {
        return playUri;
    }

    /** The speaker's transport URI ("<medium>:<queue name>" while a queue plays). */
    public String getUri() {
        return transportUri;
    }

    public void setTransportUri(String uri) {
        this.transportUri = uri == null ? "" : uri;
    }

    public void setPlayUri(String uri) {
        this.playUri = uri == null ? "" : uri;
    }

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String name) {
        this.queueName = name == null ? "" : name;
    }

    public String getTrackId() {
        return trackId;
    }

    public String getDeviceUuid() {
        return deviceUuid;
    }

    public String getDeviceId() { return getDeviceUuid(); }
    public String getUuid() { return getDeviceUuid(); }

    public void setDeviceUuid(String uuid) {
        this.deviceUuid = uuid;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    /** Loop mode as the speaker numbers it (0 repeat all, 1 repeat one, 2 shuffle+repeat, 3 shuffle, 4 in order ...). */
    public int getPlayMode() {
        return playMode;
    }

    public void setPlayMode(int mode) {
        this.playMode = mode;
    }

    public void setPlayMode(String mode) {
        try {
            this.playMode = Integer.parseInt(mode.trim());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    /** 0 stereo, 1 left, 2 right. */
    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    /** Position in the track, in seconds. */
    public long getPosition() {
        return position;
    }

    public synchronized void setPosition(long position) {
        this.position = position;
        this.tickTime = position;
    }

    public void setSeekPosition(long position) { setPosition(position); }
    public void seekTo(long position) { setPosition(position); }

    /** Track length, in seconds. */
    public long getDuration() {
        return duration;
    }

    public long getTotalTime() { return getDuration(); }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /** The position as counted on by the tick timer between status updates. */
    public long getTickTime() {
        return tickTime;
    }

    public synchronized void setTickTime(long tickTime) {
        this.tickTime = tickTime;
    }

    /** Counts the position on by one each second while the track plays. */
    public synchronized void startTickTimer() {
        stopTickTimer();
        tickThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                    synchronized (PlayStatus.this) {
                        if (isPlaying() && !tickLock.isLocked() && (duration <= 0 || tickTime < duration)) {
                            tickTime++;
                        }
                    }
                }
            }
        });
        tickThread.setDaemon(true);
        tickThread.start();
    }

    public synchronized void stopTickTimer() {
        if (tickThread != null) {
            tickThread.interrupt();
            tickThread = null;
        }
    }

    /**
     * A user action in progress, or one made in the last {@link #HOLD_MS} ms. Status updates skip
     * the value it guards while it holds.
     */
    public static class Hold implements Serializable {
        public static final long HOLD_MS = 2000;
        private boolean locked = false;
        private long time = 0;

        public void setLocked(boolean locked) {
            this.locked = locked;
            this.time = System.currentTimeMillis();
        }

        public void setHolding(boolean holding) { setLocked(holding); }
        public void setDragging(boolean dragging) { setLocked(dragging); }
        public void setSeeking(boolean seeking) { setLocked(seeking); }
        public void setActive(boolean active) { setLocked(active); }

        public void mark() {
            this.time = System.currentTimeMillis();
        }

        public void markTime() { mark(); }
        public void touch() { mark(); }
        public void refresh() { mark(); }
        public void markClicked() { mark(); }
        public void recordClick() { mark(); }

        /** The last mark is older than HOLD_MS. */
        public boolean isExpired() {
            return System.currentTimeMillis() - time > HOLD_MS;
        }

        public boolean isReady() { return isExpired(); }
        public boolean isClickable() { return isExpired(); }
        public boolean canClick() { return isExpired(); }

        public boolean isLocked() {
            return locked || !isExpired();
        }
    }
}
