/*
 * Runs a step-by-step device-linking wizard that shows one step fragment at a time in the
 * vlink_add_frame container. Callers pass a LinkStep to showStep. showStep sets the static
 * isSettingMode flag, builds the matching fragment according to AppConfig flags and the Android
 * version, and swaps it in on the UI thread. The launch intent's extras choose the first step.
 * Public static fields carry link names, the chosen network and speaker, and scan data between
 * steps. Wi-Fi broadcasts from the registered receiver go only to the fragment currently in the
 * frame. The back key's behaviour also depends on which fragment is there.
 */
package com.galsaza.view.pagesmsccontent.easylink;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.WifiNetwork;
import com.wiimu.util.Logger;
import com.galsaza.utils.statusbar.StatusBarHelper;
import com.galsaza.view.devsetting.creative.DeviceRenameFragment;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.easylink.direct.ChooseNetworkFragment;
import com.galsaza.view.pagesmsccontent.easylink.direct.DirectAlmostDoneFragment;
import com.galsaza.view.pagesmsccontent.easylink.direct.DirectConnectFailedFragment;
import com.galsaza.view.pagesmsccontent.easylink.direct.DirectConnectSuccessFragment;
import com.galsaza.view.pagesmsccontent.easylink.direct.DirectDeviceListFragment;
import com.galsaza.view.pagesmsccontent.easylink.direct.DirectNoDeviceFragment;
import com.galsaza.view.pagesmsccontent.easylink.direct.DirectSelectDeviceFragment;
import com.galsaza.view.pagesmsccontent.easylink.setup.InputPasswordFragment;
import com.galsaza.view.pagesmsccontent.easylink.setup.LinkStepFragment;
import com.galsaza.view.pagesmsccontent.easylink.setup.SearchingFragment;
import com.galsaza.view.pagesmsccontent.easylink.wifisetup.WifiSelectFragment;
import com.galsaza.view.pagesmsccontent.easylink.wifisetup.DeviceSearchFragment;
import com.galsaza.view.pagesmsccontent.easylink.wifisetup.LinkWifiSettingFragment;
import com.galsaza.view.pagesmsccontent.easylink.wifisetup.LinkFailedFragment;
import com.galsaza.view.pagesmsccontent.easylink.wifisetup.Link2p4gFragment;
import com.galsaza.view.pagesmsccontent.easylink.wifisetup.LinkCancelFragment;
import com.galsaza.view.pagesmsccontent.easylink.wifisetup.LinkHelpFragment;
import com.galsaza.view.pagesmsccontent.easylink.wifisetup.LinkPasswordFragment;
import com.galsaza.view.pagesmsccontent.easylink.wifisetup.LinkRetryFragment;
import com.galsaza.view.pagesmsccontent.easylink.wifisetup.NoWifiFragment;
import com.galsaza.view.pagesmsccontent.easylink.wifisetup.SpeakerCompatibleFragment;
import com.galsaza.view.pagesmsccontent.easylink.wifisetup.WifiPasswordFragment;
import com.galsaza.view.pagesmsccontent.easylink.wifisetup.WpsConnectFragment;

import app.core.AppConfig;

@TargetApi(19)
public class LinkDeviceAddActivity extends FragmentActivity {
    /**
     * These public static fields are shared by every step fragment and outlive a single activity
     * instance. Of them, onCreate writes only linkStage and, on some launches, isLinkLoaderLaunch.
     */
    public static String linkName = "";
    public static String linkDesc = "";
    /**
     * When true, a launch carrying the LinkLoader extra still sets isLinkLoaderLaunch but skips
     * choosing a first step, so the frame stays empty until showStep is called elsewhere.
     */
    public static boolean isFromLinkLoader = false;
    // true when started with the "LinkLoader" extra
    public static boolean isLinkLoaderLaunch = false;
    /**
     * Written by updateSettingMode on every showStep call. It is true only for
     * LINK_DEVICES_SETTING, LINK_NEW_DEVICES_SETTING, LINK_SET_CONNECT_NETWORK and
     * LINK_NEW_SET_CONNECT_NETWORK.
     */
    public static boolean isSettingMode;
    public static int linkStage;
    public static String linkSsid = "";
    public static boolean isConnectingFlag;
    /**
     * These four start null and nothing in this class assigns them, so any reader must handle
     * null.
     */
    public static WifiNetwork selectedNetwork = null;
    public static WifiNetwork selectedSpeaker = null;
    public static ScanResult scanResult = null;
    public static WifiInfo wifiInfo = null;
    public static boolean isAlexaFlow = false;
    public String ssidName = "";
    public String passwordText = "";
    /**
     * Holds the launch intent only when it carried the ConnectNetwork extra; otherwise it stays
     * null.
     */
    private Intent connectNetworkIntent;
    private DeviceInfo device;
    private int permissionRequestCount = 0;
    /**
     * Time in milliseconds of the last back press that showed the exit toast. It starts at 0, so
     * the first press always lands outside the two-second window, and it is reset to 0 after an
     * exit.
     */
    long lastBackPressTime = 0;
    /**
     * Makes registerWifiReceiver register the receiver at most once per instance.
     */
    private boolean isReceiverRegistered = false;

