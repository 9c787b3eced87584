/*
 * Carries out each Bluetooth operation by passing a URL built from deviceInfo.ip to
 * HttpClient.get, then handing the outcome to the presenter from the callback. History and
 * discovery-result replies are parsed into a list of BtDeviceInfo, and pair-status replies into a
 * ResultResponse. Delete, discovery start, connect and disconnect report a new BtResponse. Every
 * failure path wraps the exception with a new BtResponse and calls presenter.onError. Presenters
 * therefore tell outcomes apart by the runtime type of the object they receive.
 */
package com.galsaza.view.pagesdevconfig.bt_transmitter.api;

import com.galsaza.model.DeviceInfo;
import com.galsaza.utils.http.HttpClient;
import com.galsaza.view.pagesdevconfig.bt_transmitter.model.BtDeviceInfo;
import com.galsaza.view.pagesdevconfig.bt_transmitter.model.BtResponse;
import com.galsaza.view.pagesdevconfig.bt_transmitter.model.ResultResponse;
import com.galsaza.view.pagesdevconfig.bt_transmitter.util.DeviceListParser;

import java.util.List;

public class BtApiImpl implements BtApi {
    @Override
    public void getHistory(DeviceInfo deviceInfo, BtDeviceInfo device, final BtPresenter presenter) {
        // The reply body reaches onSuccess as an Object and is cast to String before parsing. A
        // body of any other type would throw ClassCastException inside the callback.
        HttpClient.get(String.format("http://%s/httpapi.asp?command=getbthistory", deviceInfo.ip), new HttpClient.Callback() {
            @Override
            public void onSuccess(Object o) {
                // A list is neither a BtResponse nor a ResultResponse, so both presenters route it
                // to their final fallback branch.
                List<BtDeviceInfo> rst = DeviceListParser.parseDeviceList((String) o);
                presenter.onSuccess(rst);
            }

            @Override
            public void onError(Exception ex) {
                // The error object carries no details of its own; the exception is passed
                // alongside it.
                BtResponse response = new BtResponse();
                response.message = "";
                response.tag = "";
                presenter.onError(response, ex);
            }
        });
    }

    @Override
    public void deleteHistory(DeviceInfo deviceInfo, BtDeviceInfo device, final BtPresenter presenter) {
        // The peer's address is formatted in after the colon, so device must be non-null here, or
        // the field access throws before any request is sent.
        HttpClient.get(String.format("http://%s/httpapi.asp?command=delbthistory:%s", deviceInfo.ip,
                device.address), new HttpClient.Callback() {
            @Override
            public void onSuccess(Object o) {
                BtResponse response = new BtResponse();
                response.message = "";
                response.tag = "";
                presenter.onSuccess(response);
            }

            @Override
            public void onError(Exception ex) {
                BtResponse response = new BtResponse();
                response.message = "";
                response.tag = "";
                presenter.onError(response, ex);
            }
        });
    }

    @Override
    public void startDiscovery(DeviceInfo deviceInfo, BtDeviceInfo device, final BtPresenter presenter) {
        // The literal 3 is formatted with %d, giving command=startbtdiscovery:3; the device
        // argument is not read.
        HttpClient.get(String.format("http://%s/httpapi.asp?command=startbtdiscovery:%d", deviceInfo.ip, 3), new HttpClient.Callback() {
            @Override
            public void onSuccess(Object o) {
                // Only acceptance of the command is reported. Devices found by the scan are
                // fetched afterwards through getDiscoveryResult.
                BtResponse response = new BtResponse();
                response.message = "";
                response.tag = "";
                presenter.onSuccess(response);
            }

            @Override
            public void onError(Exception ex) {
                BtResponse response = new BtResponse();
                response.message = "";
                response.tag = "";
                presenter.onError(response, ex);
            }
        });
    }

    @Override
    public void getDiscoveryResult(DeviceInfo deviceInfo, BtDeviceInfo device, final BtPresenter presenter) {
        HttpClient.get(String.format("http://%s/httpapi.asp?command=getbtdiscoveryresult", deviceInfo.ip), new HttpClient.Callback() {
            @Override
            public void onSuccess(Object o) {
                // BtSpeakerPresenterImpl schedules another fetch after each list until its retry
                // limit, so this callback can run several times for one scan.
                List<BtDeviceInfo> rst = DeviceListParser.parseDeviceList((String) o);
                presenter.onSuccess(rst);
            }

            @Override
            public void onError(Exception ex) {
                BtResponse response = new BtResponse();
                response.message = "";
                response.tag = "";
                presenter.onError(response, ex);
            }
        });
    }

    @Override
    public void connect(DeviceInfo deviceInfo, BtDeviceInfo device, final BtPresenter presenter) {
        HttpClient.get(String.format("", deviceInfo.ip, device.address), new HttpClient.Callback() {
            @Override
            public void onSuccess(Object o) {
                // The reply body is not read; a fresh BtResponse only signals that the request
                // completed.
                BtResponse response = new BtResponse();
                response.message = "";
                response.tag = "";
                presenter.onSuccess(response);
            }

            @Override
            public void onError(Exception ex) {
                BtResponse response = new BtResponse();
                response.message = "";
                response.tag = "";
                presenter.onError(response, ex);
            }
        });
    }

    @Override
    public void disconnect(DeviceInfo deviceInfo, BtDeviceInfo device, final BtPresenter presenter) {
        HttpClient.get(String.format("", deviceInfo.ip, device.address), new HttpClient.Callback() {
            @Override
            public void onSuccess(Object o) {
                BtResponse response = new BtResponse();
                response.message = "";
                response.tag = "";
                presenter.onSuccess(response);
            }

            @Override
            public void onError(Exception ex) {
                BtResponse response = new BtResponse();
                response.message = "";
                response.tag = "";
                presenter.onError(response, ex);
            }
        });
    }

    @Override
    public void getPairStatus(DeviceInfo deviceInfo, BtDeviceInfo device, final BtPresenter btPresenter) {
        // Only the device IP goes into this URL; the peer argument is not used.
        HttpClient.get(String.format("http://%s/httpapi.asp?command=getbtpairstatus", deviceInfo.ip), new HttpClient.Callback() {
            @Override
            public void onSuccess(Object o) {
                // DeviceListParser turns the body into a ResultResponse. The presenters compare
                // its status with BtStatusHolder values to decide whether to ask again.
                ResultResponse response = DeviceListParser.parseResult((String) o);
                btPresenter.onSuccess(response);
            }

            @Override
            public void onError(Exception ex) {
                BtResponse response = new BtResponse();
                response.message = "";
                response.tag = "";
                btPresenter.onError(response, ex);
            }
        });
    }
}
