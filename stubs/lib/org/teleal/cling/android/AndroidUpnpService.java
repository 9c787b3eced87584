/*
 * Finds devices by fetching each description URL listed in a system property, falling back to a
 * private preference, rather than by SSDP multicast as Cling's Android UPnP service does; search()
 * compares the devices found, keyed by UDN, against its registry under the instance lock, then
 * tells listeners of removals before additions.
 */
package org.teleal.cling.android;

import android.content.Context;

import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.Service;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the UPnP library's Android service (the library is not served by any registry).
 * getControlPoint() is its control point. A search reads the device description of every address in the
 * setting (system property "mediaserver.search.hosts", else SharedPreferences
 * "mediaserver_search" key "hosts": comma-separated description URLs) and keeps the devices
 * found in its registry (getDevices()), telling the listeners.
 */
public class AndroidUpnpService {

    /**
     * Cling's RegistryListener has separate callbacks for local and remote devices, updates and
     * shutdown; this one has just two.
     */
    public interface RegistryListener {
        void deviceAdded(Device device);

        void deviceRemoved(Device device);
    }

    private final Context context;
    private final ControlPoint controlPoint;
    private final Map<String, Device> devices = new LinkedHashMap<String, Device>();
    private final List<RegistryListener> listeners = new CopyOnWriteArrayList<RegistryListener>();

    public AndroidUpnpService(Context context) {
        this.context = context;
        this.controlPoint = new ControlPoint(this);
    }

    public ControlPoint getControlPoint() {
        return controlPoint;
    }

    public void addListener(RegistryListener listener) {
        listeners.add(listener);
    }

    public void removeListener(RegistryListener listener) {
        listeners.remove(listener);
    }

    public synchronized Collection<Device> getDevices() {
        return new ArrayList<Device>(devices.values());
    }

    private String hosts() {
        String hosts = System.getProperty("mediaserver.search.hosts");
        if (hosts == null && context != null) {
            hosts = context.getSharedPreferences("mediaserver_search", Context.MODE_PRIVATE).getString("hosts", "");
        }
        return hosts == null ? "" : hosts;
    }

    /** reads each description in the setting; devices that no longer answer are dropped */
    public void search() {
        Map<String, Device> found = new LinkedHashMap<String, Device>();
        for (String location : hosts().split(",")) {
            location = location.trim();
            if (location.length() == 0) {
                continue;
            }
            try {
                Device device = readDescription(new URL(location));
                if (device != null) {
                    found.put(device.getIdentity().getUdn(), device);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        List<Device> added = new ArrayList<Device>();
        List<Device> removed = new ArrayList<Device>();
        synchronized (this) {
            for (Map.Entry<String, Device> entry : found.entrySet()) {
                if (!devices.containsKey(entry.getKey())) {
                    added.add(entry.getValue());
                }
            }
            for (Map.Entry<String, Device> entry : devices.entrySet()) {
                if (!found.containsKey(entry.getKey())) {
                    removed.add(entry.getValue());
                }
            }
            // A device missing from a single search is dropped at once, whereas Cling keeps remote
            // devices until their advertised max-age runs out.
            devices.keySet().retainAll(found.keySet());
            for (Device device : added) {
                devices.put(device.getIdentity().getUdn(), device);
            }
        }
        for (RegistryListener listener : listeners) {
            for (Device device : removed) {
                listener.deviceRemoved(device);
            }
            for (Device device : added) {
                listener.deviceAdded(device);
            }
        }
    }

    private static Device readDescription(URL location) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) location.openConnection();
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(5000);
        InputStream in = connection.getInputStream();
        Document doc;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(false);
            doc = factory.newDocumentBuilder().parse(in);
        } finally {
            in.close();
            connection.disconnect();
        }
        Element device = (Element) doc.getElementsByTagName("device").item(0);
        if (device == null) {
            return null;
        }
        Device result = new Device(text(device, "UDN"), text(device, "friendlyName"), text(device, "deviceType"));
        NodeList services = device.getElementsByTagName("service");
        for (int i = 0; i < services.getLength(); i++) {
            Element service = (Element) services.item(i);
            String control = new URL(location, text(service, "controlURL")).toString();
            result.addService(new Service(text(service, "serviceType"), control));
        }
        return result;
    }

    private static String text(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }
}
