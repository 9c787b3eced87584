/*
 * Runs the speaker search and pairing flow for a BtSpeakerView on top of BtApiImpl. getHistory
 * starts discovery, connect fetches discovery results, disconnect fetches pair status, and
 * deleteHistory sends the connect request. onSuccess chains these calls according to the result
 * type. Each discovered-device list schedules another fetch five seconds later on the main thread
 * until the retry limit is passed, and then the last list goes to the view. Pair-status replies
 * repeat at once while the status stays NO or PROCESS. The retry counter and the stored target are
 * shared by all requests, so one instance should run one flow at a time.
 */
package com.galsaza.view.pagesdevconfig.bt_transmitter.presenter;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.galsaza.model.DeviceInfo;
import com.galsaza.view.pagesdevconfig.bt_transmitter.api.BtApi;
import com.galsaza.view.pagesdevconfig.bt_transmitter.api.BtApiImpl;
import com.galsaza.view.pagesdevconfig.bt_transmitter.api.BtPresenter;
import com.galsaza.view.pagesdevconfig.bt_transmitter.model.BtDeviceInfo;
import com.galsaza.view.pagesdevconfig.bt_transmitter.model.BtResponse;
import com.galsaza.view.pagesdevconfig.bt_transmitter.model.ResultResponse;
import com.galsaza.view.pagesdevconfig.bt_transmitter.util.BtStatusHolder;
import com.galsaza.view.pagesdevconfig.bt_transmitter.listener.BtSpeakerView;

public class BtSpeakerPresenterImpl implements BtPresenter, BtSpeakerPresenter {
    private BtSpeakerView view;
    /**
     * Static and non-final, so a change affects every instance. With retryCount starting at 1, the
     * first four list replies each schedule a refetch and the fifth is delivered to the view.
     */
    static int MAX_RETRY_COUNT = 5;
    /**
     * Bound to the main looper, so delayed refetches run on the UI thread whatever thread the
     * callback arrived on.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reset to 1 only in the BtResponse branch of onSuccess that begins fetching discovery
     * results.
     */
    int retryCount = 1;
    private BtApi api;
    private DeviceInfo deviceInfo;
    private BtDeviceInfo device;

    public BtSpeakerPresenterImpl(BtSpeakerView view) {
        this.view = view;
        this.api = new BtApiImpl();
    }

    @Override
    public void getHistory(DeviceInfo deviceInfo, BtDeviceInfo device) {
        this.deviceInfo = deviceInfo;
        this.device = device;
        view.showLoading();
        view.showSearching();
        // This only starts the scan; results are fetched by connect after the start reply comes
        // back through onSuccess.
        api.startDiscovery(deviceInfo, device, this);
    }

    @Override
    public void deleteHistory(DeviceInfo deviceInfo, BtDeviceInfo device) {
        this.deviceInfo = deviceInfo;
        this.device = device;
        view.hideLoading();
        view.showConnecting();
        // Its BtResponse reply leads on to pair-status polling through disconnect.
        api.connect(deviceInfo, device, this);
    }

    public void connect(DeviceInfo deviceInfo, BtDeviceInfo device) {
        this.deviceInfo = deviceInfo;
        this.device = device;
        // Each call is one fetch; onSuccess decides whether to schedule the next one.
        api.getDiscoveryResult(deviceInfo, device, this);
    }

    public void disconnect(DeviceInfo deviceInfo, BtDeviceInfo device) {
        this.deviceInfo = deviceInfo;
        this.device = device;
        // Called again from onSuccess on NO or PROCESS with no delay, so the polling rate depends
        // only on how fast the device answers.
        api.getPairStatus(deviceInfo, device, this);
    }

    @Override
    public void onSuccess(Object obj) {
        if (obj != null) {
            if (obj instanceof BtResponse) {
                BtResponse response = (BtResponse) obj;
                if (response.tag.equals("")) {
                    view.showPairing();
                    disconnect(deviceInfo, device);
                } else if (response.tag.equals("http://%s/httpapi.asp?command=startbtdiscovery:%d")) {
                    connect(deviceInfo, device);
                    // Resetting after the call is still in time, because the fetch is asynchronous
                    // and its reply sees the reset value.
                    retryCount = 1;
                }
            } else if (obj instanceof ResultResponse) {
                ResultResponse response = (ResultResponse) obj;
                if (response.status == BtStatusHolder.BtStatus.BT_STATUS_NO.getValue()) {
                    disconnect(deviceInfo, device);
                } else if (response.status == BtStatusHolder.BtStatus.BT_STATUS_PROCESS.getValue()) {
                    disconnect(deviceInfo, device);
                } else if (response.status == BtStatusHolder.BtStatus.BT_STATUS_OK.getValue()) {
                    view.hideProgress();
                    view.goToPairing();
                } else if (response.status == BtStatusHolder.BtStatus.BT_STATUS_FAILED.getValue()) {
                    view.hideProgress();
                    view.showErrorLayout();
                    onError(obj, new Exception());
                }
            } else {
                // Trace: replies arriving with retryCount at 1 to 4 raise it to 2 to 5 and
                // schedule another fetch. The reply that raises it to 6 stops the search and
                // delivers that list.
                Log.i("MUZO-UI", "requeset_get_bt_discovery_result " + retryCount);
                retryCount++;
                if (retryCount <= MAX_RETRY_COUNT) {
                    // The Runnable reads the fields when it runs, so any call made during the 5000
                    // ms wait changes the target of the refetch.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            connect(deviceInfo, device);
                        }
                    }, 5000);
                } else {
                    view.hideSearching();
                    view.onDataLoaded(obj);
                }
            }
        }
    }

    @Override
    public void onError(Object obj, Exception ex) {
        // instanceof is false for null, so a null or non-BtResponse object produces no view
        // change. BtResponse errors are told apart by their tag.
        if (obj instanceof BtResponse) {
            BtResponse response = (BtResponse) obj;
            if (response.tag.equals("")) {
                view.hideProgress();
                view.showErrorLayout();
            } else if (response.tag.equals("http://%s/httpapi.asp?command=startbtdiscovery:%d")) {
                view.hideProgress();
            } else if (response.tag.equals("http://%s/httpapi.asp?command=getbtdiscoveryresult")) {
                view.hideLoading();
                view.hideSearching();
            } else if (response.tag.equals("http://%s/httpapi.asp?command=getbtpairstatus")) {
                view.hideProgress();
            }
        }
    }
}
