package com.galsaza.utils.mcu;

import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfo;
import com.galsaza.utils.mcu.uart.UartPresenter;

/**
 * Hands MCU replies from a link that does not name its speaker to the app's current speaker.
 */
public class McuMessageDispatcher {

    public static void dispatch(String message) {
        DeviceInfo device = WAApplication.instance.currentDevice;
        if (device != null) {
            new UartPresenter(device.uuid).onMessage(message);
        }
    }
}
