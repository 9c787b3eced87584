/*
 * Guides the user to join the speaker's own hotspot in the system Wi-Fi settings, then waits for
 * that speaker to appear on the network. On each onResume with Wi-Fi connected, it records the
 * joined SSID as the target link name and the gateway as the device IP. It then starts a
 * ConnectPollThread that scans the device list for a speaker with a matching normalized SSID. A
 * match becomes the current device and moves the flow to the network-setup step, and after about
 * 30 s the poll gives up with an offline toast. onPause and each new onResume stop the running
 * poll through its volatile flag.
 */
package com.galsaza.view.pagesmsccontent.easylink.wifisetup;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.core.AppConfig;
import app.core.ThemeColors;
import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfo;
import com.galsaza.service.DeviceManager2;
import com.galsaza.utils.AppPathUtils;
import com.galsaza.utils.DebugLog;
import com.galsaza.utils.WifiUtils;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.setup.LinkStepFragment;

public class LinkWifiSettingFragment extends LinkStepFragment {
    private TextView cancelText;
    private View rootView = null;
    private Button wifiSettingButton = null;
    private RelativeLayout contentLayout;

    private ImageView statusImage;
    private TextView text1;
    private TextView text2;
    private TextView text3;
    private View selectLayout;

    private View gpsLayout;
    private Button gpsButton = null;
    private TextView gpsHintText = null;
    private ConnectPollThread pollThread = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_link_dev_wifi_setting_new_creative, null);
        }
        initViews();
        bindListeners();
        setupContent();
        bindStepButtons(rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // On Wi-Fi, a new DeviceInfo replaces the current device. The joined network's gateway
        // becomes its IP, and the normalized SSID becomes its ssid and name as well as the flow's
        // link name and description.
        if (WifiUtils.isWifiConnected()) {
            WAApplication.instance.currentDevice = new DeviceInfo();
            String rand = AppPathUtils.getGatewayAddress(getActivity());
            WAApplication.instance.currentDevice.ip = rand;

            String ssidRep = WAApplication.normalizeSsid(WifiUtils.getWifiInfo().getSSID());
            WAApplication.instance.currentDevice.ssid = ssidRep;
            WAApplication.instance.currentDevice.name = ssidRep;
            LinkDeviceAddActivity.linkName = ssidRep;
            LinkDeviceAddActivity.linkDesc = ssidRep;

            WAApplication.instance.showProgressDialog(getActivity(), true, getString(R.string.wifi_switch_to_end));
            // The previous poll is flagged to stop before the new one starts, so returning from
            // the Wi-Fi settings does not leave two polls running. The old thread exits after its
            // current sleep.
            if (pollThread != null)
                pollThread.stopped = true;
            pollThread = new ConnectPollThread();
            pollThread.start();

        } else {
            // Without Wi-Fi, the continue button is shown so the user can open the Wi-Fi settings.
            wifiSettingButton.setVisibility(View.VISIBLE);

        }

        setTitleVisible(rootView, true);
        refreshGpsState();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (pollThread != null)
            pollThread.stopped = true;
    }

    /**
     * Shows the GPS prompt instead of the network selection when location is off, and returns
     * whether location counts as on; onResume does not use the result.
     */
    private boolean refreshGpsState() {
        boolean locationEnabled = isLocationEnabled(getActivity());
        if (locationEnabled) {
            if (gpsLayout != null) gpsLayout.setVisibility(View.INVISIBLE);
            if (selectLayout != null) selectLayout.setVisibility(View.VISIBLE);

        } else {
            if (gpsLayout != null) gpsLayout.setVisibility(View.VISIBLE);
            if (selectLayout != null) selectLayout.setVisibility(View.INVISIBLE);
        }
        return locationEnabled;
    }

    /**
     * Below API 26, location is treated as on without checking; from API 26 on, the answer comes
     * from WifiUtils.isGpsEnabled.
     */
    protected boolean isLocationEnabled(Context context) {
        boolean ret = false;
        int apiLevel = Build.VERSION.SDK_INT;
        if (apiLevel < 26) ret = true;
        else ret = WifiUtils.isGpsEnabled(context);
        return ret;
    }

    /**
     * Stores the trimmed SSID of the current connection in WAApplication.currentSsid when one is
     * known, then looks up the views. The GPS views are null-checked because the layout may lack
     * them.
     */
    public void initViews() {
        WifiInfo mWifiInfo = WifiUtils.getWifiInfo();
        if (mWifiInfo != null) {
            String oldSSID = mWifiInfo.getSSID();
            if (oldSSID != null) {
                String newName = WifiUtils.trimSsid(oldSSID);
                if (newName != null) {
                    WAApplication.instance.currentSsid = newName;
                }
            }
        }
        wifiSettingButton = (Button) rootView.findViewById(R.id.btn_dev_wifi_setting);

        contentLayout = (RelativeLayout) rootView.findViewById(R.id.content);

        cancelText = (TextView) rootView.findViewById(R.id.cancel_all);

        statusImage = (ImageView) rootView.findViewById(R.id.img_network_status);
        text1 = (TextView) rootView.findViewById(R.id.tv_txt1);
        text2 = (TextView) rootView.findViewById(R.id.tv_txt2);
        text3 = (TextView) rootView.findViewById(R.id.tv_txt3);

        selectLayout = rootView.findViewById(R.id.ll_select);

        gpsLayout = rootView.findViewById(R.id.rl_gps);
        gpsButton = (Button) rootView.findViewById(R.id.btn_gps);
        gpsHintText = (TextView) rootView.findViewById(R.id.tv_gps_hint);

        if (gpsButton != null)
            gpsButton.setText(StringResources.get("adddevice_Settings"));

        if (gpsHintText != null)
            gpsHintText.setText(StringResources.get("adddevice_Please_turn_on_GPS_in_your_phone_settings_first__then_return_to_this_app_"));

    }

    /**
     * Continue opens the system Wi-Fi settings, cancel goes back or to search, and the GPS button
     * opens the system location settings.
     */
    public void bindListeners() {
        wifiSettingButton.setOnClickListener(OpenWifiSettingsListener.create(this));

        if (cancelText != null)
            cancelText.setOnClickListener(BackClickListener.create(this));

        if (gpsButton != null)
            gpsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(
                            android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                }
            });
    }

    public void setupContent() {
        populateContent();
    }

    private void populateContent() {
        setTitleText(rootView, StringResources.get("adddevice_Add_Device"));
        setTitleColor(rootView, ThemeColors.surfaceText);
        setNextShown(rootView, true);
        setTitleVisible(rootView, true);
        setPrevShown(rootView, true);
        wifiSettingButton.setText(StringResources.get("adddevice_Continue").toUpperCase());
        // Default picture, replaced only when modelName equals "OMNI".
        int img = R.drawable.deviceaddflow_directlyconnecttips_002_an;
        if (modelName.equals("OMNI"))
            img = R.drawable.deviceaddflow_directlyconnecttips_002_an_omni;
        statusImage.setImageResource(img);
        String hint2 = StringResources.get("adddevice_Go_to_your_iPhone_s_Wi_Fi_settings_and_select_the_Wi_Fi_starting_with_Linkplay_XXXX_to_con");

        String platformName = "Creative_Hotspot";
        String n = "Creative_Nova_xxxx";
        if (modelName.endsWith("OMNI"))
            n = "Creative_Omni_xxxx";

        // Any Creative_Hotspot in the hint becomes the expected hotspot pattern:
        // Creative_Omni_xxxx for model names ending in "OMNI", and Creative_Nova_xxxx otherwise.
        hint2 = hint2.replace(platformName, n);
        text1.setText(hint2);
        // Only the first text line is used, and the other two are cleared.
        text2.setText("");
        text3.setText("");
    }

    @Override
    public void onPrev() {
        super.onPrev();
        // AppConfig.popBackStackOnPrev decides between calling getActivity().getSupportFragmentManager().popBackStack() and jumping to the
        // LINK_FAILED step.
        if (AppConfig.popBackStackOnPrev) {
            getActivity().getSupportFragmentManager().popBackStack();
        } else {
            ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.LinkStep.LINK_FAILED);
        }

    }

    @Override
    public void onNext() {
        super.onNext();
        // Next closes the whole add flow.
        getActivity().finish();
    }

    @Override
    protected boolean handlesBackPress() {
        return false;
    }

    // Polls the device list until the device whose name matches the joined hotspot shows up, or the timeout runs out.
    class ConnectPollThread extends Thread {

        /**
         * volatile, so a stop set from the UI thread in onPause or onResume is seen by the poll
         * thread at its next check.
         */
        volatile boolean stopped = false;
        /**
         * Timeout budget reduced by intervalMs each round: 30000 / 2000 = 15 rounds. The 15th
         * round reaches 0 and fails, so the device list is checked in rounds 1 to 14, about 28 s.
         */
        int remainingMs = 30000;
        int intervalMs = 2000;

        @Override
        public void run() {
            super.run();
            WAApplication.instance.showProgressDialog(getActivity(), true, getString(R.string.wifi_switch_to_end));
            while (!stopped) {
                try {
                    // An interrupt only cuts the sleep short; the loop carries on and still
                    // subtracts the full interval.
                    Thread.sleep(intervalMs);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Checked after waking, so a stop set during the sleep ends the thread without
                // touching the dialog or the step.
                if (stopped)
                    break;
                remainingMs = remainingMs - intervalMs;
                if (remainingMs <= 0) {
                    DebugLog.log("MUZO-UI", "设备连接失败");
                    stopped = true;
                    WAApplication.instance.showProgressDialog(getActivity(), false, null);
                    String str = WAApplication.instance.getString(R.string.ezlink_config_wifi_offline);
                    WAApplication.instance.showToast(getActivity(), true, str);
                    break;
                }

                // Each known device's SSID goes through the same normalizeSsid as linkName did in
                // onResume, so both sides compare in the same form.
                for (DeviceInfo info : DeviceManager2.getInstance().getDevices()) {
                    String repName = WAApplication.normalizeSsid(info.ssid);
                    if (repName.equals(LinkDeviceAddActivity.linkName)) {
                        WAApplication.instance.currentDevice = info;
                        stopped = true;
                        // stopped is already set, so a null getActivity() ends polling without changing
                        // step.
                        if (getActivity() == null)
                            break;
                        // Looper.prepare gives this worker thread a message queue. quitSafely lets
                        // Looper.loop run what is already queued and return, so the break below runs.
                        Looper.prepare();
                        WAApplication.instance.showProgressDialog(getActivity(), false, null);
                        ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.LinkStep.LINK_SET_CONNECT_NETWORK);
                        Looper.myLooper().quitSafely();
                        Looper.loop();
                        // Ends the device scan; the while condition then sees stopped and the
                        // thread finishes, so Looper.prepare runs at most once on this thread.
                        break;
                    }
                }

            }

        }
    }

}
