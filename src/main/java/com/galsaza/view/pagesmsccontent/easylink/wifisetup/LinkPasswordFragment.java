/*
 * Runs the Wi-Fi password step of device pairing. It fills in the current network's name and any
 * stored password, and on start saves the password, spins the Wi-Fi icon and launches a worker
 * thread. That thread sends a UPnP search, starts a one-second timeout timer and hands the
 * password to the shared static SmartLinker. Device-online events come back through update(),
 * which is registered as an observer in onResume. The first such event stops linking, then either
 * jumps straight to a LinkSuccessFragment or polls DeviceManager2 every two seconds for the
 * reported UUID and IP. Timeouts lead to the retry step, and cancel, back, next, onPause and
 * onDestroy all tear down the linker and timers.
 */
package com.galsaza.view.pagesmsccontent.easylink.wifisetup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.SpannedString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.androidwiimusdk.library.smartlinkver2.AlibabaLinkListener;
import com.androidwiimusdk.library.smartlinkver2.LinkListener;
import com.androidwiimusdk.library.smartlinkver2.LinkStatus;
import com.androidwiimusdk.library.smartlinkver2.SmartLinkSwitch;
import com.androidwiimusdk.library.smartlinkver2.SmartLinker;
import com.androidwiimusdk.library.smartlinkver2.core.mode.LinkMode;
import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfo;
import com.galsaza.utils.WifiUtils;
import com.galsaza.view.custom_view.RaceLamp;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.database.PasswordStore;
import com.galsaza.service.DeviceManager2;
import com.galsaza.utils.FontUtils;
import com.galsaza.api.device.IpRegistry;
import com.galsaza.view.pagesmsccontent.easylink.EasyLinkConfig;
import com.galsaza.view.pagesmsccontent.easylink.setup.LinkStepFragment;
import com.galsaza.view.pagesmsccontent.easylink.setup.LinkSuccessFragment;
import com.wiimu.util.Logger;
import app.core.AppConfig;
import app.core.ThemeColors;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.android.LinkEvents;

/**
 * Password step of the add-device flow. It sends the Wi-Fi password with SmartLinker and observes
 * LinkEvents.getInstance() for device events. Once a device reports itself, it moves LinkDeviceAddActivity to the
 * success, retry or cancel step.
 */
public class LinkPasswordFragment extends LinkStepFragment implements Observer {

