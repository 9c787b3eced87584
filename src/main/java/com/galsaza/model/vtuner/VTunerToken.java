package com.galsaza.model.vtuner;

import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfo;

/**
 * vTuner knows a listener by the MAC of the speaker the radio plays on: the current speaker's.
 */
public class VTunerToken {
    private static final VTunerToken instance = new VTunerToken();

    public static VTunerToken getInstance() {
        return instance;
    }

    public String getMac() {
        DeviceInfo device = WAApplication.instance.currentDevice;
        return device != null && device.status != null ? device.status.mac : "";
    }

    public String getMacAddress() {
        return getMac();
    }

    public String getToken() {
        return getMac();
    }
}
