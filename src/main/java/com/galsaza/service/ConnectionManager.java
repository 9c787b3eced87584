package com.galsaza.service;

import java.util.HashMap;
import java.util.Map;

/**
 * The channels to the speakers found, by uuid. The device search opens one per speaker it finds
 * and moves it when the speaker's address changes.
 */
public class ConnectionManager {

    private static ConnectionManager instance;

    private final Map<String, DeviceChannel> channels = new HashMap<String, DeviceChannel>();

    public static synchronized ConnectionManager getInstance() {
        if (instance == null) {
            instance = new ConnectionManager();
        }
        return instance;
    }

    /** The channel of the speaker with that uuid, or null when no such speaker was found. */
    public synchronized DeviceChannel getChannel(String uuid) {
        if (uuid == null) {
            return null;
        }
        return channels.get(uuid);
    }

    /** Opens the channel to a speaker found at host, or points its channel at the new host. */
    public synchronized DeviceChannel addChannel(String uuid, String host) {
        DeviceChannel channel = channels.get(uuid);
        if (channel == null) {
            channel = new DeviceChannel(uuid, host);
            channels.put(uuid, channel);
        } else {
            channel.host = host;
        }
        return channel;
    }

    public synchronized void removeChannel(String uuid) {
        channels.remove(uuid);
    }
}