    /**
     * Shared by every instance. onResume creates it when null, initViews replaces it, and onPause,
     * cancelLinking, onNext and onDestroy null it. The worker thread reads it later, so
     * linkRunnable checks it for null before use.
     */
    public static SmartLinker smartLinker = null;
    private final float timeoutSeconds = 60;
    TextView firstTipView;
    TextView secondTipView;
    TextView retryTipView;
    /**
     * Normalised by checkDeviceConnected to carry a "uuid:" prefix, and read by its polling timer
     * on another thread.
     */
    String deviceUuid = "";
    private View rootView = null;
    private ImageView wifiIcon = null;
    private TextView wifiNameView = null;
    private TextView warningView = null;
    private TextView connectButton = null;
    private EditText passwordEdit = null;
    private ToggleButton passwordToggle = null;
    private TextView wpsLink;
    private TextView progressText;
    private ProgressBar progressBar;
    private AnimationDrawable loadingAnimation = null;
    private IntentFilter wifiStateFilter;
    private float lastProgress = 0.0F;
    /**
     * When true, every searchTimer tick calls stopLinking. onPause sets it and startLinking clears
     * it.
     */
    private boolean pollingEnabled = false;
    /**
     * Raw SSID from WifiInfo, used as the PasswordStore key. While it is null, no password is
     * loaded or saved.
     */
    private String wifiSsid = null;
    private PasswordStore passwordStore = null;
    /**
     * Set by cancelLinking and onNext and cleared by initViews. Late timer callbacks check it so
     * they don't change the activity's step after the user left.
     */
    private boolean cancelled = false;
    /**
     * A no-argument Handler posts to the looper of the thread that created the fragment; timer
     * threads use it to run step changes there.
     */
    Handler uiHandler = new Handler();
    private ImageView statusImage;
    private boolean linkSucceeded = true;
    private TextView failHint;
    /**
     * Polling timer from checkDeviceConnected. It is cancelled on a match, on its own timeout, or
     * in onDestroy.
     */
    private Timer checkTimer = null;
    private Timer uiTimer;
    /**
     * Registered in onResume and unregistered in onPause. It enables the connect button only while
     * Wi-Fi is on, and on enable it reloads the SSID, stored password and shown network name.
     */
    private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || context == null) {
                return;
            }
            // A missing extra yields 0, which matches neither case below, and so do the enabling
            // and disabling states, so none of them change anything.
            switch (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0)) {
                case WifiManager.WIFI_STATE_DISABLED:
                    if (connectButton.isEnabled()) {
                        connectButton.setEnabled(false);
                    }
                    break;

                case WifiManager.WIFI_STATE_ENABLED:
                    if (!connectButton.isEnabled()) {
                        connectButton.setEnabled(true);
                    }

                    WifiInfo info = WifiUtils.getWifiInfo();
                    if (info != null) {
                        wifiSsid = info.getSSID();
                        if (wifiSsid != null) {
                            String password = passwordStore.getPassword(wifiSsid);
                            passwordEdit.setText(password);
                            String name = WifiUtils.formatSsid(wifiSsid);
                            wifiNameView.setText(name);
                        }
                    }

                    break;

                default:
                    break;
            }
        }
    };
    /**
     * Latch that lets only the first DEVICE_ON_LINE event after a send through; linkRunnable
     * resets it to false before sending.
     */
    private AtomicBoolean deviceOnline = new AtomicBoolean(false);

    public LinkPasswordFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // passwordStore is built here because initViews, run from onCreateView after onCreate,
        // already reads from it.
        wifiStateFilter = new IntentFilter();
        wifiStateFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        passwordStore = new PasswordStore(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each registration here is matched by the unregister in onPause, so it must stay paired
        // with it to avoid a double register or an unregister of an unregistered receiver.
        getActivity().registerReceiver(wifiStateReceiver, wifiStateFilter);
        // stopLinking removes this observer again, so every resume re-adds it for a new attempt.
        LinkEvents.getInstance().addObserver(this);
        if (smartLinker == null) {
            smartLinker = new SmartLinker(getActivity());
        }
        // With password input disabled there is no field to fill, so linking starts right away on
        // every resume.
        if (!AppConfig.passwordInputEnabled) {
            startLinking();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(wifiStateReceiver);
        // A searchTimer tick that is already running will also call stopLinking.
        pollingEnabled = true;
        stopLinking();
        // Dropped here so that onResume creates a fresh linker.
        smartLinker = null;
        hideKeyboard();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated once and reused when onCreateView runs again. initViews and the listener setup
        // still run each time to rebind the same views.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_link_config_new_creative, null);
        }
        initViews();
        bindListeners();
        refreshUi();
        bindStepButtons(rootView);
        return rootView;
    }

    public void initViews() {
        // Cleared so that a fragment reused after a cancel can accept device events again.
        cancelled = false;
        firstTipView = (TextView) rootView.findViewById(R.id.tip2);
        secondTipView = (TextView) rootView.findViewById(R.id.tip3);
        retryTipView = (TextView) rootView.findViewById(R.id.tip5);
        passwordToggle = (ToggleButton) rootView.findViewById(R.id.pwd_shower);
        wifiIcon = (ImageView) rootView.findViewById(R.id.vimg_wifi_icon);
        wifiNameView = (TextView) rootView.findViewById(R.id.vtxt_wifi_name);
        warningView = (TextView) rootView.findViewById(R.id.vwarningHint);
        if (retryTipView != null) {
            retryTipView.setText(String.format(WAApplication.instance.getString(R.string.deviceaddflow_wpstips_retry), WAApplication.instance.getString
                    (R.string.app_title)));
        }
        connectButton = (TextView) rootView.findViewById(R.id.vtxt_connect);
        // Kept hidden, but startLinking and the Wi-Fi receiver still use it as a status label and
        // enabled flag.
        connectButton.setVisibility(View.GONE);
        passwordEdit = (EditText) rootView.findViewById(R.id.edit_router_pwd);
        SpannableString ss = new SpannableString(WAApplication.instance.getString(R.string.deviceflow_passwordinput_002));
        // 13 with dip=true sizes the hint at 13 density-independent pixels over the whole string.
        AbsoluteSizeSpan ass = new AbsoluteSizeSpan(13, true);
        ss.setSpan(ass, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        passwordEdit.setHint(new SpannedString(ss));
        rootView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Either shows a dedicated cancel step or, through onPrev, returns to the
                // password-input step; both tear down linking first.
                if (AppConfig.userCancelStepEnabled) {
                    cancelLinking();
                    ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.LinkStep.LINK_USER_CANCEL);
                } else {
                    onPrev();
                }
            }
        });
        if (!AppConfig.passwordInputEnabled) {
            rootView.findViewById(R.id.vpwd_layout).setVisibility(View.GONE);
        }
        // refreshUi runs after initViews in onCreateView and sets the title and next button again,
        // so its values are the ones left on screen.
        setTitleText(rootView, getString(R.string.wifi_switch_to_end_001).toUpperCase());
        if (AppConfig.passwordInputEnabled) {
            setTitleText(rootView, getString(R.string.deviceflow_passwordinput_001));
        }
        setNextShown(rootView, false);
        setTitleVisible(rootView, true);

        // Stops any earlier linker before making a new one, so only one instance sends at a time.
        // onResume later finds it non-null and keeps it.
        if (smartLinker != null) {
            smartLinker.stop();
            smartLinker = null;
        }
        if (AppConfig.passwordInputEnabled) {
            rootView.findViewById(R.id.rl_hint).setVisibility(View.VISIBLE);
        }
        smartLinker = new SmartLinker(getActivity());

        WifiInfo info = WifiUtils.getWifiInfo();
        if (info != null) {
            wifiSsid = info.getSSID();
        }
        // Prefills the password saved for this SSID by an earlier startLinking.
        if (wifiSsid != null) {
            String password = passwordStore.getPassword(wifiSsid);
            passwordEdit.setText(password);
            String name = WAApplication.getSsidName(wifiSsid);
            wifiNameView.setText(name);
        }
        FontUtils.applyFont(rootView, connectButton);
    }

    /**
     * Cancels but keeps the reference; calling it again only calls cancel() again.
     */
    private void cancelUiTimer() {
        if (uiTimer != null) {
            uiTimer.cancel();
        }
    }

    @Override
    public void onDestroy() {
        // The observer is removed first so no device event is handled while timers and the linker
        // are torn down.
        LinkEvents.getInstance().deleteObserver(this);
        if (uiTimer != null) {
            uiTimer.cancel();
            uiTimer = null;
        }
        if (checkTimer != null) {
            checkTimer.cancel();
        }
        if (smartLinker != null) {
            smartLinker.stop();
            smartLinker = null;
        }
        super.onDestroy();
        // Runs after super.onDestroy and needs no fragment state.
        DeviceManager2.getInstance().refreshDevices();
    }

    public void bindListeners() {
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLinking();
            }
        });
        passwordToggle.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Changing the input type switches between masked and plain text. Focus is
                // requested and the cursor placed after the last character so typing continues at
                // the end.
                hideKeyboard();
                if (isChecked) {
                    passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                passwordEdit.requestFocus();
                passwordEdit.setSelection(passwordEdit.getText().toString().length());
            }
        });
        if (wpsLink != null) {
            wpsLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.LinkStep.LINK_STEP_WPS);
                }
            });
        }
    }

    /**
     * 启动连接
     */
    private void startLinking() {
        // Cleared before the worker starts, otherwise the new searchTimer's first tick would call
        // stopLinking.
        pollingEnabled = false;
        String password = passwordEdit.getText().toString();

        if (wifiSsid != null) {
            // Saved before sending, even if empty, so the next visit to this SSID prefills it.
            passwordStore.savePassword(wifiSsid, password);
        }

        hideKeyboard();
        // The send runs on its own thread, which reads the password from the field again rather
        // than using the local here.
        startLinkThread();


        // Spins the icon from 360 to 0 degrees around its centre, one turn per 3000 ms, with no
        // end; nothing shown here clears it.
        RotateAnimation mRotateAnima = new RotateAnimation(360, 0, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        mRotateAnima.setDuration(3000);
        mRotateAnima.setInterpolator(new LinearInterpolator());
        mRotateAnima.setRepeatCount(Animation.INFINITE);
        wifiIcon.startAnimation(mRotateAnima);


        connectButton.setText(WAApplication.instance.getString(R.string.deviceflow_passwordinput_004));
        // Disabled and made unfocusable so the password can't be changed or resent while a link is
        // in progress.
        connectButton.setEnabled(false);
        connectButton.setClickable(false);
        if (passwordEdit.isFocusable()) {
            passwordEdit.setFocusable(false);
        }
    }

    public void refreshUi() {
        resetTextColors();
        applyTheme();
    }

    /**
     * Labels the next button with the cancel string, then tints the cancel button's background
     * with the highlight and muted accent colours.
     */
    public void applyTheme() {

        if (rootView != null) {
            setTitleText(rootView, getString(R.string.creative_title));
            setNextShown(rootView, true);
            setNextText(rootView, getResources().getString(R.string.cancel));
            applyTheme(rootView);
            Button cancelBtn = (Button) rootView.findViewById(R.id.cancel);
            Drawable bg = WAApplication.instance.getResources().getDrawable(R.drawable.btn_background2);
            Drawable drawable = StringResources.wrapDrawable(bg);
            ColorStateList colors = StringResources.createColorStateList(ThemeColors.accentHighlight, ThemeColors.accentMuted);
            // The tint is applied only when a colour list was built; the background is set only
            // when both the drawable and the button exist.
            if (colors != null) {
                android.support.v4.graphics.drawable.DrawableCompat.setTintList(drawable, colors);
            }
            if (bg != null && cancelBtn != null) {
                cancelBtn.setBackground(drawable);
                cancelBtn.setTextColor(ThemeColors.buttonText);
            }
            if (firstTipView != null) {
                firstTipView.setTextColor(ThemeColors.grayText);
            }
            RaceLamp retry = (RaceLamp) rootView.findViewById(R.id.tip4);
            if (retry != null) {
                retry.setColor(ThemeColors.buttonText);
            }
        }
    }

    /**
     * The observer is removed and cancelled set before the linker stops, so timer callbacks still
     * pending see the cancel and return.
     */
    private void cancelLinking() {
        LinkEvents.getInstance().deleteObserver(this);
        cancelled = true;
        stopLinking();
        hideKeyboard();
        if (smartLinker != null) {
            smartLinker.stop();
            smartLinker = null;
        }
    }

    @Override
    public void onPrev() {
        // Tears down linking before showing the password-input step with false as the second
        // argument.
        super.onPrev();
        cancelLinking();
        ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.LinkStep.LINK_INPUT_PWD, false);
    }

    /**
     * Same teardown as cancelLinking, then the search step or finishing the activity. The getActivity()
     * checks cover a fragment that is no longer attached.
     */
    @Override
    public void onNext() {
        super.onNext();
        LinkEvents.getInstance().deleteObserver(this);
        cancelled = true;
        stopLinking();
        hideKeyboard();
        if (smartLinker != null) {
            smartLinker.stop();
            smartLinker = null;
        }
        if (LinkDeviceAddActivity.isLinkLoaderLaunch) {
            if (getActivity() != null)
                ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.LinkStep.LINK_DEVICES_SEARCH, false);
        } else {
            if (getActivity() != null)
                getActivity().finish();
        }
    }

    /**
     * Uses getActivity() directly, so it must only be called while the fragment is attached.
     */
    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
        if (imm != null & imm.isActive()) {
            imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Shows msg.arg1 as a percentage: an arg1 of 40 sets the bar to 40 and puts "40%" into the
     * string resource. It returns without changes when detached or when either view is null.
     */
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (getActivity() == null) {
                return;
            }
            if (progressBar == null || progressText == null) {
                return;
            }
            progressBar.setProgress(msg.arg1);
            progressText.setText(String.format(getActivity().getString(R.string.varo_easy_link_txt_018), msg.arg1 + "%"));
        }
    };

    /**
     * A new thread per start; linkRunnable touches passwordEdit and the static smartLinker from
     * that thread.
     */
    private void startLinkThread() {
        new Thread(linkRunnable).start();
    }

    Timer searchTimer = null;


    long startTime = 0;
    /**
     * Cancels an earlier searchTimer first so that repeated starts don't leave two timeout timers
     * running.
     */
    final Runnable linkRunnable = new Runnable() {
        @Override
        public void run() {
            if (searchTimer != null) {
                searchTimer.cancel();
            }
            Logger.info("\u5f00\u59cb\u53d1 ssdp:easylink");
            searchDevices();
            // Set before the timer starts: its first tick runs at once on the timer's own thread
            // and measures the timeout from it (from 0 it timed out at once, to the retry step).
            startTime = System.currentTimeMillis();
            searchTimer = new Timer();
            // Fixed-rate ticks every 1000 ms, the first with no delay. Each tick may stop linking
            // and then compares elapsed time with EasyLinkConfig.MAX_DURATION.
            searchTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if (pollingEnabled) {
                        stopLinking();
                    }
                    checkTimeout();
                }
            }, 0, 1 * 1000);
            // Reset just before sending so that the first device event of this attempt is accepted
            // by update().
            deviceOnline.set(false);
            String password = passwordEdit.getText().toString();
            SmartLinkSwitch.setEnabled(true);
            if (smartLinker != null) {
                // Alibaba mode and the default mode both pass the device map to LinkEvents.getInstance().publishDeviceOnline(map).
                // Only the listener type differs.
                if (AppConfig.alibabaLinkEnabled) {
                    smartLinker.setMode(LinkMode.ALIBABA);
                    smartLinker.setAlibabaListener(new AlibabaLinkListener() {
                        @Override
                        public void onMessage(String s) {
                        }

                        @Override
                        public void onDeviceInfo(Map map) {
                            LinkEvents.getInstance().publishDeviceOnline(map);
                        }
                    });
                } else {
                    smartLinker.setMode(LinkMode.MAINMUZO);
                    smartLinker.setLinkListener(new LinkListener() {
                        @Override
                        public void onDeviceFound(Map map) {
                            LinkEvents.getInstance().publishDeviceOnline(map);
                        }
                    });
                }
                Logger.info("\u5f00\u59cb\u53d1\u5bc6\u7801");
                // The password is read from the field at send time, so a change between tapping
                // and the thread running is what gets sent.
                smartLinker.sendPassword(password);
            }

        }
    };
    /**
     * msg.what 0 shows the failure state: fail image, retry label, re-enabled inputs and the WPS
     * link. 1 shows success with the device's name; any other value does nothing.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 0:
                    if (loadingAnimation != null) {
                        loadingAnimation.stop();
                    }
                    linkSucceeded = false;
                    statusImage.setBackgroundResource(R.drawable.deviceaddflow_addfail_001);
                    connectButton.setText(WAApplication.instance.getString(R.string.deviceflow_passwordinput_003));
                    connectButton.setEnabled(true);
                    connectButton.setFocusable(true);
                    passwordEdit.setFocusable(true);
                    wpsLink.setVisibility(View.VISIBLE);
                    failHint.setVisibility(View.VISIBLE);
                    warningView.setText(getString(R.string.sourcemanage_bigmo_008) + "\n" + getString(R.string.sourcemanage_bigmo_009));
                    break;

                case 1:
                    if (loadingAnimation != null) {
                        loadingAnimation.stop();
                    }
                    linkSucceeded = true;
                    statusImage.setBackgroundResource(R.drawable.deviceaddflow_addsucess_001);
                    connectButton.setText(WAApplication.instance.getString(R.string.deviceflow_passwordinput_003));

                    // The custom name is used unless it is blank or equal to name. For example, a
                    // customName of "  " falls back to name.
                    String deviceName = "";
                    DeviceInfo ds = ((LinkDeviceAddActivity) getActivity()).getDevice();

                    if (ds != null) {
                        deviceName = ds.customName;
                        if ((ds.customName.trim().length() == 0) || (ds.customName.equals(ds.name))) {
                            deviceName = ds.name;
                        }
                    }
                    String configSuccess = getString(R.string.deviceflow_passwordinput_008);
                    warningView.setText(configSuccess + deviceName);
                    if (deviceName.length() > 0) {
                        try {
                            SpannableStringBuilder builder = new SpannableStringBuilder(warningView.getText().toString());
                            ForegroundColorSpan redSpan = new ForegroundColorSpan(WAApplication.instance.getResources().getColor(R.color.song_title_fg));
                            // Colours only the name after the prefix: a 12-character prefix and a
                            // 7-character name give a span from 12 to 19.
                            builder.setSpan(redSpan, configSuccess.length(), configSuccess.length() + deviceName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            warningView.setText(builder);
                        } catch (Exception e) {

                        }
                    }
                    // The Next button is shown and relabelled one second after the success text
                    // appears.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setNextShown(rootView, true);
                            setNextText(rootView, getString(R.string.adddevice_Next));
                        }
                    }, 1000);
                    break;
            }
        }
    };

    /**
     * Runs on the searchTimer thread. On timeout, stopLinking cancels searchTimer, so this branch
     * runs at most once per timer, then shows a message and moves to the retry step.
     */
    private void checkTimeout() {
        if (System.currentTimeMillis() - startTime > EasyLinkConfig.MAX_DURATION) {
            Logger.info("MAX_DURATION \u8d85\u65f6 \u505c\u6b62\u53d1  ssdp:easylink  \uff0c\u6062\u590d ssdp:wiimudevice");
            DeviceManager2.getInstance().refreshDevices();
            stopLinking();
            if (getActivity() != null) {
                String message = WAApplication.instance.getString(R.string.deviceaddflow_wpstips_003);
                WAApplication.instance.showMessage(getActivity(), true, message);
            }
            notifyRetry();
        }
    }

    /**
     * Does nothing when detached or when the host is not a LinkDeviceAddActivity.
     */
    private void notifyRetry() {
        if (getActivity() != null) {
            hideKeyboard();
            if (getActivity() instanceof LinkDeviceAddActivity) {
                ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.LinkStep.LINK_RETRY);
            }
        }
    }

    /**
     * Runs the check on uiHandler's thread. Any exception, including a null UUID reaching
     * uuid.contains, shows a message and sends the activity to the music content.
     */
    private void postCheckDevice(final String ip, final String uuid) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    checkDeviceConnected(uuid, ip);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (getActivity() != null) {
                        String message = WAApplication.instance.getString(R.string.deviceaddflow_wpstips_004);
                        WAApplication.instance.showMessage(getActivity(), true, message);
                        ((LinkDeviceAddActivity) getActivity()).goToMusicContent();
                    }
                }
            }
        };
        uiHandler.post(r);
    }

    /**
     * Prefixes the id only when "uuid:" appears nowhere in it: "1234" becomes "uuid:1234", while
     * "uuid:1234" is kept. Returns before starting the timer if the user already cancelled.
     */
    private void checkDeviceConnected(final String uuid, final String ip) {
        Logger.info("\u6536\u5230\u8bbe\u5907\u7684IP\u540e\uff0c\u5207\u6362\u4e3a ssdp:wiimudevice   " + uuid);
        DeviceManager2.getInstance().refreshDevices();
        if (cancelled) {
            return;
        }
        if (uuid.contains("uuid:")) {
            deviceUuid = uuid;
        } else {
            deviceUuid = "uuid:" + uuid;
        }
        final long checkStarted = System.currentTimeMillis();
        checkTimer = new Timer();
        // Polls every 2000 ms starting at once, and stops after
        // EasyLinkConfig.MAX_CHECKING_DURATION with a retry.
        checkTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (System.currentTimeMillis() - checkStarted > EasyLinkConfig.MAX_CHECKING_DURATION) {
                    Logger.info("MAX_CHECKING_DURATION  \u8d85\u65f6");
                    if (checkTimer != null) {
                        checkTimer.cancel();
                    }
                    postRetry();
                } else {
                    DeviceInfo d = DeviceManager2.getInstance().findByUuid(deviceUuid);
                    Logger.debug("d is null");
                    // A match needs both the UUID and the IP the device reported, so the same
                    // device listed at another address keeps the poll going.
                    if (d != null && d.ip.equals(ip)) {
                        Logger.info("\u8bbe\u5907\u4e0a\u7ebf\u4e86 connected  " + d.name);
                        if (checkTimer != null) {
                            checkTimer.cancel();
                        }
                        WAApplication.instance.showProgress(getActivity(), false, null);
                        onDeviceConnected(d);
                    }
                    // Asks for a fresh device list on every tick, including the tick that matched.
                    DeviceManager2.getInstance().refreshDevices();
                }
            }
        }, 0, 2000);
    }


    /**
     * Skipped after a cancel, so a timeout that races with leaving the step doesn't bring up the
     * retry screen.
     */
    private void postRetry() {
        if (cancelled || uiHandler == null) {
            return;
        }
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.LinkStep.LINK_RETRY);
            }
        });
    }

    /**
     * Called from the polling timer thread. The device is stored on the activity right away, and
     * only the step change is posted to uiHandler.
     */
    private void onDeviceConnected(DeviceInfo device) {
        if (cancelled) {
            return;
        }
        ((LinkDeviceAddActivity) getActivity()).setDevice(device);
        if (uiHandler == null) {
            return;
        }
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.LinkStep.LINK_SUCCESS);
            }
        });
    }

    @Override
    public synchronized void update(Observable observable, Object data) {
        if (!(data instanceof LinkEvents.LinkEvent)) {
            return;
        }
        LinkEvents.LinkEvent event = (LinkEvents.LinkEvent) data;
        LinkStatus status = event.getStatus();
        boolean b = deviceOnline.get();
        if (status == LinkStatus.DEVICE_ON_LINE && !b) {
            Map<String, String> map = event.getDetails();
            final String bigmo_uuid = map.get("UUID");
            Log.i("MUZO-UI", "bigmo_uuid: " + bigmo_uuid);
            final String ip = map.get("IP");
            deviceOnline.set(true);
            // Stops sending and removes this observer, so no further events reach this fragment
            // for the current attempt.
            stopLinking();
            IpRegistry.register(ip);
            Logger.info("\u6536\u5230\u8bbe\u5907IP\uff0c\u5173\u95ed  uitimer");
            if (searchTimer != null) {
                searchTimer.cancel();
                searchTimer = null;
            }

            //直接进下一步
            if (AppConfig.skipOnlineCheck) {
                cancelUiTimer();
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        LinkSuccessFragment f = new LinkSuccessFragment();
                        f.setDeviceId(ip);
                        f.setDeviceUuid(bigmo_uuid);
                        ((LinkDeviceAddActivity) getActivity()).showFragment(f, true);
                    }
                });
            } else {
                postCheckDevice(ip, bigmo_uuid);
            }
        }
    }

    /**
     * Sends a UPnP search for all targets through the application's control point; nothing is sent
     * while the service is null.
     */
    private void searchDevices() {
        AndroidUpnpService upnpService = WAApplication.instance.upnpService;
        if (upnpService != null) {
            upnpService.getControlPoint().search(new org.teleal.cling.model.c.d.STAllHeader());
        }
    }

    /**
     * Cancels searchTimer without nulling it. It stops and releases the linker but keeps the
     * static reference; callers that need a new linker null it themselves. It may run on the timer
     * thread.
     */
    private void stopLinking() {
        LinkEvents.getInstance().deleteObserver(this);
        if (searchTimer != null) {
            searchTimer.cancel();
        }

        // stop link
        if (smartLinker != null) {
            smartLinker.stop();
            smartLinker.stopReceiving();
            smartLinker.stopSending();
            smartLinker.release();
        }
    }

    /**
     * Sets both texts to black before applyTheme applies the theme colours.
     */
    private void resetTextColors() {
        wifiNameView.setTextColor(Color.BLACK);
        warningView.setTextColor(Color.BLACK);
    }
}
