/*
 * Shows the speaker's remembered Bluetooth devices and turns row taps into presenter calls:
 * connect, deleteHistory and disconnect. The presenter answers through the BtTransmitterListener
 * callbacks. onDataLoaded fills or merges the local list, and onRefresh posts a message whose
 * handler applies the recorded action to that same list. The adapter holds the fragment's list by
 * reference, so changes made in the handler show after notifyDataSetChanged. deviceAdapter is only
 * built in initPageViews, so onResume and onDataLoaded need the view to have been created first.
 */
package com.galsaza.view.pagesdevconfig.bt_transmitter.available_speaker;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfo;
import com.galsaza.view.alarm.util.StringUtils;
import com.galsaza.view.pagesdevconfig.bt_transmitter.model.BtDeviceInfo;
import com.galsaza.view.pagesdevconfig.bt_transmitter.presenter.BtDevicePresenter;
import com.galsaza.view.pagesdevconfig.bt_transmitter.presenter.BtDevicePresenterImpl;
import com.galsaza.view.pagesdevconfig.bt_transmitter.listener.BtTransmitterListener;
import com.galsaza.view.pagesmsccontent.FragmentUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

/**
 * Lists the speaker's known Bluetooth devices and sends row actions to the presenter. Each presenter
 * action records selectedPosition and pendingAction, and the handler applies that pair to the local
 * list when onRefresh runs.
 */
public class BtDevicesFragment  extends BtDevicesBaseFragment implements BtTransmitterListener {
    private Button backButton;
    private Button moreButton;
    private TextView titleView;
    private TextView bluetoothDevicesView;
    private TextView promptView; // Select a previously paired device

    private TextView pairDeviceView; // Pair a New Device
    private ListView deviceListView;
    private DeviceListAdapter deviceAdapter;
    // device model
    private DeviceInfo deviceModel;
    /**
     * The row most recently acted on, captured before each presenter call that needs a device.
     */
    private BtDeviceInfo selectedDevice;

    // device controller
    private BtDevicePresenter presenter;

    /**
     * Shared by reference with deviceAdapter once setDevices is called, so edits here are what the
     * list draws.
     */
    private List<BtDeviceInfo> devices  = new ArrayList<>();

    /**
     * Index recorded by the row listeners and read later by the handler when onRefresh arrives.
     */
    private int selectedPosition = 0;
    /**
     * An empty string means no action is waiting; the handler resets it after every message except
     * the row toggle.
     */
    private String pendingAction  = "";

