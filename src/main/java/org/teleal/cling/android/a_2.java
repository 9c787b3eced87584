package org.teleal.cling.android;

import com.androidwiimusdk.library.smartlinkver2.LinkStatus;

import java.util.Map;
import java.util.Observable;

/**
 * Link events of the add-speaker flow: a() is the one observable; a(Map) publishes a speaker
 * the smart-link reported ("UUID", "IP") to every observing setup page as a {@link b_2}.
 */
public class a_2 extends Observable {
    private static final a_2 INSTANCE = new a_2();

    public static a_2 a() {
        return INSTANCE;
    }

    public void a(Map map) {
        setChanged();
        notifyObservers(new b_2(LinkStatus.DEVICE_ON_LINE, map));
    }

    /** One link event: its status and the speaker's details. */
    public static class b_2 {
        private final LinkStatus status;
        private final Map<String, String> details;

        public b_2(LinkStatus status, Map details) {
            this.status = status;
            this.details = details;
        }

        public LinkStatus a() {
            return status;
        }

        public Map<String, String> b() {
            return details;
        }
    }
}