    /**
     * Dispatches on the action string, which must equal exactly one of the two strings added to
     * the filter in registerWifiReceiver.
     */
    BroadcastReceiver wifiReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("wifi  connected")) {
                onWifiConnected();
            } else if (action.equals("wifi disconnected")) {
                onWifiDisconnected();
            }
        }
    };
    /**
     * Set by setLinkName and kept per instance, separate from the static linkName.
     */
    private String pendingLinkName = "";
    private boolean isNotified = false;

    /**
     * Sets up the status bar and the receiver before choosing the first step from the extras. The
     * extras are checked in the order LinkLoader, ConnectNetwork, zipcode, isAlexaLanguage, so the
     * first one present wins. Every first step is shown with isPush false, so it is not on the
     * back stack.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_link_add);
        // Reset on each creation because the static field would otherwise keep its value from an
        // earlier visit.
        linkStage = 0;
        setupStatusBar();
        registerWifiReceiver();
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("LinkLoader")) {
                isLinkLoaderLaunch = true;
                if (!isFromLinkLoader) {
                    // Expects the LinkLoader extra to hold a string. Exactly "no wifi" opens the
                    // no-Wi-Fi step; any other text opens the device search.
                    String str = intent.getStringExtra("LinkLoader");
                    if (str.equals("no wifi")) {
                        showStep(LinkStep.LINK_NOWIFI, false);
                    } else {
                        showStep(LinkStep.LINK_DEVICES_SEARCH, false);
                    }
                }
            } else if (intent.hasExtra("ConnectNetwork")) {
                showStep(LinkStep.LINK_NEW_SET_CONNECT_NETWORK, false);
                connectNetworkIntent = intent;
            } else if (intent.hasExtra("zipcode")) {
                showStep(LinkStep.LINK_ZIP_CODE, false);
            } else if (intent.hasExtra("isAlexaLanguage")) {
                // LINK_ALEXA_LANGUAGE maps to no fragment in createStepFragment, so this launch
                // leaves the frame empty.
                showStep(LinkStep.LINK_ALEXA_LANGUAGE, false);
            } else {
                isLinkLoaderLaunch = false;
                // With direct linking disabled, a launch with none of the known extras shows no
                // step.
                if (AppConfig.directLinkEnabled) {
                    showStep(LinkStep.LINK_DIRECT_DEVICE_LIST, false);
                }
            }
        }
    }

    /**
     * Request code 1 is the storage request; once it is granted, the log file is set up. Code 2,
     * the location request, gets nothing beyond the superclass call.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // The length is checked first because an interrupted permission request delivers
                // empty arrays.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Logger.initLogFile(this);
                }
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Runs on every resume. It either asks for storage access, with the answer arriving in
     * onRequestPermissionsResult, or, if access is already granted, initialises the log file at
     * once. The location request follows in both cases.
     */
    private void requestWriteStoragePermission() {
        int writeStorage_permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writeStorage_permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(LinkDeviceAddActivity.this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, 1);
        } else {
            Logger.initLogFile(this);
        }
        requestLocationPermission();
    }

    /**
     * Asks for coarse location with request code 2 when it is not yet granted. Either outcome is
     * only logged here.
     */
    private void requestLocationPermission() {
        int location_permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        if (location_permission != PackageManager.PERMISSION_GRANTED) {
            Log.i("PERMISSIONPERMISSION", "PERMISSION NOT GRANTED");
            ActivityCompat.requestPermissions(LinkDeviceAddActivity.this, new String[]{
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    },
                    2);
        } else {
            Log.i("PERMISSIONPERMISSION", "PERMISSION GRANTED");
        }

    }

    /**
     * Because the checks run on each resume, a denied permission is asked for again whenever the
     * user returns to this screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        requestWriteStoragePermission();
        ((WAApplication) this.getApplication()).onActivityResumed();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration made in onCreate.
        unregisterWifiReceiver();
    }

    /**
     * When the back stack is not empty, a LinkStepFragment other than SearchingFragment either
     * gets the double-press exit (failed, no-Wi-Fi and device-search steps) or handles back
     * itself. Otherwise the frame is checked again: searching, device-search and no-Wi-Fi steps
     * use the double-press exit, and the password and direct device list fragments handle back
     * themselves, with result left false. Other keys go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        switch (keyCode){
            case KeyEvent.KEYCODE_BACK:
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.vlink_add_frame);
                    if (fragment instanceof LinkStepFragment && !(fragment instanceof SearchingFragment)) {
                        if (fragment instanceof LinkFailedFragment || fragment instanceof NoWifiFragment || fragment instanceof DeviceSearchFragment) {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                // a second back press within two seconds closes the activity
                                long timeMillis = System.currentTimeMillis();
                                // Example: a press at 10000 ms stores the time and shows the
                                // toast. A press at 11500 ms is 1500 ms later, within 2000, so
                                // exitRequested is set and the activity finishes. A press at 12500
                                // ms would instead store a new start time.
                                if (timeMillis - lastBackPressTime <= 2000) {
                                    WAApplication.instance.exitRequested = true;
                                    lastBackPressTime = 0;
                                    finish();
                                } else {
                                    lastBackPressTime = timeMillis;
                                    WAApplication.instance.showToast(this, true,
                                            getString(R.string.app_exit_twice_clicked));
                                }
                                return true;
                            }
                        } else {
                            ((LinkStepFragment) fragment).onBackPressed();
                            return true;
                        }
                    }
                }
                // Reached with an empty back stack, for example on a first step shown with isPush
                // false, or with a fragment not handled by the block above.
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.vlink_add_frame);

                if (fragment instanceof SearchingFragment || fragment instanceof DeviceSearchFragment || fragment instanceof NoWifiFragment) {
                    long timeMillis = System.currentTimeMillis();
                    if (timeMillis - lastBackPressTime <= 2000) {
                        WAApplication.instance.exitRequested = true;
                        lastBackPressTime = 0;
                        finish();
                    } else {
                        lastBackPressTime = timeMillis;
                        WAApplication.instance.showToast(this, true,
                                getString(R.string.app_exit_twice_clicked));
                    }
                    result = true;
                } else if (fragment instanceof InputPasswordFragment){
                    ((InputPasswordFragment) fragment).onBackPressed();
                } else if (fragment instanceof WifiPasswordFragment){
                    ((WifiPasswordFragment) fragment).onBackPressed();
                } else if (fragment instanceof DirectDeviceListFragment){
                    ((DirectDeviceListFragment) fragment).onBackPressed();
                }
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }

    private void updateSettingMode(LinkStep step) {
        switch (step) {
            case LINK_DEVICES_SETTING:
                isSettingMode = true;
                break;
            case LINK_NEW_DEVICES_SETTING:
                isSettingMode = true;
                break;
            case LINK_SET_CONNECT_NETWORK:
                isSettingMode = true;
                break;
            case LINK_NEW_SET_CONNECT_NETWORK:
                isSettingMode = true;
                break;
            default:
                isSettingMode = false;
                break;
        }
    }

    /**
     * Always pushes the new fragment onto the back stack, like showStep(step, true).
     */
    public void showStep(LinkStep step) {
        updateSettingMode(step);
        showFragment(createStepFragment(step), true);
    }

    public void showStep(LinkStep step, boolean isPush) {
        updateSettingMode(step);
        showFragment(createStepFragment(step), isPush);
    }

    /**
     * Posts the change to the UI thread, so callers on worker threads may use it. A null fragment,
     * as returned for unmapped steps, changes nothing. replace removes whatever is in
     * vlink_add_frame. commitAllowingStateLoss lets the commit run even after the activity state
     * has been saved, though the change may then not be restored.
     */
    public void showFragment(Fragment fragment, boolean isPush) {
        runOnUiThread(() -> {
            if (fragment != null) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                if (transaction != null) {
                    transaction.replace(R.id.vlink_add_frame, fragment);
                    if (isPush) {
                        transaction.addToBackStack(null);
                    }
                    transaction.commitAllowingStateLoss();
                }
            }
        });
    }

    /**
     * Builds a new fragment for each call. AppConfig.useWifiSetupFlow chooses between the
     * wifisetup screens and the others. Android 8.0 (API 26) or later gets the direct2 variants of
     * the select-device and almost-done fragments. Steps with no case, such as LINK_YZ_OK, and
     * LINK_ALEXA_LANGUAGE return null.
     */
    private Fragment createStepFragment(LinkStep step) {
        Fragment fragment = null;
        switch (step) {
            case LINK_DEVICES_SETTING:
                if (AppConfig.useWifiSetupFlow) {
                    fragment = new LinkWifiSettingFragment();
                } else {
                    fragment = new LinkCancelFragment();
                }
                break;
            case LINK_SET_CONNECT_NETWORK:
            case LINK_NEW_SET_CONNECT_NETWORK:
                if (AppConfig.useWifiSetupFlow)
                    fragment = new WifiSelectFragment();
                break;
            // With useWifiSetupFlow off, LINK_STEP_WPS, LINK_INPUT_PWD and LINK_STEP_DEVICE_CONFIG
            // fall through the cases below into the LINK_STEP_NULL case, so the caller gets an
            // IllegalArgumentException.
            case LINK_STEP_WPS:
                if (AppConfig.useWifiSetupFlow) {
                    fragment = new WpsConnectFragment();
                    break;
                }
                // falls through
            case LINK_INPUT_PWD:
                if (AppConfig.useWifiSetupFlow) {
                    fragment = new WifiPasswordFragment();
                    break;
                }
                // falls through
            case LINK_STEP_DEVICE_CONFIG:
                if (AppConfig.useWifiSetupFlow) {
                    fragment = new LinkPasswordFragment();
                    break;
                }
                // falls through
            case LINK_STEP_NULL:
                throw new IllegalArgumentException("not implements null");
            case LINK_SUCCESS:
                fragment = new DeviceRenameFragment();
                break;
            // With the flag on, this shows the retry screen just as LINK_RETRY does; with it off,
            // it falls through to LinkFailedFragment.
            case LINK_FAILED:
                if (AppConfig.useWifiSetupFlow) {
                    fragment = new LinkRetryFragment();
                    break;
                }
                // falls through
            case LINK_DIRECT_FAILED:
                fragment = new LinkFailedFragment();
                break;
            // With the flag off, LINK_RETRY falls through to LINK_DEVICES_SEARCH and so shows
            // LinkCancelFragment.
            case LINK_RETRY:
                if (AppConfig.useWifiSetupFlow) {
                    fragment = new LinkRetryFragment();
                    break;
                }
                // falls through
            case LINK_DEVICES_SEARCH:
                if (AppConfig.useWifiSetupFlow)
                    fragment = new DeviceSearchFragment();
                else
                    fragment = new LinkCancelFragment();
                break;
            case LINK_USER_CANCEL:
                fragment = new LinkCancelFragment();
                break;
            case LINK_ZIP_CODE:
                fragment = new EnterZipFragment();
                break;
            case LINK_SPEAKER_COMPATIBLE:
                fragment = new SpeakerCompatibleFragment();
                break;
            // With direct linking enabled, this step shows the same select-device screen as
            // LINK_DIRECT_SELECT_DEVICE.
            case LINK_2P4G:
                if (AppConfig.directLinkEnabled) {
                    if (isAndroidOreoOrLater())
                        fragment = new com.galsaza.view.pagesmsccontent.easylink.direct2.DirectSelectDeviceFragment();
                    else
                        fragment = new DirectSelectDeviceFragment();
                } else {
                    fragment = new Link2p4gFragment();
                }

                break;
            case LINK_NOWIFI:
                fragment = new NoWifiFragment();
                break;
            case LINK_HELP:
                fragment = new LinkHelpFragment();
                break;
            case LINK_ALEXA_LANGUAGE:
                break;
            case LINK_DIRECT_DEVICE_LIST:
                fragment = new DirectDeviceListFragment();
                break;
            case LINK_DIRECT_SELECT_DEVICE:
                if (isAndroidOreoOrLater())
                    fragment = new com.galsaza.view.pagesmsccontent.easylink.direct2.DirectSelectDeviceFragment();
                else
                    fragment = new DirectSelectDeviceFragment();
                break;
            case LINK_DIRECT_CHOOSE_NETWORK:
                fragment = new ChooseNetworkFragment();
                break;
            case LINK_DIRECT_ALMOST_DONE:
                if (isAndroidOreoOrLater())
                    fragment = new com.galsaza.view.pagesmsccontent.easylink.direct2.DirectAlmostDoneFragment();
                else
                    fragment = new DirectAlmostDoneFragment();
                break;
            case LINK_DIRECT_CONNECT_FAILED:
                fragment = new DirectConnectFailedFragment();
                break;
            case LINK_DIRECT_CONNECT_SUCCESS:
                fragment = new DirectConnectSuccessFragment();
                break;
            case LINK_DIRECT_NO_DEVICE:
                fragment = new DirectNoDeviceFragment();
                break;
            default:
                break;
        }
        return fragment;
    }

    private boolean isAndroidOreoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP brings an existing MusicContentPagersActivity in the task to the
     * front and finishes the activities above it, this one included. The transition has no enter
     * animation and slides this screen out to the right.
     */
    public void goToMusicContent() {
        Intent it = new Intent(this, MusicContentPagersActivity.class);
        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(it);

        overridePendingTransition(0, R.anim.push_right_out);
    }

    private void registerWifiReceiver() {
        if (!isReceiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("wifi  connected");
            filter.addAction("wifi disconnected");
            registerReceiver(wifiReceiver, filter);
            isReceiverRegistered = true;
        }
    }

    /**
     * Checks the flag first, since unregistering a receiver that was never registered throws
     * IllegalArgumentException.
     */
    private void unregisterWifiReceiver() {
        if (isReceiverRegistered) {
            unregisterReceiver(wifiReceiver);
        }
    }

    /**
     * Only the fragment now in the frame receives the event, and only if it is a LinkStepFragment;
     * any other fragment ignores Wi-Fi changes.
     */
    public void onWifiConnected() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.vlink_add_frame);
        if (fragment != null) {
            if (fragment instanceof LinkStepFragment) {
                ((LinkStepFragment) fragment).onWifiConnected();
            }
        }
    }

    public void onWifiDisconnected() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.vlink_add_frame);
        if (fragment != null) {
            if (fragment instanceof LinkStepFragment) {
                ((LinkStepFragment) fragment).onWifiDisconnected();
            }
        }
    }

    /**
     * Names every wizard screen, and each constant carries a short text label. The LINK_YZ_
     * constants and every LINK_NEW_ constant except LINK_NEW_SET_CONNECT_NETWORK have no case in
     * createStepFragment. Showing them leaves the frame unchanged, though
     * showStep(LINK_NEW_DEVICES_SETTING) still sets isSettingMode to true.
     */
    public static enum LinkStep {
        LINK_ZIP_CODE("choose language of Alexa"), LINK_ALEXA_LANGUAGE(
                "choose language of Alexa"), LINK_YZ_STEP1("input pwd"), LINK_YZ_STEP2(
                ""), LINK_YZ_STEP3("link right now"), LINK_YZ_STEP4(
                "link failed and retry"), LINK_YZ_OK("link successful"), LINK_YZ_OK_THEN_DEVICES_STATUS(
                "link ok then access devices status"), LINK_YZ_RETRY(
                "link retry"), LINK_YZ_FAILED("link failed"), LINK_YZ_DEVICES_SEARCH(
                "device search for 2 seconds"), LINK_YZ_DEVICES_SETTING(
                "device setting"), LINK_YZ_SET_CONNECT_NETWORK("setting connect network"), LINK_STEP_WPS(
                ""), LINK_POWER_NOTICE("power notice"), LINK_DEVICE_MODE("device mode"), LINK_DEVICE_DROP_MODE(
                "device mode"), LINK_INPUT_PWD("input pwd"), LINK_STEP_DEVICE_CONFIG(
                "link config stop"), LINK_STEP_NULL("link failed and retry"), LINK_SUCCESS(
                "link successful"), LINK_RETRY("link retry"), LINK_FAILED(
                "link failed"), LINK_DIRECT_FAILED("link direct failed"), LINK_DEVICES_SEARCH(
                "device search for 2 seconds"), LINK_DEVICES_SETTING(
                "device setting"), LINK_SET_CONNECT_NETWORK("setting connect network"), LINK_SPEAKER_COMPATIBLE(
                "device compatible"), LINK_2P4G(""), LINK_USER_CANCEL("link user cancel"), LINK_NOWIFI(
                "please open wifi"), LINK_HELP("help"), LINK_NEW_STEP_PWD(
                "input password"), LINK_NEW_STEP_WPS(""), LINK_NEW_STEP_DEVICE_CONFIG(
                "link config stop"), LINK_NEW_STEP_NULL(
                "link failed and retry"), LINK_NEW_SUCCESS("link successful"), LINK_NEW_RETRY(
                "link retry"), LINK_NEW_FAILED("link failed"), LINK_NEW_DEVICES_SEARCH(
                "device search for 2 seconds"), LINK_NEW_DEVICES_SETTING(
                "device setting"), LINK_NEW_SET_CONNECT_NETWORK("setting connect network"), LINK_DIRECT_SELECT_DEVICE("direct select your device"), LINK_DIRECT_DEVICE_LIST("direct device list"), LINK_DIRECT_CHOOSE_NETWORK("direct choose your network"), LINK_DIRECT_ALMOST_DONE("direct almost done"), LINK_DIRECT_CONNECT_FAILED("direct connect failed"), LINK_DIRECT_CONNECT_SUCCESS("direct connect success"), LINK_DIRECT_NO_DEVICE("direct no device");

        private String description;

        LinkStep(String desc) {
            this.description = desc;
        }
    }

    public void setLinkName(String linkName) {
        pendingLinkName = linkName;
    }

    /**
     * Also publishes the device as the application's currentDevice, so code reading it there sees
     * the same object.
     */
    public void setDevice(DeviceInfo device) {
        this.device = device;
        WAApplication.instance.currentDevice = device;
    }

    public DeviceInfo getDevice() {
        return device;
    }

    /**
     * Sets or clears only the translucent-status bit in the window flags and keeps the other bits.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setStatusBarTranslucent(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    /**
     * isStatusBarTranslucent always returns false, so only the first branch runs: the window is
     * neither resized nor panned when the soft keyboard opens.
     */
    private void setupStatusBar() {
        if (!isStatusBarTranslucent()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        } else {
            if (Build.VERSION.SDK_INT >= 19) {
                setStatusBarTranslucent(true);
                StatusBarHelper statusBarHelper = new StatusBarHelper(this);
                statusBarHelper.setStatusBarEnabled(true);
                statusBarHelper.setNavigationBarEnabled(true);
                statusBarHelper.setStatusBarColor(0);
                statusBarHelper.setNavigationBarColor(0);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
    }

    public static boolean isStatusBarTranslucent() {
        return false;
    }

    /**
     * Does nothing while isStatusBarTranslucent returns false. The other branch would move the
     * first two children of rootView down by the status bar height, which needs a ViewGroup with
     * at least two children and an Activity as its context.
     */
    public static void translateHeaderMenu(View rootView) {
        if (isStatusBarTranslucent() && Build.VERSION.SDK_INT >= 19) {
            int statusBarSize = new StatusBarHelper((Activity) rootView.getContext()).getConfig().getTopInset(false);
            ((ViewGroup) rootView).getChildAt(0).setTranslationY(statusBarSize);
            ((ViewGroup) rootView).getChildAt(1).setTranslationY(statusBarSize);
        }
    }

    public void setNotified(boolean notified) {
        this.isNotified = notified;
    }

    public boolean isNotified() {
        return isNotified;
    }
}