    /**
     * Flips the chosen row and collapses every other row, so at most one row is open. Example:
     * [open, closed, closed] with selected 1 gives [closed, open, closed], and with selected 0
     * gives all closed. An out-of-range index collapses everything.
     */
    private void toggleExpanded(int selected) {
        int count = devices.size();
        for(int i = 0; i < count; i++) {
            BtDeviceInfo device = devices.get(i);
            if (i == selected) {
                device.expanded = !device.expanded;
            } else {
                device.expanded = false;
            }
            devices.set(i, device);
        }
    }
    /**
     * Replaces the list reference; when the list is non-empty, onResume shows it without asking
     * the presenter for history.
     */
    public void setDevices(List<BtDeviceInfo> devices) {
        this.devices = devices;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The current speaker, passed as the first argument to every presenter call.
        deviceModel = WAApplication.instance.currentDevice;
        // The presenter reports back through this fragment's BtTransmitterListener methods.
        presenter = new BtDevicePresenterImpl(this);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Builds the view once and reuses it on later calls, so listeners and the list footer are
        // not added twice.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_bt_devices_info, null);
            initPageViews();
            bindPageListeners();
            finishPageSetup();
        }
        return rootView;
    }

    @Override
    public void initPageViews() {

        backButton = (Button) rootView.findViewById(R.id.vback);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        deviceListView = (ListView) rootView.findViewById(R.id.vlist);
        bluetoothDevicesView = (TextView) rootView.findViewById(R.id.tv_1);
        promptView = (TextView) rootView.findViewById(R.id.tv_2);
        pairDeviceView = (TextView) rootView.findViewById(R.id.tv_pair_dev);
        moreButton.setVisibility(View.INVISIBLE);
        initPageView(rootView);
        titleView.setMaxWidth(resources.getDimensionPixelOffset(R.dimen.px260));
        titleView.setTextSize(18);
        titleView.setText(resources.getString(R.string.Bluetooth_Speakers_Setting));
        bluetoothDevicesView.setText(resources.getString(R.string.Bluetooth_Devices));
        promptView.setText(resources.getString(R.string.Select_a_previously_paired_device));
        pairDeviceView.setText("\"" + resources.getString(R.string.Pair_a_New_Device) + "\"");
        // Adds an empty footer to the list; it must come before setAdapter on older Android
        // versions.
        deviceListView.addFooterView(new ViewStub(getActivity()));
        deviceAdapter = new DeviceListAdapter(getActivity().getApplicationContext());
        deviceListView.setAdapter(deviceAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reuses a list that is already filled; otherwise asks the presenter for history, which
        // arrives later through onDataLoaded.
        if (devices != null && devices.size() > 0) {
            deviceAdapter.setDevices(devices);
        } else {
            presenter.getHistory(deviceModel, null);
        }
    }

    @Override
    public void bindPageListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });

        pairDeviceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // open the page for pairing a new device
                AvailableSpeakerFragment childFragment = new AvailableSpeakerFragment();
                WeakReference<Fragment> childFrag = new WeakReference<Fragment>(childFragment);
                // The strong local childFragment keeps get() from returning null here; the page is
                // added into the frmlayout_bt container.
                FragmentUtils.addFragment(getActivity(), R.id.frmlayout_bt, childFrag.get(), false);

                System.gc();
            }
        });

        deviceAdapter.setOnItemActionListener(new DeviceListAdapter.OnItemActionListener() {
            @Override
            public void onItemClick(int position) {
                // Connects only when the row's state is not 1. The state-0 and state-1 branches in
                // the adapter draw 0 as the default look and 1 as the selected look. pendingAction
                // is set either way, so a later refresh still marks the row state 1.
                selectedPosition = position;
                pendingAction = "index item";
                selectedDevice = devices.get(position);
                if (selectedDevice.state != 1) {
                    presenter.connect(deviceModel, selectedDevice);
                }
            }

            @Override
            public void onMoreClick(int position) {
                // Sends what 1 with the position in arg1, so the toggle runs on the handler
                // without touching pendingAction or selectedPosition.
                handler.sendMessage(handler.obtainMessage(1, position, 0));
            }

            @Override
            public void onForgetClick(int position) {
                selectedPosition = position;
                pendingAction = "forget";
                selectedDevice = devices.get(position);
                // The row is only removed locally when the presenter later calls onRefresh.
                presenter.deleteHistory(deviceModel, selectedDevice);
            }

            @Override
            public void onDisconnectClick(int position) {
                selectedPosition = position;
                pendingAction = "Disconnect";
                selectedDevice = devices.get(position);
                presenter.disconnect(deviceModel, selectedDevice);
            }
        });
    }

    @Override
    public void finishPageSetup() {

    }

    @Override
    public void onDataLoaded(Object result) {
        // Anything other than a List is ignored. The cast is unchecked, so every element is
        // assumed to be a BtDeviceInfo.
        if (result == null || !(result instanceof List<?>)) {
            return;
        }
        List<BtDeviceInfo> devs = (List<BtDeviceInfo>) result;
        if (devices == null) {
            devices = new ArrayList<>();
        }
        if (devs != null) {
            // The first load copies every device; later loads merge by address so the existing
            // order is kept.
            if (devices.size() <= 0) {
                devices.addAll(devs);
            } else {
                mergeDevices(devs);
            }
        }
        deviceAdapter.setDevices(devices);
    }

    /**
     * For each incoming device with an address, replaces the first local entry that has the same
     * address, or appends it. Incoming devices without an address are dropped, and local entries
     * missing from the incoming list stay. Example: local [A(x), B(y)] merged with [B'(y), C(z)]
     * gives [A, B', C]. A replaced entry takes all its fields, including expanded, from the
     * incoming object.
     */
    private void mergeDevices(List<BtDeviceInfo> devs) {
        int count = devs.size();
        for (int i = 0; i < count; i++) {
            BtDeviceInfo dev = devs.get(i);
            if (StringUtils.isEmpty(dev.address)) {
                continue;
            }
            boolean contain = false;
            for (int index = 0; index < devices.size(); index++) {
                BtDeviceInfo dev2 = devices.get(index);
                if (StringUtils.isEmpty(dev2.address)) {
                    continue;
                }
                if (dev.address.equals(dev2.address)) {
                    devices.set(index, dev);
                    contain = true;
                    break;
                }
            }
            if (!contain) {
                devices.add(dev);
            }
        }
    }

    @Override
    public void onRefresh() {
        // An empty message has what 0, so the handler applies pendingAction instead of a toggle.
        // It runs on the looper of the thread that created the fragment.
        Message msg = new Message();
        msg.setData(new Bundle());
        handler.sendMessage(msg);
    }

    @Override
    public void onPairing() {
        // Shows the shared progress dialog; onDismissProgress hides it again.
        WAApplication.instance.showProgressDialog(getActivity(), true, resources.getString(R.string.pairing));
    }

    @Override
    public void onConnecting() {
        WAApplication.instance.showProgressDialog(getActivity(), true, resources.getString(R.string.start_bt_connect));
    }

    @Override
    public void onDisconnecting() {
        WAApplication.instance.showProgressDialog(getActivity(), true, resources.getString(R.string.start_bt_disconnect));
    }

    @Override
    public void onDismissProgress() {
        // Passing false with a null message closes whichever progress dialog is showing.
        WAApplication.instance.showProgressDialog(getActivity(), false, null);
    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
    }

    /**
     * Applies the last recorded action once to the local list, or a row toggle carried in the
     * message. pendingAction must equal one of the exact, case-sensitive strings set in the row
     * listeners. Any other value only redraws.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A More tap carries its row in arg1 and is applied directly.
            if (msg.what == 1) {
                toggleExpanded(msg.arg1);
            } else if (pendingAction.equals("More")) {
                toggleExpanded(selectedPosition);
            } else if (pendingAction.equals("forget")) {
                // Removes the row only while the index is still in range; pendingAction is cleared
                // either way.
                if (devices != null && selectedPosition < devices.size()) {
                    devices.remove(selectedPosition);
                }
            } else if (pendingAction.equals("Disconnect")) {
                // Disconnect collapses the row and sets state 0, so the adapter draws the default
                // icon and hides the disconnect action.
                BtDeviceInfo tdevice = devices.get(selectedPosition);
                tdevice.expanded = false;
                tdevice.state = 0;
                devices.set(selectedPosition, tdevice);
            } else if (pendingAction.equals("index item")) {
                // State 1 makes the adapter draw the selected colour and icon.
                BtDeviceInfo tdevice = devices.get(selectedPosition);
                tdevice.state = 1;
                devices.set(selectedPosition, tdevice);
            }
            // A toggle leaves pendingAction in place, so a More tap between a presenter call and
            // its onRefresh does not lose the recorded action.
            if (msg.what != 1) {
                pendingAction = "";
            }
            deviceAdapter.setDevices(devices);
            deviceAdapter.notifyDataSetChanged();
        }
    };
}
