package com.galsaza.service;

import com.galsaza.service.callback.DlnaCallback;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The control link to one speaker: every call becomes one command of the speaker's HTTP API,
 * {@code http://<host>/httpapi.asp?command=<command>}, sent in order on the channel's own thread.
 * Answers come back on that thread.
 */
public class DeviceChannel {

    static final int TIMEOUT_MS = 5000;

    public final String uuid;
    public volatile String host;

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

    public void play() {
        send("setPlayerCmd:resume", null);
    }

    public void pause() {
        send("setPlayerCmd:pause", null);
    }

    public void stop() {
        send("setPlayerCmd:stop", null);
    }

    public void next() {
        send("setPlayerCmd:next", null);
    }

    public void previous() {
        send("setPlayerCmd:prev", null);
    }

    /** Position in seconds. */
    public void seek(int position) {
        send("setPlayerCmd:seek:" + position, null);
    }

    public void seekTo(int position) {
        seek(position);
    }

    public void setVolume(int volume) {
        send("setPlayerCmd:vol:" + volume, null);
    }

    public void setMute(boolean mute) {
        send("setPlayerCmd:mute:" + (mute ? 1 : 0), null);
    }

    /** The repeat/shuffle mode as the player views number it. */
    public void setPlayMode(int mode) {
        send("setPlayerCmd:loopmode:" + mode, null);
    }

    public void setLoopMode(int mode) {
        setPlayMode(mode);
    }

    /** Which channel the speaker plays: 0 stereo, 1 left, 2 right. */
    public void setChannel(int channel) {
        send("setPlayerCmd:channel:" + channel, null);
    }

    /** Plays the speaker's stored queue of that name from index (0-based). */
    public void playQueue(String queueName, int index) {
        send("PlayQueueWithIndex:" + queueName + ":" + index, null);
    }

    // endregion

    // region queries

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

    // region transport

    interface Answer {
        void onAnswer(String text) throws Exception;

        void onFailure(Throwable error);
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
        URL url = new URL("http://" + host + "/httpapi.asp?command=" + URLEncoder.encode(command, "UTF-8"));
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
