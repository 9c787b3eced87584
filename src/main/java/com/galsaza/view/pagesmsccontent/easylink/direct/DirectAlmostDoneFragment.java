/*
 * Drives the final step of the direct link flow. The device is told to join the chosen router,
 * then the phone is moved onto that router to wait for the device to appear. Binding the views
 * starts the spinner and the device request at once. A successful request waits 3 s and starts a
 * WifiSwitch. If the device comes online, the success step follows after 1 s; on a timeout, the
 * phone waits 10 s and reconnects to the device itself, and every outcome then shows the failure
 * step. All delayed work goes through a main-looper handler that cancel and onDestroy clear.
 */
package com.galsaza.view.pagesmsccontent.easylink.direct;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.skin.StringResources;
import com.textutils.TextViewUtils;
import com.views.view.CircleImageView;
import com.galsaza.Creative.R;
import com.galsaza.api.DeviceWifiCommands;
import com.galsaza.app.WAApplication;
import com.galsaza.database.PasswordStore;
import com.galsaza.http.StringResponseHandler;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.WifiNetwork;
import com.galsaza.utils.ByteUtils;
import com.galsaza.utils.NetworkHelper;
import com.galsaza.utils.WifiSwitch;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.setup.LinkStepFragment;

import java.util.Timer;

import app.core.ThemeColors;

/**
 * Almost done page of the direct link flow
 */
public class DirectAlmostDoneFragment extends LinkStepFragment {
    /**
     * 资源
     */
    Resources resources = WAApplication.instance.getResources();

    /**
     * 子View
     */
    RelativeLayout hintLayout;
    ImageView iconView;
    TextView label0View, label1View;
    TextView cancelView;
    CircleImageView loadingView;
    private TextView connectTipView;
    /**
     * 主View
     */
    private View rootView = null;
    private Timer timer;

    private PasswordStore passwordStore;
    private Activity activity;
    private NetworkHelper networkHelper;

