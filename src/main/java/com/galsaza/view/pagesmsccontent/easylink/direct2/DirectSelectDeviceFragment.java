/*
 * Runs the first direct setup step: the user opens system Wi-Fi settings and joins the speaker's
 * own access point. Each resume checks whether the phone is on such an access point. If it is, the
 * method stores a fresh DeviceInfo with the phone's IP and the normalized SSID as its name and
 * link name, and moves on through onNext. onNext starts a WifiSwitchWaitThread, which waits for a
 * device whose normalized SSID matches that link name to appear in DeviceManager2. It then opens
 * the choose-network step, or gives up after 30 seconds with an offline message. A help link opens
 * DirectHelpFragment in the same frame.
 */
package com.galsaza.view.pagesmsccontent.easylink.direct2;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.core.ThemeColors;

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfo;
import com.galsaza.service.DeviceManager2;
import com.galsaza.utils.AppPathUtils;
import com.galsaza.utils.WifiUtils;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.easylink.setup.LinkStepFragment;

import java.util.Iterator;

public class DirectSelectDeviceFragment extends LinkStepFragment {
    private View rootView = null;
    private Resources resources;
    private TextView messageText;
    private TextView helpText;
    private Button wifiSettingButton = null;
    /**
     * Suppresses the "please connect" message on the first resume, which happens when the page
     * first appears and before the user could visit Wi-Fi settings.
     */
    private boolean firstResume = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_direct_select_device_andoird_o, null);
        }
        this.resources = WAApplication.instance.getResources();
        initViews();
        bindListeners();
        applyStyle();
        bindStepButtons(rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, so returning from system Wi-Fi settings already on the device's
        // access point moves on with no extra tap.
        if (WifiUtils.isDeviceApConnected()) {
            // A new DeviceInfo replaces any earlier current device, so only the IP, ssid and name
            // set here are known until the wait thread finds the listed device.
            WAApplication.instance.currentDevice = new DeviceInfo();
            WAApplication.instance.currentDevice.ip = AppPathUtils.getIpAddress(getActivity());
            String SSID = WAApplication.normalizeSsid(WifiUtils.getConnectionInfo().getSSID());
            WAApplication.instance.currentDevice.ssid = SSID;
            WAApplication.instance.currentDevice.name = SSID;
            // The link name set here is what WifiSwitchWaitThread compares against each listed
            // device's normalized SSID, and what the final step uses in its hint.
            LinkDeviceAddActivity.linkName = SSID;
            LinkDeviceAddActivity.linkDesc = SSID;
            // Returns at once, so neither the message below nor the firstResume update runs on
            // this path.
            onNext();
            return;
        }
        if (!this.firstResume) {
            // Reaching this line means a later resume without the device's access point, for
            // example after coming back from settings still on the home network.
            WAApplication.instance.showMessage(getActivity(), true, StringResources.getString("adddevice_Please_connect_your_new_") + this.resources.getString(R.string.title_dev_add));
        }
        this.firstResume = false;
    }

    public void initViews() {
        this.wifiSettingButton = (Button) rootView.findViewById(R.id.btn_dev_wifi_setting);
        this.messageText = (TextView) rootView.findViewById(R.id.cancel_all);
        this.helpText = (TextView) rootView.findViewById(R.id.txt_help);
        setTitleText(rootView, getString(R.string.kitsound_setup).toUpperCase());
        setNextShown(rootView, false);
        setPrevShown(rootView, false);
    }

    public void bindListeners() {
        this.wifiSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DirectSelectDeviceFragment.this.startActivity(new Intent("android.settings.WIFI_SETTINGS"));
            }
        });
        if (this.messageText != null) {
            this.messageText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DirectSelectDeviceFragment.this.goBackOrSearch();
                }
            });
        }
        if (this.helpText != null) {
            this.helpText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The help page is added over this page inside the vlink_add_frame container.
                    // Its Continue link pops back to this page.
                    FragmentUtils.addFragment(DirectSelectDeviceFragment.this.getActivity(), R.id.vlink_add_frame, new DirectHelpFragment(), true);
                }
            });
        }
    }

    public void applyStyle() {
        applyTheme();
    }

    private void applyTheme() {
        setBottomBackground(rootView, new ColorDrawable(ThemeColors.darkSurface));
        this.messageText.setTextColor(ThemeColors.accentPrimary);
        this.wifiSettingButton.setTextColor(ThemeColors.selectedText);
        Drawable buttonBackground = StringResources.wrapDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.btn_background));
        android.support.v4.graphics.drawable.DrawableCompat.setTintList(buttonBackground, StringResources.createTint(ThemeColors.accentHighlight, ThemeColors.accentMuted));
        this.wifiSettingButton.setBackground(buttonBackground);
    }

    @Override
    protected boolean shouldTranslateHeader() {
        return false;
    }

    @Override
    public void onPrev() {
        super.onPrev();
    }

    @Override
    public void onNext() {
        // Every call starts a new wait thread, including each resume that finds the device access
        // point connected.
        super.onNext();
        new WifiSwitchWaitThread().start();
    }

    /**
     * Waits for the device joined over its own access point to show up in the
     * device list, giving up after 30 seconds.
     */
    class WifiSwitchWaitThread extends Thread {
        /**
         * Set when the wait ends, either by timeout or by a match.
         */
        boolean finished = false;
        int intervalMillis = 2000;
        /**
         * With a 2000 ms interval, 30000 ms allows 15 sleeps. The subtraction runs before the
         * device check, so the list is checked after sleeps 1 to 14 only, and the 15th sleep
         * brings the count to 0 and gives up.
         */
        int remainingMillis = 30000;

        WifiSwitchWaitThread() {
        }

        @Override
        public void run() {
            super.run();
            // The progress indicator is shown from this background thread and hidden on both the
            // timeout and the match path.
            WAApplication.instance.showProgress(DirectSelectDeviceFragment.this.getActivity(), true, DirectSelectDeviceFragment.this.getString(R.string.wifi_switch_to_end));
            loop0:
            while (!this.finished) {
                try {
                    Thread.sleep((long) this.intervalMillis);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                this.remainingMillis -= this.intervalMillis;
                if (this.remainingMillis <= 0) {
                    this.finished = true;
                    WAApplication.instance.showProgress(DirectSelectDeviceFragment.this.getActivity(), false, null);
                    WAApplication.instance.showMessage(DirectSelectDeviceFragment.this.getActivity(), true, WAApplication.instance.getString(R.string.ezlink_config_wifi_offline));
                    return;
                }
                // The whole device list is scanned on each pass; the first device whose normalized
                // SSID equals the link name is taken.
                Iterator it = DeviceManager2.getInstance().getDevices().iterator();
                while (it.hasNext()) {
                    DeviceInfo device = (DeviceInfo) it.next();
                    if (WAApplication.normalizeSsid(device.ssid).equals(LinkDeviceAddActivity.linkName)) {
                        // The listed device replaces the partial DeviceInfo created in onResume.
                        WAApplication.instance.currentDevice = device;
                        if (DirectSelectDeviceFragment.this.getActivity() == null) {
                            // When the fragment has detached, the labeled break leaves both loops,
                            // so the wait ends without a step change.
                            break loop0;
                        }
                        Looper.prepare();
                        WAApplication.instance.showProgress(DirectSelectDeviceFragment.this.getActivity(), false, null);
                        ((LinkDeviceAddActivity) DirectSelectDeviceFragment.this.getActivity()).showStep(LinkDeviceAddActivity.LinkStep.LINK_DIRECT_CHOOSE_NETWORK);
                        Looper.myLooper().quitSafely();
                        Looper.loop();
                        this.finished = true;
                        return;
                    }
                }
            }
        }
    }
}
