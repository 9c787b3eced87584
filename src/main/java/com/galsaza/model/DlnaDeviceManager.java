package com.galsaza.model;

import android.widget.ArrayAdapter;

import com.galsaza.app.WAApplication;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.model.store.CurrentDeviceStore;

import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.model.meta.Device;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The UPnP devices the app knows: the speakers the search found (as renderers) and the home media
 * servers the UPnP service reports. getDeviceAdapter/getDeviceCount are the media servers; a
 * change of those is told to CurrentDeviceStore's observers as TYPE_MDS_CHANGED.
 */
public class DlnaDeviceManager implements AndroidUpnpService.RegistryListener {

    private static final DlnaDeviceManager instance = new DlnaDeviceManager();

    private final Map<String, Device> speakers = new LinkedHashMap<String, Device>();
    private final Map<String, Device> servers = new LinkedHashMap<String, Device>();

    public static DlnaDeviceManager getInstance() {
        return instance;
    }

    /** Follows the media servers the UPnP service finds. */
    public void attach(AndroidUpnpService service) {
        service.addListener(this);
        for (Device d : service.getDevices()) {
            deviceAdded(d);
        }
    }

    public synchronized void addSpeaker(DeviceInfo info) {
        Device d = speakers.get(info.uuid);
        if (d == null || !d.getDisplayString().equals(info.name)) {
            speakers.put(info.uuid, new Device(info.uuid, info.name, "urn:schemas-upnp-org:device:MediaRenderer:1"));
        }
    }

    public synchronized void removeSpeaker(String uuid) {
        speakers.remove(uuid);
    }

    @Override
    public void deviceAdded(Device device) {
        synchronized (this) {
            servers.put(device.getIdentity().getUdn(), device);
        }
        CurrentDeviceStore.getInstance().notifyEvent(new FragmentEvent(FragmentEventType.TYPE_MDS_CHANGED));
    }

    @Override
    public void deviceRemoved(Device device) {
        synchronized (this) {
            servers.remove(device.getIdentity().getUdn());
        }
        CurrentDeviceStore.getInstance().notifyEvent(new FragmentEvent(FragmentEventType.TYPE_MDS_CHANGED));
    }

    /** The device with that uuid (a speaker or a media server), or null. */
    public synchronized Device getDevice(String uuid) {
        if (uuid == null) {
            return null;
        }
        Device d = speakers.get(uuid);
        return d != null ? d : servers.get(uuid);
    }

    public Device findDevice(String uuid) {
        return getDevice(uuid);
    }

    /** The media servers found. */
    public synchronized int getDeviceCount() {
        return servers.size();
    }

    public synchronized ArrayAdapter<Device> getDeviceAdapter() {
        List<Device> list = new ArrayList<Device>(servers.values());
        return new ArrayAdapter<Device>(WAApplication.instance, android.R.layout.simple_list_item_1, list);
    }
}
