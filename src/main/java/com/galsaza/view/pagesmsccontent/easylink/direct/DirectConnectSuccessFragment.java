/*
 * Shows the success step of direct-connect setup and then routes the user onward. Building the
 * view looks up the widgets and writes the phone's current Wi-Fi name into the hint. It also
 * starts an asynchronous DeviceApi.queryStatus, whose callback rewrites the signal-strength tip
 * and icon. Pressing Next opens AliasSettingActivity when the device has no alias of its own;
 * otherwise it goes straight to a voice-assistant login check. The alias screen's result returns
 * through onActivityResult and joins the same path. Login checks run through DuerosAuth or
 * AlexaAuth and post to a shared Handler, which swaps a ready-info fragment into
 * LinkDeviceAddActivity; otherwise the activity is finished.
 */
package com.galsaza.view.pagesmsccontent.easylink.direct;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.AppConfig;
import app.core.AppFlags;
import app.core.ThemeColors;
import com.skin.StringResources;
import com.textutils.TextViewUtils;
import com.galsaza.Creative.R;
import com.galsaza.api.DeviceApi;
import com.galsaza.alexa.AlexaAuth;
import com.galsaza.dueros.DuerosAuth;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.DeviceStatus;
import com.galsaza.model.UpnpDeviceInfo;
import com.galsaza.model.server.AlexaLoginResult;
import com.galsaza.model.alexa.AlexaLinkResult;
import com.galsaza.model.alexa.DeviceEntry;
import com.galsaza.utils.WifiUtils;
import com.galsaza.view.alarm.util.StringUtils;
import com.galsaza.view.pagesdevcenter.AliasSettingActivity;
import com.galsaza.view.pagesmsccontent.amazon.AlexaPageParams;
import com.galsaza.view.pagesmsccontent.amazon.AlexaReadyInfoFragment;
import com.galsaza.view.pagesmsccontent.dueros.DuerosReadyInfoFragment;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.setup.LinkStepFragment;

public class DirectConnectSuccessFragment extends LinkStepFragment {

    /**
     * Inflated once in onCreateView and reused on later calls.
     */
    View rootView;

    FrameLayout successBox;

    private TextView hintText;

    private TextView strengthTip;

    private TextView weakTip;

    private ImageView strengthIcon;

    private Button nextButton;

    Resources resources = WAApplication.instance.getResources();

