/*
 * Actions on one Bluetooth device of a transmitter: fetch or delete its history, connect or
 * disconnect. Each call takes the DeviceInfo and the BtDeviceInfo it acts on.
 */
package com.galsaza.view.pagesdevconfig.bt_transmitter.presenter;

import com.galsaza.model.DeviceInfo;
import com.galsaza.view.pagesdevconfig.bt_transmitter.model.BtDeviceInfo;

public interface BtDevicePresenter {
    void getHistory(DeviceInfo deviceInfo, BtDeviceInfo device);

    void deleteHistory(DeviceInfo deviceInfo, BtDeviceInfo device);

    void connect(DeviceInfo deviceInfo, BtDeviceInfo device);

    void disconnect(DeviceInfo deviceInfo, BtDeviceInfo device);
}
