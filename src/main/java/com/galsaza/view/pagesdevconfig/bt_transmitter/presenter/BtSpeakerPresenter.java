/*
 * Declares the two calls a speaker screen makes on its presenter; each takes the networked device
 * and a Bluetooth peer.
 */
package com.galsaza.view.pagesdevconfig.bt_transmitter.presenter;

import com.galsaza.model.DeviceInfo;
import com.galsaza.view.pagesdevconfig.bt_transmitter.model.BtDeviceInfo;

public interface BtSpeakerPresenter {
    void getHistory(DeviceInfo deviceInfo, BtDeviceInfo device);

    void deleteHistory(DeviceInfo deviceInfo, BtDeviceInfo device);
}
