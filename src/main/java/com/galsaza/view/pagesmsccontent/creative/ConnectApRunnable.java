package com.galsaza.view.pagesmsccontent.creative;

import com.galsaza.app.WAApplication;
import com.galsaza.model.WifiNetwork;

/**
 * Delayed step between the speaker accepting the join request and the start of reconnect polling.
 */
final class ConnectApRunnable implements Runnable {
    private final ConnectApCallback callback;
    private final WifiNetwork device;
    private final String ssid;

    private ConnectApRunnable(ConnectApCallback callback, WifiNetwork device, String ssid) {
        this.callback = callback;
        this.device = device;
        this.ssid = ssid;
    }

    public static Runnable create(ConnectApCallback callback, WifiNetwork device, String ssid) {
        return new ConnectApRunnable(callback, device, ssid);
    }

    @Override
    public void run() {
        // currentDevice.uuid is read when this runs, not when it was posted. That uuid is later used
        // to find the device again.
        callback.fragment.startReconnectPolling(WAApplication.instance.currentDevice.uuid, device, ssid);
    }
}
