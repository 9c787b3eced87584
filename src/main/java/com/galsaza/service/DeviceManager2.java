package com.galsaza.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.DeviceStatus;
import com.galsaza.model.DlnaDeviceManager;
import com.galsaza.model.observer.DeviceCache;
import com.galsaza.view.pagesmsccontent.DeviceListFragment;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The speakers found on the network: masters and speakers on their own by uuid (slaves are in
 * DeviceManager), and the search that finds them. The search asks each address the setting names
 * (system property "speaker.search.hosts", else the preference "hosts" in "speaker_search": a
 * comma-separated list of host:port) for getStatusEx every few seconds, asks each master for
 * multiroom:getSlaveList, opens a channel to each speaker and tells DeviceCache's observers what
 * came and went. Between rounds it reads the current speaker's player status every second.
 */
public class DeviceManager2 {

    static final String TAG = "DeviceManager2";
    static final long ROUND_MS = 3000;
    static final long STATUS_MS = 1000;

    /** The masters and single speakers found, by uuid. */
    public static final Map<String, DeviceInfo> devicesByUuid = Collections.synchronizedMap(new LinkedHashMap<String, DeviceInfo>());
    /** The address of each speaker found, by uuid (slaves too). */
    public static final Map<String, String> ipsByUuid = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    /** The addresses asked in the last round that did not answer as a speaker. */
    public static final List<String> pendingDevices = Collections.synchronizedList(new ArrayList<String>());
    /** True while a search round changes the lists. */
    public static volatile boolean isUpdating = false;

    private static final DeviceManager2 instance = new DeviceManager2();

    private final ReentrantLock batch = new ReentrantLock();
    private final Object wake = new Object();
    private volatile boolean roundRequested = false;
    private volatile Thread searchThread;
    private Context context;

    public static DeviceManager2 getInstance() {
        return instance;
    }

    // region search

