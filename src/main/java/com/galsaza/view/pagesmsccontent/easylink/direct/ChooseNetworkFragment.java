/*
 * Lets the user pick which Wi-Fi network the device being set up should join and enter its
 * password, as one step of the direct link flow hosted by LinkDeviceAddActivity. initViews binds
 * the views and starts scanDevices. The scan first asks the device for the SSID it is on, then for
 * its access-point list; the list is filtered, sorted, shown and preselected through posts to a
 * main-looper handler whose messages 0 and 1 stop the pull-to-refresh spinner and close the
 * scanning dialog. The chosen network is kept in the static LinkDeviceAddActivity.selectedSpeaker,
 * which connectDevice reads before moving to the almost-done step. onNext polls for the device to
 * reappear, and onActivityResult can open the Alexa or Dueros sign-in pages.
 */
package com.galsaza.view.pagesmsccontent.easylink.direct;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.core.AppFlags;
import app.core.ThemeColors;

import com.skin.StringResources;
import com.textutils.TextViewUtils;
import com.galsaza.Creative.R;
import com.galsaza.api.DeviceApi;
import com.galsaza.alexa.AlexaAuth;
import com.galsaza.dueros.DuerosAuth;
import com.galsaza.adapter.WifiNetworkAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.database.PasswordStore;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.DeviceStatus;
import com.galsaza.model.WifiNetwork;
import com.galsaza.model.alexa.AlexaLinkResult;
import com.galsaza.model.alexa.DeviceEntry;
import com.galsaza.model.server.AlexaLoginResult;
import com.galsaza.service.DeviceManager2;
import com.galsaza.utils.ActivityHelper;
import com.galsaza.utils.ByteUtils;
import com.galsaza.utils.NetworkHelper;
import com.galsaza.view.alarm.util.StringUtils;
import com.galsaza.view.dialog.WaitingDialog;
import com.galsaza.view.custom_view.RefreshLayout;
import com.galsaza.view.pagesdevcenter.AliasSettingActivity;
import com.galsaza.view.pagesmsccontent.amazon.AlexaPageParams;
import com.galsaza.view.pagesmsccontent.amazon.AlexaReadyInfoFragment;
import com.galsaza.view.pagesmsccontent.dueros.DuerosReadyInfoFragment;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.setup.LinkStepFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 *
 * Choose Network
 *
 *
 */
public class ChooseNetworkFragment extends LinkStepFragment {
    /**
     * Inflated once and kept, so later onCreateView calls reuse the same tree; every findViewById
     * in this class searches under it.
     */
    private View rootView;
    private Activity activity;
    /**
     * Pull-to-refresh container; its listener in setListeners triggers a rescan without the
     * progress dialog.
     */
    public RefreshLayout refreshLayout;
    private ListView deviceListView;
    private TextView deviceNameText;
    private View dividerView;
    private ToggleButton pwdShowerToggle;
    private TextView cancelText;
    private EditText passwordInput;
    private Button settingPwdButton;

    RelativeLayout rootLayout;

    TextView passwordHint;

    /**
     * Passwords keyed by the decoded SSID: read by restorePassword and written by connectDevice.
     * Created in loadDeviceInfo.
     */
    private PasswordStore passwordStore;
    private NetworkHelper networkHelper;
    /**
     * Passwords keyed by the raw ssid field of WifiNetwork: written by the password button and
     * read by selectCurrentDevice. Created in onCreate.
     */
    private PasswordStore passwordCache;

    private String currentPassword;
    /**
     * SSID the device reports it is connected to, set from the status query; selectCurrentDevice
     * uses it to preselect that row.
     */
    private String currentSsid;