    /**
     * Bound to the looper of the thread that constructs the fragment. Auth callbacks post their UI
     * work through it, and startAlexaLogin uses it for a delayed loading timeout.
     */
    private Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_direct_connect_success, null);
        }
        // initViews has to run before setListeners and initData, because those use the fields that
        // initViews assigns.
        initStyle();
        initViews();
        setListeners();
        initData();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the Wi-Fi configuration each time the page resumes, including first display and
        // return from AliasSettingActivity.
        deleteWifiConfig();
    }

    private void initStyle() {

    }

    public void initViews() {

        successBox = (FrameLayout) rootView.findViewById(R.id.vezlink_success_box);

        strengthTip = (TextView) rootView.findViewById(R.id.wifi_strength_tip);

        weakTip = (TextView) rootView.findViewById(R.id.wifi_strength_tip_wifiweak);
        TextViewUtils.setText(weakTip, R.string.newui170516_success_txt01, -1);
        // INVISIBLE keeps the tip's layout space until the strength result decides whether to show
        // it.
        weakTip.setVisibility(View.INVISIBLE);

        strengthIcon = (ImageView) rootView.findViewById(R.id.wifi_strength);

        nextButton = (Button) rootView.findViewById(R.id.btn_connect_success_next);

        hintText = (TextView) rootView.findViewById(R.id.vezlink_success_hinta);

        // WifiInfo.getSSID wraps a UTF-8 network name in double quotes, so the name passes through
        // WAApplication.unquoteSsid before it is formatted.
        WifiInfo wifi = WifiUtils.getWifiInfo();
        // When there is no Wi-Fi info, the empty default still passes the null check below, so the
        // hint is formatted with an empty network name.
        String name = "";
        if (wifi != null)
            name = wifi.getSSID();

        if (name != null) {
            name = WAApplication.unquoteSsid(name);
            if (hintText != null) {
                String str = String.format(WAApplication.instance.getString(R.string.deviceaddflow_addsucess_002), name);
                TextViewUtils.setText(hintText, str, 0);
            }
        }

        // The resource text carries a %STRENGTH% token. It is swapped for the marker by replace,
        // not filled by String.format.
        String tip = resources.getString(R.string.deviceaddflow_addsucess_wifi_tip);
        // "Loading" is a marker. The status callback reads the current text and replaces this same
        // word with the percentage, so both literals must match. If the query fails, the marker
        // is replaced with "--".
        tip = tip.replace("%STRENGTH%", "Loading");
        TextViewUtils.setText(strengthTip, tip, 0);

        // The host must be LinkDeviceAddActivity; the device it returns is the one whose status is
        // queried.
        DeviceInfo selectedDevice = ((LinkDeviceAddActivity) getActivity()).getDevice();

        setTitleVisible(rootView, true);
        setNextShown(rootView, false);
        setPrevShown(rootView, false);
        setTitleText(rootView, resources.getString(R.string.deviceaddflow_addsucess_001).toUpperCase());

        // Both callbacks read the tip back from strengthTip, so they depend on the marker text
        // having been set above.
        DeviceApi.queryStatus(selectedDevice, new DeviceApi.StatusCallback() {
            @Override
            public void onSuccess(String ipaddress, DeviceStatus status) {
                // Example: a result of 40 writes "40%" into the tip, picks the middle icon (34 to
                // 66), and shows the weak tip because 40 is at most 50. A result of 80 picks the
                // top icon and hides the weak tip.
                int db = WifiUtils.rssiToPercent(status.rssi);
                String perCent = db + "%";
                String tip = strengthTip.getText().toString();
                // The replacement finds the marker only in text that still contains it; once the
                // marker has been replaced, a second call leaves the tip unchanged.
                tip = tip.replace("Loading", perCent);
                TextViewUtils.setText(strengthTip, tip, 0);

                if (db <= 33) {
                    strengthIcon.setImageResource(R.drawable.deviceaddflow_addsucess_003_default_an);
                } else if (db <= 66) {
                    strengthIcon.setImageResource(R.drawable.deviceaddflow_addsucess_004_default_an);
                } else {
                    strengthIcon.setImageResource(R.drawable.deviceaddflow_addsucess_005_default_an);
                }

                if (db <= 50) {
                    weakTip.setVisibility(View.VISIBLE);
                } else {
                    weakTip.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                Log.e("DirectConnectSuccess", "queryStatus failed", error);
                String tip = strengthTip.getText().toString();
                tip = tip.replace("Loading", "--");
                TextViewUtils.setText(strengthTip, tip, 0);
                // The tip is updated even when the fragment is detached; only the failure message
                // needs an activity.
                if (getActivity() != null)
                    WAApplication.instance.showMessage(getActivity(), true, resources.getString(R.string.ihr_load_failed));
            }
        });
    }

    public void setListeners() {
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNext();
            }
        });
    }

    public void initData() {
        initEmpty();
        applyTheme();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void applyTheme() {
        // The light layout colors the root and bottom bar directly and tints the button with
        // mutedAccent and inactiveGray. The dark branch goes through setBottomBackground and
        // setTitleColor and tints with accentHighlight and accentMuted.
        if (AppFlags.lightLayout) {
            rootView.setBackgroundColor(ThemeColors.contentBackground);
            hintText.setTextColor(ThemeColors.headerText);
            weakTip.setTextColor(ThemeColors.headerText);
            Drawable drawable = StringResources.mutateDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.btn_background));
            DrawableCompat.setTintList(drawable, StringResources.createColorStateList(ThemeColors.mutedAccent, ThemeColors.inactiveGray));
            nextButton.setBackground(drawable);
            rootView.findViewById(R.id.easy_link_step_btm).setBackgroundColor(ThemeColors.headerBackground);
        } else {
            hintText.setTextColor(ThemeColors.headerText);
            strengthTip.setTextColor(ThemeColors.grayText);
            weakTip.setTextColor(ThemeColors.grayText);
            setBottomBackground(rootView, new ColorDrawable(ThemeColors.darkSurface));
            setTitleColor(rootView, ThemeColors.surfaceText);
            nextButton.setTextColor(ThemeColors.selectedText);
            Drawable drawable = StringResources.mutateDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.btn_background));
            DrawableCompat.setTintList(drawable, StringResources.createColorStateList(ThemeColors.accentHighlight, ThemeColors.accentMuted));
            nextButton.setBackground(drawable);
        }
    }

    private void initEmpty() {

    }

    @Override
    public void onPrev() {
        super.onPrev();
    }

    @Override
    public void onNext() {
        super.onNext();
        // The activity's device decides whether the alias step is needed, while the login step
        // below uses the application's currentDevice.
        final DeviceInfo device = ((LinkDeviceAddActivity) (getActivity())).getDevice();
        if (device != null) {
            // Example: an alias of "" or "   ", or an alias equal to the name, sends the user to
            // AliasSettingActivity first. Request code 1 is then matched in onActivityResult.
            if (device.alias.trim().length() == 0 || device.alias.equals(device.name)) {
                AliasSettingActivity.deviceItem = new UpnpDeviceInfo("upnp", device);
                Intent intent = new Intent(getActivity(), AliasSettingActivity.class);
                intent.putExtra("fromWPS", "fromWPS");
                startActivityForResult(intent, 1);

            } else {
                // If currentDevice is null, no further step runs and the page stays open.
                DeviceInfo deviceItem = WAApplication.instance.currentDevice;
                if (deviceItem != null) {
                    Log.i("AMAZON_Alexa", "deviceItem.Name: " + deviceItem.alias + "   " + deviceItem.status.ip);
                    // alexaEnabled takes precedence. AlexaAuth is queried only when the device has
                    // an IP and alexaLoginEnabled is set; in every other case the activity
                    // finishes.
                    if (AppFlags.alexaEnabled) {
                        startAlexaLogin(deviceItem);
                    } else if (!StringUtils.isEmpty(WAApplication.instance.currentDevice.status.ip) && AppConfig.alexaLoginEnabled) {
                        checkAlexaLogin(deviceItem);
                    } else
                        getActivity().finish();
                }

            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request 1 with result code 2 continues to login. Any other result, including a
        // cancelled alias screen, finishes the activity.
        if (requestCode == 1 && resultCode == 2) {
            final DeviceInfo device = ((LinkDeviceAddActivity) (getActivity())).getDevice();
            if (device != null) {
                if (AppFlags.alexaEnabled) {
                    startAlexaLogin(device);
                } else if (data.hasExtra("Alexa")) {
                    checkAlexaLogin(device);
                } else {
                    getActivity().finish();
                }
            }

        } else {
            getActivity().finish();
        }
    }

    private void startAlexaLogin(final DeviceInfo device) {
        String pleasewait = getContext().getString(R.string.pleasewait);
        WAApplication.instance.showLoading(getActivity(), true, pleasewait);

        if (handler != null) {
            // Hides the loading indicator after 20000 ms in case no callback arrives. A callback
            // that arrives first hides it on its own.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    WAApplication.instance.showLoading(getActivity(), false, null);
                }
            }, 20000);

            // The request goes through DuerosAuth with the "ALEXA" argument, and success leads to
            // DuerosReadyInfoFragment.
            DuerosAuth.getUserInfo(device, "ALEXA", new DuerosAuth.DuerosUserInfoCallback() {
                @Override
                public void onSuccess(final AlexaLinkResult result) {
                    // The indicator is hidden directly in the callback, while building and showing
                    // the fragment is posted to the handler's thread.
                    WAApplication.instance.showLoading(getActivity(), false, null);

                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                DuerosReadyInfoFragment frag = new DuerosReadyInfoFragment();
                                DeviceEntry entry = new DeviceEntry(1);
                                entry.device = device;
                                entry.state = R.id.vlink_add_frame;
                                frag.setLoginInfo(entry);
                                // Counts as logged in only when result.status is exactly "login";
                                // any other status, including "not login", counts as not logged
                                // in.
                                frag.setLoggedIn(result.status.equals("login") ? true : result.status.equals("not login") ? false : false);

                                if (frag != null && getActivity() != null)
                                    ((LinkDeviceAddActivity) (getActivity())).showFragment(frag, false);
                            }
                        });
                    }
                }

                @Override
                public void onError(int statusCode, Exception e) {
                    WAApplication.instance.showLoading(getActivity(), false, null);
                    WAApplication.instance.showMessage(getActivity(), true, getString(R.string.ihr_load_failed));
                }
            });
        }
    }

    private void checkAlexaLogin(final DeviceInfo device) {
        // Unlike startAlexaLogin, this path shows no loading indicator and sets no timeout; both
        // outcomes are posted to the handler.
        AlexaAuth.getUserInfo(device, "ALEXA", new AlexaAuth.AlexaUserInfoCallback() {
            @Override
            public void onSuccess(final AlexaLoginResult result) {

                if (handler != null) {

                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            // A status other than "login" or "not login" posts nothing, so the
                            // page stays as it is.
                            if (result.status.equals("login")) {
                                showLinkedFragment(device, true);
                            } else if (result.status.equals("not login")) {
                                showLinkedFragment(device, false);
                            }
                        }
                    });


                }
            }

            @Override
            public void onError(int statusCode, Exception e) {

                // On error the flow still moves on: it shows the Alexa ready-info page as not
                // logged in, along with a load-failed message.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showLinkedFragment(device, false);
                        WAApplication.instance.showMessage(getActivity(), true, getString(R.string.ihr_load_failed));
                    }
                });
            }
        });
    }

    /**
     * Builds the Alexa ready-info page in easy-link mode, with the vlink_add_frame id as its
     * status, and shows it through the host activity.
     */
    private void showLinkedFragment(DeviceInfo device, boolean isLogined) {
        AlexaReadyInfoFragment frag = new AlexaReadyInfoFragment();
        AlexaPageParams pageParams = new AlexaPageParams();
        pageParams.device = device;
        pageParams.status = R.id.vlink_add_frame;
        frag.setDeviceInfo(pageParams);
        frag.setLoggedIn(isLogined);
        frag.setEasyLinkMode(true);

        ((LinkDeviceAddActivity) (getActivity())).showFragment(frag, false);
    }
}
