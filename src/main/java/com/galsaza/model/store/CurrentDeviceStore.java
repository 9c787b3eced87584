package com.galsaza.model.store;

import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.PlayStatus;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.service.ConnectionManager;
import com.galsaza.service.DeviceChannel;
import com.galsaza.service.DeviceManager;
import com.galsaza.service.DeviceManager2;

import java.util.Observable;

/**
 * The speaker chosen to play on, and the page events about it: observers get FragmentEvents
 * (pages hidden, the menu's sources, the local music and media servers changed) and what the MCU
 * reports.
 */
public class CurrentDeviceStore extends Observable {

    private static final CurrentDeviceStore instance = new CurrentDeviceStore();

    private volatile String uuid;
    private volatile boolean loading = false;
    private final DeviceChannel noDevice = new DeviceChannel(null, "");
    private final PlayStatus noStatus = new PlayStatus();

    public static CurrentDeviceStore getInstance() {
        return instance;
    }

    // region the speaker chosen

    /** Chooses the speaker: the app's current device (currentDevice, selectedDevice) becomes it; null chooses none. */
    public void setCurrent(String uuid) {
        this.uuid = uuid;
        WAApplication app = WAApplication.instance;
        if (app != null) {
            DeviceInfo d = find(uuid);
            if (uuid == null || d != null) {
                app.currentDevice = d;
                app.selectedDevice = d;
            }
        }
    }

    public void setUuid(String uuid) {
        setCurrent(uuid);
    }

    public void setDeviceId(String uuid) {
        setCurrent(uuid);
    }

    public void setCurrentDevice(String uuid) {
        setCurrent(uuid);
    }

    public String getUuid() {
        return uuid;
    }

    public boolean hasCurrent() {
        return uuid != null;
    }

    /** Forgets the choice made here; the app's current device stays. */
    public void clear() {
        uuid = null;
    }

    /** The speaker the app works on (WAApplication.currentDevice, chosen here or elsewhere), else the one chosen here. */
    private String currentUuid() {
        WAApplication app = WAApplication.instance;
        DeviceInfo current = app != null ? app.currentDevice : null;
        return current != null && current.uuid != null ? current.uuid : uuid;
    }

    private static DeviceInfo find(String uuid) {
        DeviceInfo d = DeviceManager2.getInstance().getDevice(uuid);
        return d != null ? d : DeviceManager.getInstance().getDevice(uuid);
    }

    public DeviceInfo getDevice() {
        return find(currentUuid());
    }

    /** The current speaker's channel (an idle one, not playing, while there is none). */
    public DeviceChannel getPlayer() {
        DeviceChannel channel = ConnectionManager.getInstance().getChannel(currentUuid());
        return channel != null ? channel : noDevice;
    }

    /** What the current speaker plays (a blank status while there is none). */
    public PlayStatus getPlayInfo() {
        DeviceInfo d = getDevice();
        return d != null ? d.playStatus : noStatus;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /** A speaker is chosen, found, and not being set up. */
    public boolean isReady() {
        return !loading && getDevice() != null;
    }

    /** Keeps what was changed on the current speaker (WAApplication.currentDevice) in the device list. */
    public void save() {
        WAApplication app = WAApplication.instance;
        if (app != null && app.currentDevice != null) {
            DeviceManager2.getInstance().saveDevice(app.currentDevice);
        }
    }

    /** What the speaker's MCU reports (a light's state, ...), told to the observers. */
    public void setMcuCommands(Object commands) {
        setChanged();
        notifyObservers(commands);
    }

    // endregion

    // region events

    public void notifyEvent(FragmentEvent event) {
        setChanged();
        notifyObservers(event);
    }

    /** The chosen speaker changed what it offers: the menu rebuilds its sources. */
    public void refresh() {
        notifyEvent(new FragmentEvent(FragmentEventType.TYPE_SUPPORT_MENU));
    }

    /** The local music (folders, playlists) changed. */
    public void notifyChanged() {
        notifyEvent(new FragmentEvent(FragmentEventType.TYPE_LOC_MUSIC_BARS));
    }

    public void notifyChange() {
        notifyChanged();
    }

    /** A page goes away: the pages under it redraw. */
    public void notifyBack() {
        notifyEvent(new FragmentEvent(FragmentEventType.TYPE_FRAGMENT_HIDE));
    }

    public void onPanelHidden() {
        notifyBack();
    }

    // endregion
}
