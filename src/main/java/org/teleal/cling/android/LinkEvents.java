package org.teleal.cling.android;

import com.androidwiimusdk.library.smartlinkver2.LinkStatus;

import java.util.Map;
import java.util.Observable;

/**
 * Link events of the add-speaker flow: getInstance() is the one observable; publishDeviceOnline(Map) publishes a speaker
 * the smart-link reported ("UUID", "IP") to every observing setup page as a {@link LinkEvent}.
 */
public class LinkEvents extends Observable {
    private static final LinkEvents INSTANCE = new LinkEvents();

    public static LinkEvents getInstance() {
        return INSTANCE;
    }

    public void publishDeviceOnline(Map map) {
        setChanged();
        notifyObservers(new LinkEvent(LinkStatus.DEVICE_ON_LINE, map));
    }

    /** One link event: its status and the speaker's details. */
    public static class LinkEvent {
        private final LinkStatus status;
        private final Map<String, String> details;

        public LinkEvent(LinkStatus status, Map details) {
            this.status = status;
            this.details = details;
        }

        public LinkStatus getStatus() {
            return status;
        }

        public Map<String, String> getDetails() {
            return details;
        }
    }
}
