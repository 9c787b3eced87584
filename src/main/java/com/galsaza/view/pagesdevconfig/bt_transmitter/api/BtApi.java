/*
 * Declares the Bluetooth operations run against a networked device. Each one takes the device
 * info, a Bluetooth peer and a presenter, and reports back through the presenter's onSuccess or
 * onError instead of returning a value.
 */
package com.galsaza.view.pagesdevconfig.bt_transmitter.api;

import com.galsaza.model.DeviceInfo;
import com.galsaza.view.pagesdevconfig.bt_transmitter.model.BtDeviceInfo;

public interface BtApi {
    void getHistory(DeviceInfo deviceInfo, BtDeviceInfo device, BtPresenter presenter);

    void deleteHistory(DeviceInfo deviceInfo, BtDeviceInfo device, BtPresenter presenter);

    /**
     * Starting discovery is separate from getDiscoveryResult, so callers fetch results in later
     * calls.
     */
    void startDiscovery(DeviceInfo deviceInfo, BtDeviceInfo device, BtPresenter presenter);

    void getDiscoveryResult(DeviceInfo deviceInfo, BtDeviceInfo device, BtPresenter presenter);

    void connect(DeviceInfo deviceInfo, BtDeviceInfo device, BtPresenter presenter);

    void disconnect(DeviceInfo deviceInfo, BtDeviceInfo device, BtPresenter presenter);

    void getPairStatus(DeviceInfo deviceInfo, BtDeviceInfo device, BtPresenter presenter);
}