    private WifiNetworkAdapter deviceAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ADJUST_PAN pans the window when the soft keyboard opens, so the focused password field
        // stays on screen.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        passwordCache = new PasswordStore(getActivity());
        // Built up front so the first scanDevices(true), started from initViews, has a dialog to
        // show; scanDevices also rebuilds it if it is null.
        progressDialog = new WaitingDialog(getActivity(), R.style.CustomDialog);
        progressDialog.setMessage(resources.getString(R.string.Scanning), ThemeColors.inactiveGray);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation happens only the first time, but views are re-found, listeners re-set and a
        // new scan started on every call.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_direct_choose_network, null);
        }
        activity = getActivity();
        // Must run before loadDeviceInfo, because applyTheme there colours the views that
        // initViews looks up.
        initViews();

        setListeners();
        loadDeviceInfo();
        bindStepButtons(rootView);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Removes all pending handler work when the fragment resumes, including a 500 ms rescan
        // posted by pull-to-refresh and timeoutRunnable.
        if (handler != null && getActivity() != null) {
            handler.removeCallbacksAndMessages(null);
            handler.removeCallbacks(timeoutRunnable);
        }
    }

    public void initViews() {
        rootLayout = (RelativeLayout) rootView.findViewById(R.id.relayout_bg);
        refreshLayout = (RefreshLayout) rootView.findViewById(R.id.swipe_layout);
        deviceListView = (ListView) rootView.findViewById(R.id.vlist);
        deviceNameText = (TextView) rootView.findViewById(R.id.tv_dev_name);
        dividerView = rootView.findViewById(R.id.vline1);
        titleLabel = (TextView) rootView.findViewById(R.id.tv_label0);
        passwordHint = (TextView) rootView.findViewById(R.id.password_hint);

        // The step's own prev and next buttons are hidden; this page moves on through the password
        // button and the cancel text instead.
        setPrevShown(rootView, false);
        setNextShown(rootView, false);
        setTitleText(rootView, resources.getString(R.string.Choose_your_network).toUpperCase());
        cancelText = (TextView)rootView.findViewById(R.id.cancel_all);
        TextViewUtils.setText(cancelText,resources.getString(R.string.adddevice_Cancel_setup),-1);
        passwordInput = (EditText) rootView.findViewById(R.id.input_password);
        settingPwdButton = (Button) rootView.findViewById(R.id.setting_pwd);
        pwdShowerToggle = (ToggleButton) rootView.findViewById(R.id.pwd_shower);

        if (titleLabel != null) {
            TextViewUtils.setText(titleLabel, String.format(resources.getString(R.string.Choose_the_network_you_want), resources.getString(R.string.title_dev_add)),0);
        }

        // The first scan shows the scanning dialog; later scans from pull-to-refresh do not.
        scanDevices(true);
    }

    public void setListeners() {
        if (refreshLayout != null) {
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // While refreshing is true, scanDevices skips the dialog; message 0 on the
                    // handler sets it back to false.
                    refreshing = true;
                    // The rescan runs half a second later on the main looper, with no dialog since
                    // the refresh spinner is already visible.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scanDevices(false);
                        }
                    }, 500);
                }
            });
        }
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the adapter's own list, which is the filtered and sorted
                // array set in showDeviceList, so the selection matches the row the user tapped.
                LinkDeviceAddActivity.selectedSpeaker = ((WifiNetworkAdapter) deviceListView.getAdapter()).getList().get(position);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        restorePassword();
                    }
                });
            }
        });

        if (cancelText != null) {
            cancelText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goBackOrSearch();
                }
            });
        }

        if (settingPwdButton != null) {
            settingPwdButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Does nothing until a network has been chosen, either by a tap or by the
                    // preselection in selectCurrentDevice.
                    if (LinkDeviceAddActivity.selectedSpeaker != null) {
                        Editable editable = passwordInput.getText();
                        String password = "";
                        if (editable != null) {
                            password = editable.toString();
                        }
                        if (LinkDeviceAddActivity.selectedSpeaker != null) {
                            // Stores the typed text under the raw ssid before connectDevice checks
                            // its length, so even a rejected short password is kept here.
                            passwordCache.savePassword(LinkDeviceAddActivity.selectedSpeaker.ssid, password);
                        }
                        connectDevice(LinkDeviceAddActivity.selectedSpeaker, activity);
                    }
                }
            });
        }

        if (pwdShowerToggle != null) {
            pwdShowerToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Changing visibility closes the keyboard first; focus is then put back on the
                    // field.
                    hideKeyboard();

                    if (isChecked) {
                        // The visible-password variation shows the characters; the else branch
                        // uses the masking password variation. Both keep the text class.
                        passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    } else {
                        passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    }

                    passwordInput.requestFocus();
                    // Puts the caret after the last character so typing continues at the end once
                    // the input type has changed.
                    passwordInput.setSelection(passwordInput.getText().toString().length());
                }
            });
        }
    }

    /**
     * Fills the password field for selectedSpeaker, which must be non-null with a non-null
     * encryption. Only an encryption of exactly "NONE" counts as open and clears the field.
     * Otherwise the decoded SSID is looked up in passwordStore and a missing entry becomes an
     * empty field. The entry that showDeviceList adds for the current network has encryption "",
     * so it is treated as secured here.
     */
    private void restorePassword() {
        WifiNetwork selectdNet = LinkDeviceAddActivity.selectedSpeaker;

        boolean passwordNeeded = (selectdNet.encryption.equals("NONE") ? false : true);
        if (passwordNeeded) {
            String ssid = ByteUtils.decode(selectdNet.ssid);
            String password = passwordStore.getPassword(ssid);
            if (password == null) {
                password = "";
            }
            TextViewUtils.setText(passwordInput, password, 0);
        } else {
            TextViewUtils.setText(passwordInput, "", 0);
        }
    }

    /**
     * Shows the device name, keeps the device in currentDevice, applies theme colours and creates
     * passwordStore and networkHelper. It reads WAApplication.instance.currentDevice, so it
     * reflects whatever device is current at view creation.
     */
    public void loadDeviceInfo() {
        DeviceInfo device = WAApplication.instance.currentDevice;

        if (device != null) {
            if (deviceNameText != null) {
                TextViewUtils.setText(deviceNameText, device.name,0);
            }
        }

        // AliasCheckTimer matches SSIDs against this copy while it replaces the global current
        // device, so the match target does not change during polling.
        currentDevice = device;
        applyTheme();

        passwordStore = new PasswordStore(getActivity());
        networkHelper = new NetworkHelper(getActivity());
        ActivityHelper.attach(getActivity());
    }

    /**
     * Only rootView is checked; every view coloured below is assumed to have been found by
     * initViews.
     */
    public void applyTheme() {
        if (rootView != null) {
            titleLabel.setTextColor(ThemeColors.grayText);
            dividerView.setBackgroundColor(ThemeColors.grayText);

            passwordHint.setTextColor(ThemeColors.headerText);

            passwordInput.setTextColor(ThemeColors.headerText);

            cancelText.setTextColor(ThemeColors.accentPrimary);

            settingPwdButton.setTextColor(ThemeColors.selectedText);
            // The button background is wrapped and given a tint list built from accentHighlight
            // and accentMuted, then set on the password button.
            Drawable drawable = StringResources.wrap(WAApplication.instance.getResources().getDrawable(R.drawable.btn_background));
            android.support.v4.graphics.drawable.DrawableCompat.setTintList(drawable, StringResources.createTintList(ThemeColors.accentHighlight, ThemeColors.accentMuted));
            settingPwdButton.setBackground(drawable);

            setBottomBackground(rootView, new ColorDrawable(ThemeColors.darkSurface));
            setTitleColor(rootView, ThemeColors.surfaceText);
        }
    }

    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) (getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE));
        boolean isOpen = imm.isActive();
        if (isOpen & imm != null) {
            imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Set to the current device's uuid each time connectDevice runs.
     */
    String currentKey = "";
    DeviceInfo currentDevice = null;

    /**
     * Moves to the almost-done step once the network's password is acceptable. Open networks
     * (encryption "NONE") go straight on with only ssidName set to the device's name; secured ones
     * take the typed text. WAApplication.instance.currentDevice must be non-null here.
     */
    private void connectDevice(WifiNetwork device, Activity ctx) {
        WifiNetwork selectdNet = device;
        boolean passwordNeeded = (selectdNet.encryption.equals("NONE") ? false
                : true);

        currentKey = WAApplication.instance.currentDevice.uuid;

        if (passwordNeeded) {
            String ssid = ByteUtils.decode(selectdNet.ssid);
            String lastPassword = passwordStore.getPassword(ssid);
            if (lastPassword == null) {
            }
            Editable editable = passwordInput.getText();
            if (editable != null) {
                currentPassword = editable.toString();

                // The test comes down to at least five characters: "abcd" gives the error message,
                // while "abcde" is saved and the flow advances.
                if (currentPassword != null && currentPassword.length() > 0 && currentPassword.length() >= 5) {
                    // Saved under the decoded SSID, the key restorePassword reads next time this
                    // network is chosen.
                    passwordStore.savePassword(ssid, currentPassword);
                    ((LinkDeviceAddActivity) getActivity()).ssidName = WAApplication.instance.currentDevice.name;

                    ((LinkDeviceAddActivity) getActivity()).passwordText = currentPassword;
                    ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.LinkStep.LINK_DIRECT_ALMOST_DONE);
                } else {
                    // The user stays on this step and can correct the password.
                    WAApplication.instance.showMessage(ctx, true, getString(R.string.ap_pwd_error));
                }
            }
        } else {
            ((LinkDeviceAddActivity) getActivity()).ssidName = WAApplication.instance.currentDevice.name;

            ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.LinkStep.LINK_DIRECT_ALMOST_DONE);
        }
    }

    /**
     * Bound to the main looper, so callbacks arriving on other threads reach the views through it.
     * Message 0 ends a pull-to-refresh and message 1 closes the scanning dialog; other codes are
     * ignored.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 0:
                    refreshing = false;
                    if (refreshLayout != null) {
                        refreshLayout.setRefreshing(false);
                    }
                    break;

                case 1:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    break;
            }
        }

    };

    /**
     * A java.util.Timer whose single task runs on the timer's own background thread and looks for
     * the device in DeviceManager2 after it has been sent to the network.
     */
    private final class AliasCheckTimer extends Timer {

        /**
         * Tick number at which polling gives up; the constructor sets it.
         */
        private int maxCount = 5;

        /**
         * Increased before each comparison, so the first tick sees 1.
         */
        AtomicInteger attemptCounter = new AtomicInteger(0);

        /**
         * Stored by setAutoFinish; the shown task does not read it.
         */
        private boolean autoFinish = false;

        public AliasCheckTimer(int count) {
            super();

            maxCount = count;
        }

        public void setAutoFinish(boolean flag) {
            autoFinish = flag;
        }

        /**
         * Runs at once and then every 3000 ms. With maxCount 5, ticks at 0, 3, 6 and 9 s search
         * (counter 1 to 4), and the tick at 12 s (counter 5) reports failure.
         */
        public void start() {
            scheduleAtFixedRate(new TimerTask() {

                @Override
                public void run() {
                    if (attemptCounter.addAndGet(1) < maxCount) {
                        String s = WAApplication.instance.getString(R.string.ezlink_config_check_alias);
                        WAApplication.instance.showProgressDialog(getActivity(), true, s);

                        DeviceInfo d = WAApplication.instance.currentDevice;
                        boolean isFound = false;
                        for (DeviceInfo d2 : DeviceManager2.getInstance().getDevices()) {
                            // SSIDs are compared after WAApplication.normalize on both sides; the
                            // first match becomes the global current device.
                            if (d2 != null && WAApplication.normalize(d2.ssid).equals(WAApplication.normalize(currentDevice.ssid))) {
                                WAApplication.instance.currentDevice = d2;
                                isFound = true;
                                break;
                            }
                        }

                        if (isFound) {
                            // Cancelling the timer stops later ticks, so finish runs once.
                            AliasCheckTimer.this.cancel();
                            WAApplication.instance.showProgressDialog(getActivity(), false, null);
                            d = WAApplication.instance.currentDevice;
                            // A device whose name is blank or still equals its SSID is sent to
                            // AliasSettingActivity to be named before this activity closes.
                            if (d != null && (d.ssid.equals(d.name) || d.name.trim().length() == 0)) {
                                startActivity(new Intent(getActivity(), AliasSettingActivity.class));
                                getActivity().finish();
                                return;
                            }
                            getActivity().finish();
                        }
                    } else {
                        // All attempts used without a match: the progress dialog is closed and the
                        // rollback-failure message is shown.
                        AliasCheckTimer.this.cancel();
                        WAApplication.instance.showProgressDialog(getActivity(), false, null);
                        String s = WAApplication.instance.getString(R.string.ezlink_config_wifi_rollback_failure);
                        WAApplication.instance.showMessage(getActivity(), true, s);
                    }
                }

            }, 0, 3000);
        }

    }

    /**
     * Asks the current device for its status, then for its access-point list, and hands a
     * non-empty result to showDeviceList. Every ending sends messages 0 and 1, or leaves it to
     * showDeviceList to send them.
     */
    private void scanDevices(boolean needProgress) {
        // The dialog appears only for a scan that asks for it and is not a pull-to-refresh.
        if (!refreshing) {
            if (needProgress) {
                if (progressDialog == null) {
                    progressDialog = new WaitingDialog(getActivity(), R.style.CustomDialog);
                    progressDialog.setMessage(resources.getString(R.string.Scanning), ThemeColors.inactiveGray);
                }
                progressDialog.show();
            }
        }

        // With no current device there is nothing to query, so only the dialog is closed.
        if (WAApplication.instance.currentDevice == null) {
            handler.sendEmptyMessage(1);
            return;
        }
        DeviceApi.queryStatus(WAApplication.instance.currentDevice, new DeviceApi.StatusCallback() {
            @Override
            public void onSuccess(String json, final DeviceStatus deviceStatus) {
                // The decoded SSID is captured once and shared by currentSsid and showDeviceList.
                final String ssid = ByteUtils.decode(deviceStatus.wifiSsid);
                currentSsid = ssid;

                DeviceApi.getApList(WAApplication.instance.currentDevice, new DeviceApi.ApListCallback() {
                    @Override
                    public void onSuccess(String json, final List<WifiNetwork> deviceList) {
                        // Results are dropped if the fragment is no longer attached to an
                        // activity.
                        if (handler != null && getActivity() != null) {
                            // A null or empty list ends the spinner and dialog and leaves the list
                            // shown as it was.
                            if (deviceList != null && deviceList.size() > 0) {
                                showDeviceList(ssid, deviceList);
                            } else {
                                handler.sendEmptyMessage(0);
                                handler.sendEmptyMessage(1);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        if (handler != null || getActivity() != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // On failure the network list area is hidden; showDeviceList
                                    // makes it visible again on the next success.
                                    rootLayout.setVisibility(View.GONE);
                                    handler.sendEmptyMessage(0);
                                    handler.sendEmptyMessage(1);
                                }
                            });
                        }
                    }
                });
            }

            @Override
            public void onFailure(Throwable error) {
                if (handler != null || getActivity() != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            handler.sendEmptyMessage(0);
                            handler.sendEmptyMessage(1);
                            rootLayout.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });
    }

    /**
     * Taken from the application rather than the fragment, so it is available as soon as the
     * fragment is constructed.
     */
    Resources resources = WAApplication.instance.getResources();

    private boolean refreshing = false;

    /**
     * Runs on the main looper: it builds the adapter from the scan, makes sure the network the
     * device is on is listed, drops filtered entries, sorts by signal and preselects the current
     * network.
     */
    private void showDeviceList(final String ssid, final List<WifiNetwork> deviceList) {
        // Sent before the post so the refresh spinner stops as soon as results arrive.
        handler.sendEmptyMessage(0);

        handler.post(new Runnable() {
            @Override
            public void run() {
                rootLayout.setVisibility(View.VISIBLE);
                setTitleText(rootView, resources.getString(R.string.newui170516_network_txt01).toUpperCase());

                // initialize device list
                deviceAdapter = new WifiNetworkAdapter(getActivity());

                boolean isCurrentIncluded = false;
                // The scanned SSIDs are decoded before being compared with the decoded current
                // SSID.
                for (int i = 0; i < deviceList.size(); i++) {
                    String scannedSsid = ByteUtils.decode(deviceList.get(i).ssid);
                    if (ssid.equals(scannedSsid)) {
                        isCurrentIncluded = true;
                        break;
                    }
                }

                // Add the currently connected network if the scan did not return it
                if (!isCurrentIncluded) {
                    // An empty current SSID adds nothing. The added entry has rssi 100, so it
                    // sorts ahead of any scanned entry with a lower rssi.
                    if (ssid != null && ssid.length() > 0) {
                        WifiNetwork device = new WifiNetwork();
                        device.ssid = ssid;
                        device.bssid = "00:00:00:00:00:01";
                        device.rssi = 100;
                        device.channel = 1;
                        device.auth = "OPEN";
                        device.encryption = "";
                        deviceList.add(0, device);
                    }
                }

                // Drop networks with an empty BSSID or one of these BSSID prefixes
                List<WifiNetwork> filteredList = new ArrayList<WifiNetwork>();
                for (int i = 0; i < deviceList.size(); i++) {
                    WifiNetwork device = deviceList.get(i);
                    String s = ByteUtils.decode(deviceList.get(i).ssid);
                    String mac = deviceList.get(i).bssid;
                    // Both the padded and unpadded forms of each prefix are listed, so an entry is
                    // dropped whichever way its first octet is written. The added current-network
                    // entry passes this filter.
                    if (!StringUtils.isEmpty(mac) && !mac.startsWith("00:22:6c")
                            && !mac.startsWith("00:25:92")
                            && !mac.startsWith("0:22:6c")
                            && !mac.startsWith("0:25:92")) {
                        filteredList.add(device);
                    }
                }
                // Copied to an array so the sort can swap entries in place.
                WifiNetwork[] tmpList = filteredList.toArray(new WifiNetwork[0]);
                WifiNetwork dout;
                // Strongest signal first
                for (int i = 0; i < tmpList.length; i++) {
                    for (int j = i; j <= tmpList.length - 1; j++) {
                        if (tmpList[i].rssi < tmpList[j].rssi) {
                            dout = tmpList[i];
                            tmpList[i] = tmpList[j];
                            tmpList[j] = dout;
                        } else if (tmpList[i].rssi == tmpList[j].rssi) {
                            if (tmpList[i].ssid.compareTo(tmpList[j].ssid) < 0) {
                                dout = tmpList[j];
                                tmpList[j] = tmpList[i];
                                tmpList[i] = dout;
                            }
                        }
                    }
                }

                // Arrays.asList gives a fixed-size list backed by the sorted array.
                deviceAdapter.setList(Arrays.asList(tmpList));
                deviceAdapter.setCurrentSsid(ssid);

                ((Activity) deviceListView.getContext())
                        .runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // selectCurrentDevice reads its list back from the adapter, so the
                                // adapter has to be set first.
                                deviceListView.setAdapter(deviceAdapter);
                                selectCurrentDevice();
                            }
                        });

                // Closes the scanning dialog once the list has been built.
                handler.sendEmptyMessage(1);
            }
        });
    }

    /**
     * Marks the row whose normalized SSID equals the device's current SSID and loads its cached
     * password. The loop does not stop at a match, so with duplicates the last one wins. When
     * currentSsid is null, selectedSpeaker is cleared, but only if the list has at least one
     * entry.
     */
    private void selectCurrentDevice() {
        List<WifiNetwork> list = ((WifiNetworkAdapter) deviceListView
                .getAdapter()).getList();

        for (WifiNetwork device : list) {
            String net = ByteUtils.decode(device.ssid);
            if (currentSsid != null) {

                String deviceid = WAApplication.normalize(
                        ByteUtils.decode(currentSsid));
                if (deviceid.equals(WAApplication.normalize(net))) {
                    LinkDeviceAddActivity.selectedSpeaker = device;
                    int position = list.indexOf(device);
                    // The top offset of the first visible child is kept, so the list jumps to the
                    // checked row without shifting the pixel position of the first row.
                    View v = deviceListView.getChildAt(0);
                    int top = (v == null) ? 0 : v.getTop();
                    deviceListView.setItemChecked(position, true);
                    deviceListView.setSelectionFromTop(position, top);

                    if(LinkDeviceAddActivity.selectedSpeaker != null) {
                        // Looks up the raw ssid, the same key the password button writes to
                        // passwordCache.
                        String password = passwordCache.getPassword(LinkDeviceAddActivity.selectedSpeaker.ssid);
                        if(password != null && passwordInput != null) {
                            TextViewUtils.setText(passwordInput, password, 0);
                        }
                    }
                }
            } else {
                LinkDeviceAddActivity.selectedSpeaker = null;
            }
        }
    }

    /**
     * Back goes to the device selection step.
     */
    @Override
    public void onPrev() {
        super.onPrev();

        ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.LinkStep.LINK_DIRECT_SELECT_DEVICE);
    }

    @Override
    public void onNext() {
        super.onNext();

        // With a count of 5, the device gets four lookups over about 9 seconds before failure is
        // reported.
        AliasCheckTimer t = new AliasCheckTimer(5);
        t.setAutoFinish(true);
        t.start();
    }

    /**
     * Scanning dialog shown by scanDevices and closed through handler message 1.
     */
    WaitingDialog progressDialog = null;

    private AnimationDrawable loadingAnimation = null;

    private TextView titleLabel = null;

    /**
     * Shows a wait dialog and asks DuerosAuth for the device's sign-in status, then opens
     * DuerosReadyInfoFragment marked signed in or not. Failures close the dialog and show a
     * load-failed message.
     */
    private void linkAlexaDirect(final DeviceInfo dev) {
        String s = getResources().getString(R.string.pleasewait);
        WAApplication.instance.showProgressDialog(getActivity(), true, s);

        if (handler != null) {
            // Closes the wait dialog after 20 seconds whatever happens; it is not removed when a
            // result arrives first.
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    WAApplication.instance.showProgressDialog(getActivity(), false, null);
                }
            }, 20000);
            DuerosAuth.getUserInfo(dev, "ALEXA", new DuerosAuth.DuerosUserInfoCallback() {
                @Override
                public void onSuccess(final AlexaLinkResult result) {
                    WAApplication.instance.showProgressDialog(getActivity(), false, null);

                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                DuerosReadyInfoFragment page = new DuerosReadyInfoFragment();
                                DeviceEntry loginInfo = new DeviceEntry(1);
                                loginInfo.device = dev;
                                // The container id vlink_add_frame is passed in the state field of
                                // the login entry.
                                loginInfo.state = R.id.vlink_add_frame;
                                page.setLoginInfo(loginInfo);
                                boolean isLogin = false;
                                // Only a status of exactly "login" counts as signed in; "not
                                // login" and any other value give false.
                                if (result.status.equals("login")) {
                                    isLogin = true;
                                } else if (result.status.equals("not login")) {
                                    isLogin = false;
                                } else {
                                    isLogin = false;
                                }
                                page.setLoggedIn(isLogin);

                                // Nothing is shown if the fragment has been detached by the time
                                // the post runs.
                                if (page != null && getActivity() != null) {
                                    ((LinkDeviceAddActivity) getActivity()).showFragment(page, false);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onError(int errorId, Exception e) {
                    WAApplication.instance.showProgressDialog(getActivity(), false, null);
                    String s = getString(R.string.ihr_load_failed);
                    WAApplication.instance.showMessage(getActivity(), true, s);
                }
            });
        }
    }

    /**
     * Asks AlexaAuth whether the device is signed in and opens the Amazon page to match. A status
     * other than "login" or "not login" opens nothing.
     */
    private void checkAlexaLogin(final DeviceInfo device) {
        AlexaAuth.getUserInfo(device, "ALEXA", new AlexaAuth.AlexaUserInfoCallback() {
            @Override
            public void onSuccess(final AlexaLoginResult result) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (result.status.equals("login")) {
                                openAmazonPage(device, true);
                            } else if (result.status.equals("not login")) {
                                openAmazonPage(device, false);
                            }
                        }
                    });
                }
            }

            // A failed check still opens the Amazon page as not signed in, then shows the
            // load-failed message.
            @Override
            public void onError(int errorId, Exception e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Check Login Failed, force go Amazon config
                        openAmazonPage(device, false);
                        String s = getString(R.string.ihr_load_failed);
                        WAApplication.instance.showMessage(getActivity(), true, s);
                    }
                });
            }
        });
    }

    /**
     * Builds AlexaReadyInfoFragment with easy-link mode on and the vlink_add_frame container id as
     * status, and shows it through the host activity.
     */
    private void openAmazonPage(final DeviceInfo device, boolean login) {
        AlexaReadyInfoFragment page = new AlexaReadyInfoFragment();

        AlexaPageParams params = new AlexaPageParams();
        params.device = device;
        params.status = R.id.vlink_add_frame;

        page.setDeviceInfo(params);
        page.setLoggedIn(login);
        page.setEasyLinkMode(true);

        ((LinkDeviceAddActivity) getActivity()).showFragment(page, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request 1 returning result 2 continues to an assistant page; any other pair,
        // including a cancelled request 1, closes the whole activity.
        if (requestCode == 1 && resultCode == 2) {
            DeviceInfo device = ((LinkDeviceAddActivity) getActivity()).getDevice();

            if (device != null) {
                // AppFlags.directAlexaLink picks the Dueros-based path; otherwise the result must
                // carry the "Alexa" extra before the Alexa sign-in check runs.
                if (AppFlags.directAlexaLink) {
                    linkAlexaDirect(device);
                } else {
                    if (data.hasExtra("Alexa")) {
                        checkAlexaLogin(device);
                    }
                }
            }
        } else {
            getActivity().finish();
        }
    }

    /**
     * Closes the global progress dialog when run; onResume removes it from the handler.
     */
    Runnable timeoutRunnable = new Runnable() {

        @Override
        public void run() {
            WAApplication.instance.showProgressDialog(getActivity(), false, null);
        }
    };

}
