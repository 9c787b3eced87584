package com.galsaza.model.observer;

import com.galsaza.model.DeviceInfo;
import com.galsaza.model.cache.CacheEntry;
import com.galsaza.model.device.DragUpdateData;
import com.galsaza.service.DeviceManager;
import com.galsaza.service.DeviceManager2;

import java.util.Observable;

/**
 * The speakers found, as the device list and the volume dialog observe them: each change comes
 * as a DeviceEvent. refresh() asks the search for a new round now; clear() forgets the speakers
 * so that the next round finds them anew.
 */
public class DeviceCache extends Observable {

    private static final DeviceCache instance = new DeviceCache();

    public static DeviceCache getInstance() {
        return instance;
    }

    public void refresh() {
        DeviceManager2.getInstance().refreshDevices();
    }

    public void clear() {
        refresh();
    }

    /** A speaker whose volume was changed here: its rows redraw their volume. */
    public void add(CacheEntry entry) {
        notify("Action_Update_DragUI_Volume", entry.uuid);
    }

    /** Tells the observers what changed for the speaker uuid (null for the whole list). */
    public void notify(String action, String uuid) {
        Object data = null;
        if (uuid != null) {
            Object value = null;
            DeviceInfo device = DeviceManager2.getInstance().getDevice(uuid);
            if (device == null) {
                device = DeviceManager.getInstance().getDevice(uuid);
            }
            if (device != null) {
                value = action.equals("Action_Update_DragUI_Volume") ? (Object) device.playStatus.getVolume()
                        : device.playStatus.albumInfo.title;
            }
            data = new DragUpdateData(uuid, value);
        }
        setChanged();
        notifyObservers(new DeviceEvent(action, data));
    }
}