    /**
     * Handler
     */
    Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

        }

    };

    Runnable idleRunnable = new Runnable() {
        @Override
        public void run() {
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both helpers are created in onCreate, before any view exists, so connectSelf can rely on
        // networkHelper.
        networkHelper = new NetworkHelper(getActivity());

        passwordStore = new PasswordStore(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            // The view is inflated only once, but bindViews runs on every onCreateView, so a
            // recreated view starts the animation and connectAp again.
            rootView = inflater.inflate(R.layout.frag_direct_almost_done, null);
        }
        // Kept so the response callbacks can call runOnUiThread through this stored reference.
        activity = getActivity();
        bindViews();
        setListeners();
        initData();
        return rootView;
    }

    public void bindViews() {

        hintLayout = (RelativeLayout) rootView.findViewById(R.id.vrelayout_hint);
        iconView = (ImageView) rootView.findViewById(R.id.iv_icon);
        label0View = (TextView) rootView.findViewById(R.id.tv_label0);
        label1View = (TextView) rootView.findViewById(R.id.tv_label1);
        connectTipView = (TextView) rootView.findViewById(R.id.connect_tip);
        cancelView = (TextView) rootView.findViewById(R.id.tv_cancel);
        loadingView = (CircleImageView) rootView.findViewById(R.id.anim_load);
        // Next and previous are hidden; cancel is the only way to leave this step.
        setNextShown(rootView, false);
        setPrevShown(rootView, false);


        // 设置页头标题
        setTitleText(rootView, resources.getString(R.string.Almost_done).toUpperCase());


        startLoadingAnimation();
    }

    public void setListeners() {

        cancelView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel stops every pending delayed step (3 s, 1 s or 10 s) so none fires after
                // leaving, removes the Wi-Fi config, and returns to device selection.
                if (timer != null) {
                    timer.cancel();
                }
                handler.removeCallbacksAndMessages(null);
                deleteWifiConfig();
                if (getActivity() != null) {
                    ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.LinkStep.LINK_DIRECT_SELECT_DEVICE);
                }
            }
        });
    }

    public void initData() {
        applyTheme();
        TextViewUtils.setText(label0View, resources.getString(R.string.Keep_your_router_phone_and_device), 0);
        TextViewUtils.setText(connectTipView, resources.getString(R.string.Connecting), 0);
        TextViewUtils.setText(label1View, resources.getString(R.string.We_are_finishing_your_device), 0);
    }

    private void applyTheme() {

        if (label0View != null) {
            label0View.setTextColor(ThemeColors.grayText);
        }
        if (connectTipView != null) {
            connectTipView.setTextColor(ThemeColors.headerText);
        }
        if (label1View != null) {
            label1View.setTextColor(ThemeColors.grayText);
        }
        if (cancelView != null) {
            cancelView.setTextColor(ThemeColors.selectedText);
            Drawable drawable = StringResources.wrap(WAApplication.instance.getResources().getDrawable(R.drawable.btn_background));
            if (drawable != null) {
                android.support.v4.graphics.drawable.DrawableCompat.setTintList(drawable, StringResources.createColorStateList(ThemeColors.accentHighlight, ThemeColors.accentMuted));
                cancelView.setBackground(drawable);
            }
        }
        // The bottom bar and title colours are applied on the root view after the individual
        // views.
        setBottomBackground(rootView, new ColorDrawable(ThemeColors.darkSurface));
        setTitleColor(rootView, ThemeColors.surfaceText);
    }

    @Override
    public void onResume() {
        super.onResume();
        handler.removeCallbacks(idleRunnable);
    }

    private void startLoadingAnimation() {
        loadingView.setBorderColor(ThemeColors.accentPrimary);
        // The spinner has no border and turns 10 per step in the forward direction.
        loadingView.setBorderWidth(0);
        loadingView.setStepAngle(10);
        loadingView.setRoatateReversal(false);
        loadingView.roatateStart();

        // The host must be a LinkDeviceAddActivity: the network comes from its static
        // selectedSpeaker, and the password from its passwordText.
        connectAp(LinkDeviceAddActivity.selectedSpeaker, ((LinkDeviceAddActivity) getActivity()).passwordText);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
        }
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Connect to AP
     *
     * @param item     Access point
     * @param password Router Password
     */
    private void connectAp(WifiNetwork item, String password) {
        // Requires WAApplication.instance.currentDevice to be non-null; the command is sent to
        // that device's ip.
        Log.i("DIRECT_LINK", " FragDirectAlmostDone  connectAp--- deviceName " + WAApplication.instance.currentDevice.name + ", apitemSSID = " + item.ssid);

        String pwd = password;

        DeviceWifiCommands.connectAp(WAApplication.instance.currentDevice.ip, item, pwd, new StringResponseHandler() {
            @Override
            public void handleFailure(Throwable error) {

                Log.i("DIRECT_LINK", " FragDirectAlmostDone  ApcliConfigAction.connectAp onFailure");
                // The failure is moved to the UI thread, and isAlexaFlow is cleared before the
                // null check, so the flag resets even when the fragment is already detached.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LinkDeviceAddActivity.isAlexaFlow = false;
                        if (getActivity() == null) {
                            return;
                        }
                        ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.LinkStep.LINK_DIRECT_CONNECT_FAILED);
                    }
                });
            }

            @Override
            public void handleSuccessText(String result) {
                Log.i("DIRECT_LINK", " FragDirectAlmostDone  ApcliConfigAction.connectAp onSuccess");
                // Waits 3000 ms after the device accepts the command before switching the phone.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The device's uuid is passed as the first argument (named phoneBssid) and
                        // the password as the third (named linkName).
                        phoneConnectRouter(WAApplication.instance.currentDevice.uuid, item, pwd);
                    }
                }, 3000);
            }
        });
    }

    /**
     * Switches the phone to the router and waits for the device to come online
     */
    private void phoneConnectRouter(String phoneBssid, WifiNetwork item, final String linkName) {

        // The SSID is decoded here before it is logged and handed to WifiSwitch.
        String temp = ByteUtils.decode(item.ssid);
        Log.i("DIRECT_LINK", " FragDirectAlmostDone  phoneConnectRouter--- apitemSSID = " + temp);

        WifiSwitch.WifiSwitchCallback callback = new WifiSwitch.WifiSwitchCallback() {
            @Override
            public void onDeviceOnline(final DeviceInfo deviceInfo) {
                // One second after the device shows up, and only while hosted by
                // LinkDeviceAddActivity, the password is recorded as the link name, the device is
                // stored, isAlexaFlow is set, and the success step is shown.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.i("DIRECT_LINK", " FragDirectAlmostDone  phoneConnectRouter--- onSuccess device = " + deviceInfo.ssid);
                        if (getActivity() != null) {
                            if (getActivity() instanceof LinkDeviceAddActivity) {
                                ((LinkDeviceAddActivity) getActivity()).setLinkName(linkName);
                                ((LinkDeviceAddActivity) getActivity()).setDevice(deviceInfo);

                                LinkDeviceAddActivity.isAlexaFlow = true;
                                ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.LinkStep.LINK_DIRECT_CONNECT_SUCCESS);
                                handler.removeCallbacks(this);
                            }
                        }
                    }
                }, 1000);
            }

            @Override
            public void onTimeout() {
                Log.i("DIRECT_LINK", " FragDirectAlmostDone  phoneConnectRouter--- onFailed");
                // After a timeout, the phone waits 10000 ms before falling back to the device's
                // own network.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.i("DIRECT_LINK", " FragDirectAlmostDone  phoneConnectRouter--- onFailed connectSelf");
                        connectSelf();
                    }
                }, 10000);
            }
        };
        // WifiSwitch gets the application context, so it does not hold this activity.
        WifiSwitch wifiSwitch = new WifiSwitch(WAApplication.instance, phoneBssid, temp, linkName, callback);
        wifiSwitch.start();
    }

    private void connectSelf() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null || !isAdded()) {
                    DeviceInfo selectDevice = WAApplication.instance.currentDevice;
                    String msg = WAApplication.instance.getString(R.string.wifi_switch_to_start) + "\n"
                            + selectDevice.name + ", " + WAApplication.instance.getString(R.string.wifi_switch_to_end);
                    // The phone rejoins the device's network, and the result arrives in
                    // connectCallback.
                    networkHelper.setConnectEnabled(false);
                    networkHelper.setCallback(connectCallback);
                    networkHelper.connect(selectDevice);

                    // Clears every pending runnable, so no earlier delayed step can fire once the
                    // fallback has started.
                    handler.removeCallbacksAndMessages(null);
                    handler.removeCallbacks(idleRunnable);
                }
            }
        });
    }

    /**
     * All three outcomes clear isAlexaFlow and lead to the failure step: the fallback only
     * restores the phone's link to the device and never completes setup.
     */
    private NetworkHelper.NetworkCallback connectCallback = new NetworkHelper.NetworkCallback() {
        @Override
        public void onFailed(DeviceInfo device) {
            LinkDeviceAddActivity.isAlexaFlow = false;
            if (getActivity() != null) {
                ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.LinkStep.LINK_DIRECT_CONNECT_FAILED);
            }
        }

        @Override
        public void onConnected(DeviceInfo device) {
            // Even a successful reconnect shows the failure page, and only while the fragment is
            // still attached.
            if (getActivity() != null) {
                Log.i("DIRECT_LINK", " FragDirectAlmostDone  connectSelfHandler  connected: " + device.ssid);
                LinkDeviceAddActivity.isAlexaFlow = false;
                ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.LinkStep.LINK_DIRECT_CONNECT_FAILED);
            }
        }

        @Override
        public void onRejected(DeviceInfo device) {
            Log.i("DIRECT_LINK", " FragDirectAlmostDone  connectSelfHandler  connectRejected");
            LinkDeviceAddActivity.isAlexaFlow = false;
            if (getActivity() != null) {
                ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.LinkStep.LINK_DIRECT_CONNECT_FAILED);
            }
        }
    };
}
