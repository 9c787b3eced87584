/*
 * Keeps slave speakers in one insertion-ordered map keyed by uuid, guarded by this object's lock.
 * DeviceManager2's search round puts and removes entries each round, and the alias getters all
 * delegate to getDevice or getSlaves.
 */
package com.galsaza.service;

import com.galsaza.model.DeviceInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The slaves of the groups found, by uuid: the search puts each master's multiroom:getSlaveList
 * here; masters and single speakers are in DeviceManager2.
 */
public class DeviceManager {

    /**
     * Single shared instance, created when the class loads.
     */
    private static final DeviceManager instance = new DeviceManager();

    /**
     * Putting an existing uuid again replaces its value but keeps its first position.
     */
    private final Map<String, DeviceInfo> slaves = new LinkedHashMap<String, DeviceInfo>();

    public static DeviceManager getInstance() {
        return instance;
    }

    public synchronized DeviceInfo getDevice(String uuid) {
        // A null uuid yields null without a map lookup.
        return uuid == null ? null : slaves.get(uuid);
    }

    public DeviceInfo getSlave(String uuid) {
        return getDevice(uuid);
    }

    public DeviceInfo findDevice(String uuid) {
        return getDevice(uuid);
    }

    public synchronized void putDevice(String uuid, DeviceInfo device) {
        slaves.put(uuid, device);
    }

    public synchronized DeviceInfo removeDevice(String uuid) {
        return slaves.remove(uuid);
    }

    public synchronized List<DeviceInfo> getAllDevices() {
        // A copy, so callers can iterate it without the lock while a round changes the map.
        return new ArrayList<DeviceInfo>(slaves.values());
    }

    public List<DeviceInfo> getAllSlaves() {
        return getAllDevices();
    }

    /** The slaves of the master with that uuid, in the order its slave list gave them. */
    public synchronized List<DeviceInfo> getSlaves(String masterUuid) {
        List<DeviceInfo> list = new ArrayList<DeviceInfo>();
        for (DeviceInfo d : slaves.values()) {
            // A slave with a null masterUuid is skipped, and a null argument matches nothing.
            if (d.masterUuid != null && d.masterUuid.equals(masterUuid)) {
                list.add(d);
            }
        }
        return list;
    }

    public List<DeviceInfo> getGroupMembers(String masterUuid) {
        return getSlaves(masterUuid);
    }

    public List<DeviceInfo> getGroupDevices(String masterUuid) {
        return getSlaves(masterUuid);
    }

    public List<DeviceInfo> getSlavesOf(String masterUuid) {
        return getSlaves(masterUuid);
    }

    public List<DeviceInfo> getSlaveDevices(String masterUuid) {
        return getSlaves(masterUuid);
    }
}
