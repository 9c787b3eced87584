/*
 * Drives Bluetooth operations for a BtTransmitterListener. Each public call records the target
 * device and peer, may notify the listener, and passes itself to a BtApiImpl as the callback.
 * Results come back through onSuccess, which branches on the object's type. A BtResponse can start
 * pair-status polling. A ResultResponse either polls again or, once pairing leaves the pending
 * states, dismisses progress and reloads history. Anything else, such as a device list, goes to
 * onDataLoaded. Every call overwrites deviceInfo and device, so overlapping requests share the
 * most recent target.
 */
package com.galsaza.view.pagesdevconfig.bt_transmitter.presenter;

import com.galsaza.model.DeviceInfo;
import com.galsaza.view.pagesdevconfig.bt_transmitter.api.BtApi;
import com.galsaza.view.pagesdevconfig.bt_transmitter.api.BtApiImpl;
import com.galsaza.view.pagesdevconfig.bt_transmitter.api.BtPresenter;
import com.galsaza.view.pagesdevconfig.bt_transmitter.model.BtDeviceInfo;
import com.galsaza.view.pagesdevconfig.bt_transmitter.model.BtResponse;
import com.galsaza.view.pagesdevconfig.bt_transmitter.model.ResultResponse;
import com.galsaza.view.pagesdevconfig.bt_transmitter.util.BtStatusHolder;
import com.galsaza.view.pagesdevconfig.bt_transmitter.listener.BtTransmitterListener;

public class BtDevicePresenterImpl implements BtPresenter, BtDevicePresenter {
    private BtApi api;
    private BtTransmitterListener listener;
    private DeviceInfo deviceInfo;
    private BtDeviceInfo device;

    public BtDevicePresenterImpl(BtTransmitterListener listener) {
        this.listener = listener;
        this.api = new BtApiImpl();

    }

    @Override
    public void getHistory(DeviceInfo deviceInfo, BtDeviceInfo device) {
        // Stored so that follow-up requests started from onSuccess, such as pair-status polling
        // and the history reload, reuse the same target.
        this.deviceInfo = deviceInfo;
        this.device = device;
        api.getHistory(deviceInfo, device, this);
    }

    @Override
    public void deleteHistory(DeviceInfo deviceInfo, BtDeviceInfo device) {
        this.deviceInfo = deviceInfo;
        this.device = device;
        api.deleteHistory(deviceInfo, device, this);
    }

    @Override
    public void connect(DeviceInfo deviceInfo, BtDeviceInfo device) {
        this.deviceInfo = deviceInfo;
        this.device = device;
        // The listener is told before the request is sent, so progress appears even if the reply
        // is immediate or fails.
        listener.onConnecting();
        api.connect(deviceInfo, device, this);
    }

    @Override
    public void disconnect(DeviceInfo deviceInfo, BtDeviceInfo device) {
        this.deviceInfo = deviceInfo;
        this.device = device;
        listener.onDisconnecting();
        api.disconnect(deviceInfo, device, this);
    }

    /**
     * Requested again right away on each NO or PROCESS reply, with no counter or delay between
     * requests.
     */
    public void checkPairStatus(DeviceInfo deviceInfo, BtDeviceInfo device) {
        this.deviceInfo = deviceInfo;
        this.device = device;
        api.getPairStatus(deviceInfo, device, this);
    }

    @Override
    public void onSuccess(Object obj) {
        // A null result produces no listener call.
        if (obj != null) {
            if (obj instanceof BtResponse) {
                BtResponse response = (BtResponse) obj;
                if (response.tag.equals("")) {
                    listener.onPairing();
                    checkPairStatus(deviceInfo, device);
                } else if (response.tag.equals("")) {
                    listener.onDismissProgress();
                    listener.onRefresh();
                } else if (response.tag.equals("")) {
                    listener.onDismissProgress();
                    listener.onRefresh();
                }
            } else if (obj instanceof ResultResponse) {
                ResultResponse response = (ResultResponse) obj;
                // NO and PROCESS are handled alike: each reply triggers the next status request at
                // once.
                if (response.status == BtStatusHolder.BtStatus.BT_STATUS_NO.getValue()) {
                    checkPairStatus(deviceInfo, device);
                } else if (response.status == BtStatusHolder.BtStatus.BT_STATUS_PROCESS.getValue()) {
                    checkPairStatus(deviceInfo, device);
                } else if (response.status == BtStatusHolder.BtStatus.BT_STATUS_OK.getValue()) {
                    // OK and FAILED both end polling the same way. Progress closes and history is
                    // reloaded, and the list that reply returns then reaches onDataLoaded through
                    // the final branch.
                    listener.onDismissProgress();
                    getHistory(deviceInfo, device);
                } else if (response.status == BtStatusHolder.BtStatus.BT_STATUS_FAILED.getValue()) {
                    listener.onDismissProgress();
                    getHistory(deviceInfo, device);
                }
            } else {
                // Lists from getHistory land here and go to the listener unchanged.
                listener.onDismissProgress();
                listener.onDataLoaded(obj);
            }
        }
    }

    @Override
    public void onError(Object obj, Exception ex) {
        // Errors only dismiss progress, and only when the error object is a BtResponse, which
        // BtApiImpl sends on every failure.
        if (obj != null) {
            if (obj instanceof BtResponse) {
                BtResponse response = (BtResponse) obj;
                if (response.tag.equals("")) {
                    listener.onDismissProgress();
                } else {
                    listener.onDismissProgress();
                }
            }
        }
    }
}