    /** Starts the search (once); it runs until stopSearch. */
    public synchronized void startSearch(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (searchThread != null) {
            return;
        }
        searchThread = new Thread(new Runnable() {
            @Override
            public void run() {
                long nextRound = 0;
                while (!Thread.currentThread().isInterrupted() && searchThread == Thread.currentThread()) {
                    try {
                        if (roundRequested || System.currentTimeMillis() >= nextRound) {
                            roundRequested = false;
                            searchRound();
                            nextRound = System.currentTimeMillis() + ROUND_MS;
                        } else {
                            pollCurrent();
                        }
                    } catch (Throwable e) {
                        Log.w(TAG, "search round", e);
                    }
                    synchronized (wake) {
                        if (roundRequested) {
                            continue;
                        }
                        try {
                            wake.wait(STATUS_MS);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            }
        }, "speaker search");
        searchThread.setDaemon(true);
        searchThread.start();
    }

    /** Stops the search; the speakers it found are no longer known. */
    public synchronized void stopSearch() {
        if (searchThread != null) {
            searchThread.interrupt();
            searchThread = null;
        }
        beginBatch();
        try {
            for (DeviceInfo d : getDeviceList()) {
                forget(d.uuid, false);
                devicesByUuid.remove(d.uuid);
                DeviceManager.getInstance().removeDevice(d.uuid);
            }
        } finally {
            endBatch();
        }
    }

    /** The refresh button: the lists are read anew from the speakers now. */
    public void stopPlayback() {
        refreshDevices();
    }

    /** A new search round now. */
    public void refreshDevices() {
        synchronized (wake) {
            roundRequested = true;
            wake.notifyAll();
        }
    }

    /** The addresses the settings name (the system property's, then the preference's). */
    List<String> searchHosts() {
        String hosts = System.getProperty("speaker.search.hosts", "");
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences("speaker_search", Context.MODE_PRIVATE);
            hosts += "," + prefs.getString("hosts", "");
        }
        List<String> list = new ArrayList<String>();
        for (String h : hosts.split("[,\\s]+")) {
            if (h.trim().length() > 0 && !list.contains(h.trim())) {
                list.add(h.trim());
            }
        }
        return list;
    }

    /** One round: which speakers answer, their groups, and what each plays. */
    void searchRound() {
        Map<String, DeviceInfo> masters = new LinkedHashMap<String, DeviceInfo>();
        Map<String, DeviceInfo> slaves = new LinkedHashMap<String, DeviceInfo>();
        Map<String, String> oldMasters = new LinkedHashMap<String, String>();
        for (DeviceInfo s : DeviceManager.getInstance().getAllDevices()) {
            oldMasters.put(s.uuid, s.masterUuid);
        }
        List<String> missing = new ArrayList<String>();
        for (String host : searchHosts()) {
            DeviceStatus status;
            try {
                status = DeviceStatus.fromJson(DeviceChannel.get(host, "getStatusEx"));
            } catch (Throwable e) {
                missing.add(host); // not there, or not a speaker
                continue;
            }
            if (status.uuid.length() == 0 || status.groupId == 1) {
                continue; // a slave shows in its master's slave list
            }
            DeviceInfo master = found(status.uuid, host, status);
            master.setRole("master");
            master.masterUuid = "";
            master.masterName = "";
            master.groupId = "";
            masters.put(master.uuid, master);
            try {
                readSlaves(master, slaves);
            } catch (Throwable e) {
                Log.w(TAG, "slave list of " + host, e);
            }
        }

        // the speaker dropped on the device list's release row has left its room once it answers as a master on its own
        String released = DeviceListFragment.toUuid;
        DeviceListFragment.isSingleRoomStarted = released.length() > 0 && !slaves.containsKey(released);
        DeviceListFragment.isSingleRoomReady = masters.containsKey(released);
        synchronized (pendingDevices) {
            pendingDevices.clear();
            pendingDevices.addAll(missing);
        }
        List<String[]> events = new ArrayList<String[]>();
        beginBatch();
        isUpdating = true;
        try {
            if (searchThread != Thread.currentThread()) {
                return; // the search was stopped meanwhile
            }
            for (String uuid : new ArrayList<String>(devicesByUuid.keySet())) {
                if (!masters.containsKey(uuid)) {
                    devicesByUuid.remove(uuid);
                    forget(uuid, slaves.containsKey(uuid));
                    events.add(new String[]{"Action_Device_Removed", uuid});
                }
            }
            for (DeviceInfo slave : DeviceManager.getInstance().getAllDevices()) {
                if (!slaves.containsKey(slave.uuid)) {
                    DeviceManager.getInstance().removeDevice(slave.uuid);
                    forget(slave.uuid, masters.containsKey(slave.uuid));
                    events.add(new String[]{"Action_Slave_Removed", slave.uuid});
                }
            }
            for (DeviceInfo d : masters.values()) {
                if (devicesByUuid.put(d.uuid, d) == null) {
                    events.add(new String[]{"Action_Device_Added", d.uuid});
                }
                keep(d);
            }
            for (DeviceInfo d : slaves.values()) {
                DeviceInfo old = DeviceManager.getInstance().getDevice(d.uuid);
                DeviceManager.getInstance().putDevice(d.uuid, d);
                if (old == null || !d.masterUuid.equals(oldMasters.get(d.uuid))) {
                    events.add(new String[]{"Action_Slave_Added", d.uuid});
                }
                keep(d);
            }
        } finally {
            isUpdating = false;
            endBatch();
        }
        for (String[] e : events) {
            DeviceCache.getInstance().notify(e[0], e[1]);
        }
        for (DeviceInfo d : masters.values()) {
            syncStatus(d);
        }
        for (DeviceInfo d : slaves.values()) {
            syncStatus(d);
        }
    }

    /** The DeviceInfo kept for that uuid (so that screens holding it see the news), brought up to date. */
    DeviceInfo found(String uuid, String host, DeviceStatus status) {
        DeviceInfo d = getDevice(uuid);
        if (d == null) {
            d = DeviceManager.getInstance().getDevice(uuid);
        }
        if (d == null) {
            d = new DeviceInfo();
            d.setUuid(uuid);
        }
        d.setIp(host);
        d.setName(status.name);
        d.groupName = status.groupName;
        d.ssid = status.ssid;
        d.version = status.firmwareVersion;
        d.offline = false;
        status.host = host;
        status.ip = host;
        d.setStatus(status);
        return d;
    }

    /** Reads a master's slave list: each slave with its own status, as the master reports it. */
    void readSlaves(DeviceInfo master, Map<String, DeviceInfo> slaves) throws Exception {
        JSONObject list = new JSONObject(DeviceChannel.get(master.ip, "multiroom:getSlaveList"));
        JSONArray array = list.optJSONArray("slave_list");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject s = array.getJSONObject(i);
            String ip = s.getString("ip");
            DeviceStatus status;
            try {
                status = DeviceStatus.fromJson(DeviceChannel.get(master.ip, "getStatusEx:ip:" + ip));
            } catch (Throwable e) {
                status = new DeviceStatus();
                status.name = s.optString("name");
            }
            DeviceInfo slave = found(s.getString("uuid"), ip, status);
            slave.setName(s.optString("name", status.name));
            slave.setRole("slave");
            slave.masterUuid = master.uuid;
            slave.masterId = master.uuid;
            slave.masterName = master.name;
            slave.groupId = master.uuid;
            slave.maskState = "0".equals(s.optString("mask", "0")) ? "unmask" : "mask";
            slave.status.setVolume(s.optInt("volume"));
            slave.status.setChannel(s.optInt("channel"));
            slaves.put(slave.uuid, slave);
        }
    }

    /** Opens (or moves) the speaker's channel and shows it to DLNA users. */
    void keep(DeviceInfo d) {
        ipsByUuid.put(d.uuid, d.ip);
        DeviceChannel channel = ConnectionManager.getInstance().addChannel(d.uuid, d.ip);
        channel.device = d;
        DlnaDeviceManager.getInstance().addSpeaker(d);
    }

    /** A speaker no longer found (unless it only moved between the masters and the slaves). */
    void forget(String uuid, boolean stillThere) {
        if (stillThere) {
            return;
        }
        ipsByUuid.remove(uuid);
        ConnectionManager.getInstance().removeChannel(uuid);
        DlnaDeviceManager.getInstance().removeSpeaker(uuid);
    }

    /** Reads what the current speaker plays. */
    void pollCurrent() {
        WAApplication app = WAApplication.instance;
        DeviceChannel channel = app == null ? null : app.getDeviceChannel();
        if (channel != null) {
            channel.syncStatus();
        }
    }

    /** The speaker the player screens show: the current device, or the one whose channel they control. */
    static boolean isCurrent(String uuid) {
        WAApplication app = WAApplication.instance;
        if (app == null || uuid == null) {
            return false;
        }
        DeviceChannel channel = app.getDeviceChannel();
        return (app.currentDevice != null && uuid.equals(app.currentDevice.uuid)) || (channel != null && uuid.equals(channel.uuid));
    }

    void syncStatus(DeviceInfo d) {
        DeviceChannel channel = ConnectionManager.getInstance().getChannel(d.uuid);
        if (channel != null) {
            channel.syncStatus();
        }
    }

    // endregion

    // region the list

    /** The master or single speaker with that uuid (also given in the UPnP form "uuid:..."). */
    public DeviceInfo getDevice(String uuid) {
        if (uuid == null) {
            return null;
        }
        return devicesByUuid.get(uuid.startsWith("uuid:") ? uuid.substring(5) : uuid);
    }

    public DeviceInfo getDeviceByUuid(String uuid) {
        return getDevice(uuid);
    }

    public DeviceInfo getDeviceById(String uuid) {
        return getDevice(uuid);
    }

    public DeviceInfo findDevice(String uuid) {
        return getDevice(uuid);
    }

    public DeviceInfo findByUuid(String uuid) {
        return getDevice(uuid);
    }

    /** The masters and single speakers, in list order. */
    public List<DeviceInfo> getDevices() {
        synchronized (devicesByUuid) {
            return new ArrayList<DeviceInfo>(devicesByUuid.values());
        }
    }

    public List<DeviceInfo> getAllDevices() {
        return getDevices();
    }

    public List<DeviceInfo> getConnectedDevices() {
        return getDevices();
    }

    public List<DeviceInfo> getMasterList() {
        return getDevices();
    }

    public List<DeviceInfo> getMasters() {
        return getDevices();
    }

    public List<DeviceInfo> getOnlineDevices() {
        List<DeviceInfo> list = new ArrayList<DeviceInfo>();
        for (DeviceInfo d : getDevices()) {
            if (!d.offline) {
                list.add(d);
            }
        }
        return list;
    }

    /** Every speaker found, masters and slaves. */
    public List<DeviceInfo> getDeviceList() {
        List<DeviceInfo> list = getDevices();
        list.addAll(DeviceManager.getInstance().getAllDevices());
        return list;
    }

    public boolean hasDevices() {
        return !devicesByUuid.isEmpty();
    }

    /** 1 when some speakers are grouped (the list then has slaves), else 0. */
    public int getMode() {
        return DeviceManager.getInstance().getAllDevices().isEmpty() ? 0 : 1;
    }

    /** Drops a speaker from the list until the search finds it again. */
    public DeviceInfo removeDevice(String uuid) {
        return uuid == null ? null : devicesByUuid.remove(uuid);
    }

    public DeviceInfo remove(String uuid) {
        return removeDevice(uuid);
    }

    /** Keeps a speaker whose group changed here in the list its role says, until the next round reads it. */
    public void saveDevice(DeviceInfo device) {
        beginBatch();
        try {
            if (device.isSlave()) {
                devicesByUuid.remove(device.uuid);
                DeviceManager.getInstance().putDevice(device.uuid, device);
            } else {
                DeviceManager.getInstance().removeDevice(device.uuid);
                devicesByUuid.put(device.uuid, device);
            }
        } finally {
            endBatch();
        }
    }

    /** Drops a speaker from both lists until the search finds it again. */
    public void forgetDevice(String uuid) {
        removeDevice(uuid);
        DeviceManager.getInstance().removeDevice(uuid);
    }

    /** Puts the list in order of name. */
    public void sortDevices() {
        beginBatch();
        try {
            List<DeviceInfo> list = getDevices();
            Collections.sort(list, new Comparator<DeviceInfo>() {
                @Override
                public int compare(DeviceInfo a, DeviceInfo b) {
                    return a.name.compareToIgnoreCase(b.name);
                }
            });
            synchronized (devicesByUuid) {
                devicesByUuid.clear();
                for (DeviceInfo d : list) {
                    devicesByUuid.put(d.uuid, d);
                }
            }
        } finally {
            endBatch();
        }
    }

    /** Holds the search's changes back while a screen reads the lists. */
    public void beginBatch() {
        batch.lock();
    }

    public void endBatch() {
        if (batch.isHeldByCurrentThread()) {
            batch.unlock();
        }
    }

    // endregion
}
