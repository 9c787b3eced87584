/*
 * Shows a device's information and settings screen as a sectioned list, and turns row taps,
 * switches and checkboxes into device requests. onCreate builds the views and the label map,
 * starts a status query and then wires the listeners. When the status arrives, buildItems turns it
 * into SettingItem rows keyed by small numbers, and the click, switch and checkbox listeners
 * dispatch on those keys. The shared WAApplication.instance.currentDevice is the target of most
 * requests, and a slave device is queried through its master. Most write actions end the screen
 * through finishAndReturn, either after a fixed three second delay or after the RetryTimer has
 * refreshed the device list a few times.
 */
package com.galsaza.view.pagesdevconfig;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import app.core.AppConfig;
import app.core.AppFlags;
import app.core.ThemeColors;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.adapter.DeviceSettingAdapter;
import com.galsaza.api.DeviceApi;
import com.galsaza.app.AppManager;
import com.galsaza.app.WAApplication;
import com.galsaza.autoplay.AutoPlayApi;
import com.galsaza.database.PasswordStore;
import com.galsaza.firmware.update.VersionFormatter;
import com.galsaza.http.StringResponseHandler;
import com.galsaza.internetaccess.InternetAccessCallback;
import com.galsaza.internetaccess.InternetAccessChecker;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.DeviceStatus;
import com.galsaza.model.SettingItem;
import com.galsaza.model.feature.FeatureChecker;
import com.galsaza.model.feature.FeatureFlags;
import com.galsaza.service.DeviceManager2;
import com.galsaza.utils.ActivityHelper;
import com.galsaza.utils.ByteUtils;
import com.galsaza.utils.FirmwareUpdateWithApp.FirmwareUpdateConfig;
import com.galsaza.utils.FirmwareUpdateWithApp.FirmwareUpdater2;
import com.galsaza.utils.LightingManager;
import com.galsaza.utils.PasswordValidator;
import com.galsaza.utils.WifiConfigManager;
import com.galsaza.utils.WifiUtils;
import com.galsaza.utils.silenceupgrade.SilenceUpgradeTime;
import com.galsaza.utils.silenceupgrade.SilenceUpgradeApi;
import com.galsaza.utils.silenceupgrade.SilenceUpgradePrefs;
import com.galsaza.view.alarm.util.StringUtils;
import com.galsaza.view.dialog.AlertDialog2;
import com.galsaza.view.dialog.ConfirmDialog;
import com.galsaza.view.dialog.HiddenSsidDialog;
import com.galsaza.view.dialog.ListPickerDialog;
import com.galsaza.view.dialog.LoadingDialog;
import com.galsaza.view.dialog.PasswordDialog;
import com.galsaza.view.pagesmsccontent.ContainerActivity;
import com.wiimu.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.Header;

/**
 * Registered with AppManager in onCreate and unregistered only in finishAndReturn. Click handling
 * is gated by loadSucceeded, so rows do nothing until a status query has succeeded at least once.
 */
public class AboutDeviceActivity extends Activity {

    View headerView;
    Button backButton = null;
    Button moreButton;
    TextView titleView = null;
    ListView listView = null;
    RelativeLayout contentLayout;
    DeviceSettingAdapter settingsAdapter = null;
    LoadingDialog loadingDialog;
    Handler handler = new Handler();
    AlertDialog2 restoreDialog;
    /**
     * The last status delivered by a successful query. requestDeviceInfo also copies it onto the
     * shared current device.
     */
    private DeviceStatus deviceStatus;
    /**
     * True when the latest status carried a non-empty silent upgrade time. It is recomputed on
     * each buildItems run for a non-slave when upgrades are enabled, and it decides whether the
     * upgrade time row appears.
     */
    private boolean upgradeAvailable;
    private int dialogStyle = 0;
    /**
     * Gates list taps: onItemClick ignores everything until a status query has succeeded, and a
     * failed reload turns taps off again.
     */
    private boolean loadSucceeded = false;
    public Context context;
    public Activity activity;

    /**
     * Rebuilt from scratch by each buildItems call and handed to the adapter. Click handlers read
     * rows back from the adapter, not from this field.
     */
    private List<SettingItem> items;
    /**
     * Maps a row key to its display label. fillLabels fills it once, before the first query, so
     * buildItems can look labels up. A key missing from the map gives a null label.
     */
    HashMap<Byte, String> labels = new HashMap<Byte, String>();

    /**
     * Application resources, assigned in initViews. applyDefaultTheme and editLanguage read this
     * field, so initViews must run before initPresenter.
     */
    private Resources resources = null;
    /**
     * Created in initPresenter. showSsidDialog stores the SSID and password pair in it before it
     * sends the new password.
     */
    PasswordStore configurator;
    private String tempText = "";

    /**
     * These hold the two parts of the silent upgrade time string after utcToLocal conversion.
     * setSilenceUpgrade writes them back, joined by a dash, when the feature is turned off.
     */
    private String upgradeVersion = "";
    private String upgradeBuild = "";
    private String upgradeTimeText = "";

    /**
     * The order of the three init calls matters: initViews creates the adapter that bindListeners
     * attaches to and the resources field that the theme code in initPresenter reads. initViews
     * also fires the first status query.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        activity = this;

        this.setContentView(R.layout.act_about_device);

        initViews();
        bindListeners();
        initPresenter();
        // Paired with the unregister call in finishAndReturn, which most write actions use to
        // leave the screen.
        AppManager.getInstance().register(this);
    }

    /**
     * Fills the given map with localized labels for each row key. The automatic upgrade key 19 and
     * the upgrade time key 20 are added only when AppConfig.upgradeEnabled is set, which is also
     * the only case in which buildItems creates those rows.
     */
    private void fillLabels(Map<Byte, String> map) {
        String labelAutoUpgrade = StringResources.get("devicelist_Automatic_Upgrade");
        String labelUpgradeTime = StringResources.get("devicelist_Upgrade_Time_Selection");
        String labelName = StringResources.get("devicelist_Speaker_Name");
        String labelVersion = StringResources.get("devicelist_Firmware_Version");
        String labelBoard = StringResources.get("Hardware Version");
        String labelIP = StringResources.get("Ethernet IP");
        String labelLanguage = StringResources.get("devicelist_Audio_Prompts_Language");
        String labelSave = StringResources.get("");
        String labelPassword = StringResources.get("devicelist_Wi_Fi_password");
        String labelPwdProtection = StringResources.get("devicelist_Add_Password_Protection");
        String labelRestore = StringResources.get("devicelist_Restore_Factory_Settings");
        String labelStatus = StringResources.get("devicelist_Wi_Fi_Status");
        String labelSSID = StringResources.get("devicelist_Device_SSID");
        String labelHotspot = StringResources.get("devicelist_Personal_Hotspot");
        String labelHide = StringResources.get("devicelist_Need_Hide_SSID");
        String labelUUID = StringResources.get("UUID");
        String labelDate = StringResources.get("devicelist_Build_Date");
        String labelMAC = StringResources.get("MAC");
        String labelSignal = StringResources.get("devicelist_Wi_Fi_Strength");
        String labelAutoPlay = StringResources.get("Networked automatic playback");

        map.put((byte) 0, labelName);
        map.put((byte) 13, labelSignal);
        map.put((byte) 3, labelVersion);
        map.put((byte) 2, labelBoard);
        map.put((byte) 6, labelIP);
        map.put((byte) 9, labelLanguage);
        map.put((byte) 5, labelSave);
        map.put((byte) 10, labelPassword);
        map.put((byte) 21, labelPwdProtection);
        map.put((byte) 11, labelRestore);
        map.put((byte) 8, labelStatus);
        map.put((byte) 1, labelSSID);
        map.put((byte) 15, labelHotspot);
        map.put((byte) 14, labelHide);
        map.put((byte) 4, labelUUID);
        map.put((byte) 7, labelDate);
        map.put((byte) 12, labelMAC);
        map.put((byte) 18, labelAutoPlay);

        if (AppConfig.upgradeEnabled) {
            map.put((byte) 19, labelAutoUpgrade);
            map.put((byte) 20, labelUpgradeTime);
        }

    }


    /**
     * Shows a blocking loader and queries the current device's status. The answer is handled in
     * requestDeviceInfo's callback, which hides the loader on both outcomes. It is called on start
     * and again after several setting changes, so the list is rebuilt from what the device
     * reports.
     */
    private void loadDeviceInfo() {
        final DeviceInfo device = WAApplication.instance.currentDevice;
        WAApplication.instance.showLoading(this, true, StringResources.get("devicelist_Please_wait"));

        // a slave is queried through its master
        if (device.role.equals("slave")) {
            // The master is found by the slave's masterId and used as the proxy, while the slave
            // itself is passed as the device the query is about.
            DeviceInfo master = DeviceManager2.getInstance().findDevice(device.masterId);
            requestDeviceInfo(master, device);
        } else {
            requestDeviceInfo(device, null);
        }

    }

    /**
     * Sends the status query to proxyDevice about realDevice, where realDevice is null when the
     * two are the same device. On success the work is posted to the UI thread: the status is
     * stored on this screen and on the shared current device, the loader is hidden and the rows
     * are rebuilt. On failure loadSucceeded is cleared, so list taps stay ignored.
     */
    private void requestDeviceInfo(DeviceInfo proxyDevice, final DeviceInfo realDevice) {
        DeviceApi.queryStatusVia(proxyDevice, realDevice, new DeviceApi.StatusCallback() {
            @Override
            public void onSuccess(String deviceUdn, final DeviceStatus status) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadSucceeded = true;
                        deviceStatus = status;
                        // Stored on the shared device as well, because the later handlers and
                        // parts of buildItems read currentDevice.status rather than deviceStatus.
                        WAApplication.instance.currentDevice.setStatus(status);
                        WAApplication.instance.showLoading(AboutDeviceActivity.this, false, null);
                        if (AppConfig.passwordHidden) {
                            buildItems(status);
                        } else {
                            buildItems(status);
                        }
                    }
                });

            }

            @Override
            public void onFailure(Throwable error) {
                loadSucceeded = false;
                WAApplication.instance.showLoading(AboutDeviceActivity.this, false, null);
            }
        });
    }

    /**
     * Maps a signal reading in dBm text to a percentage in three linear bands. A reading of -50 or
     * above gives 100, -80 to -51 gives 24 to 99, -90 to -81 gives 0 to 23, and anything lower
     * stays 0. Integer division truncates; for -65 the result is 24 + 15 * 26 / 10 = 24 + 39 = 63.
     * Non-numeric text makes parseInt throw, and buildItems catches that.
     */
    private int signalToPercent(String signalText) {
        int signal = Integer.parseInt(signalText);
        int percent = 0;

        if (signal >= -50) {
            percent = 100;
        } else if (signal >= -80) {
            // Upper band: each dB above -80 adds 2.6 points, so -80 gives 24 and -51 gives 24 + 29
            // * 26 / 10 = 24 + 75 = 99.
            percent = 24 + (signal + 80) * 26 / 10;
        } else if (signal >= -90) {
            // Lower band: it starts at 0 for -90 and reaches 9 * 26 / 10 = 23 at -81.
            percent = (signal + 90) * 26 / 10;
        }

        return percent;
    }

    /**
     * Turns a status into the full row list in display order. The sections are upgrade (only for
     * non-slaves with upgrades enabled), Wi-Fi status, hotspot and other information, and each
     * opens with a header row whose key is -1. Each data row is added only when its source field
     * is present, and slaves get read-only rows or no row for settings they cannot change. Any
     * exception while building aborts the whole rebuild, so the adapter keeps its previous rows.
     */
    private void buildItems(DeviceStatus status) {
        // A null status leaves the current rows untouched.
        if (status == null) {
            return;
        }

        try {
            String labelStatus = StringResources.get("devicelist_Wi_Fi_Status");
            String labelHotspot = StringResources.get("devicelist_Hotspot_Status");
            String labelOther = StringResources.get("devicelist_Other_Information");

            // A fresh list each time, so a rebuild never duplicates rows from the previous status.
            items = new ArrayList<>();
            DeviceInfo currentDevice = WAApplication.instance.currentDevice;
            if (AppConfig.upgradeEnabled && !currentDevice.role.equals("slave")) {
                // A non-empty silent upgrade time means an upgrade is scheduled. It decides
                // whether the key 20 time row is added below.
                if (!StringUtils.isEmpty(status.silenceUpgradeTime)) {
                    upgradeAvailable = true;
                } else {
                    upgradeAvailable = false;
                }

                String labelUpgrade = StringResources.get("devicelist_Upgrade");
                SettingItem item = new SettingItem();
                // Key -1 marks a section header. None of the listeners dispatch on it.
                item.key = -1;
                item.label = labelUpgrade;
                item.enabled = true;
                item.visible = true;
                items.add(item);

                // The automatic upgrade row. Its label comes from key 19, which fillLabels adds
                // under the same AppConfig flag that guards this block.
                SettingItem item0 = new SettingItem();
                item0.key = 19;
                item0.kind = 0;
                item0.enabled = true;
                if (upgradeAvailable) {
                    item0.value = "";
                } else {
                    item0.value = "";
                }
                item0.label = labels.get((byte) 19);
                items.add(item0);

                if (upgradeAvailable) {
                    // The time string is split on dashes and each part is converted by utcToLocal;
                    // a second part is optional. For a value A-B the row shows local(A) + "-" +
                    // local(B), and a value with no dash shows only local(A). The converted parts
                    // stay in fields for setSilenceUpgrade.
                    String[] array = status.silenceUpgradeTime.split("-");
                    upgradeVersion = SilenceUpgradeTime.utcToLocal(array[0]);
                    if (array.length > 1) {
                        upgradeBuild = SilenceUpgradeTime.utcToLocal(array[1]);
                    }

                    SettingItem item1 = new SettingItem();
                    item1.key = 20;
                    if (array.length > 1) {
                        item1.value = upgradeVersion + "-" + upgradeBuild;
                    } else {
                        item1.value = upgradeVersion;
                    }

                    item1.label = labels.get((byte) 20);
                    item1.visible = true;
                    item1.enabled = true;
                    // The row is marked kind 1, and a tap on key 20 opens the silent upgrade
                    // screen through onItemClick.
                    item1.kind = 1;
                    items.add(item1);
                }
            }
            {
                SettingItem item = new SettingItem();
                item.key = -1;
                item.label = labelStatus;
                item.enabled = true;
                item.visible = true;
                items.add(item);
            }

            // wifi status
            if (status.wifiSsid != null) {
                // Key 8 shows the connected Wi-Fi name, formatted by ByteUtils from the status
                // field.
                SettingItem item0 = new SettingItem();
                item0.key = 8;
                item0.value = ByteUtils.format(status.wifiSsid);
                // a slave shows its master's wifi id
                if (currentDevice != null && currentDevice.role.equals("slave")) {
                    String masterId = currentDevice.masterId;
                    DeviceInfo master = DeviceManager2.getInstance().findDevice(masterId);
                    // If the master is not in DeviceManager2's list, the slave keeps its own
                    // formatted value.
                    if (master != null) {
                        item0.value = master.ssid;
                    }
                }
                item0.label = labels.get((byte) 8);
                item0.visible = true;
                item0.enabled = true;
                items.add(item0);
            }

            // Both checks are needed: null skips the row, and empty text would make parseInt throw
            // inside signalToPercent.
            if (status.signalStrength != null) {
                if (!StringUtils.isEmpty(status.signalStrength)) {
                    SettingItem item = new SettingItem();
                    item.key = 13;
                    item.label = labels.get((byte) 13);
                    item.visible = true;
                    item.enabled = false;
                    // For example, a reading of -85 gives (5 * 26) / 10 = 13, shown as 13%.
                    int percent = signalToPercent(status.signalStrength);
                    item.value = percent + "%";
                    items.add(item);
                }
            }

            // IP
            if (currentDevice.ip != null) {
                // The IP comes from the device record, not from the status, so this row depends
                // only on the device having an address.
                SettingItem item = new SettingItem();
                item.key = 5;
                item.value = currentDevice.ip;
                item.label = labels.get((byte) 5);
                item.visible = true;
                item.enabled = true;
                items.add(item);
            }

            // MAC
            if (status.mac != null && status.mac.length() > 0) {
                // Skipped both for a null MAC and for empty MAC text.
                SettingItem item = new SettingItem();
                item.key = 12;
                item.value = status.mac;
                item.label = labels.get((byte) 12);
                item.visible = true;
                item.enabled = true;
                items.add(item);
            }

            // Hotspot status
            {
                SettingItem item = new SettingItem();
                item.key = -1;
                item.label = labelHotspot;
                item.enabled = true;
                item.visible = true;
                items.add(item);
            }

            // SSID of hotspot
            if (status.ssid != null) {
                SettingItem item = new SettingItem();
                item.visible = true;
                // The role test uses endsWith here, so any role ending in slave is treated as a
                // slave. Slaves get a disabled plain row. Others get kind 1 only when
                // AppConfig.ssidEditable is set, the same flag that editSsid checks before opening
                // its dialog.
                if (currentDevice.role.endsWith("slave")) {
                    item.kind = 0;
                    item.enabled = false;
                } else {
                    if (AppConfig.ssidEditable) {
                        item.kind = 1;
                    } else {
                        item.kind = 0;
                    }
                    item.enabled = true;
                }
                item.key = 1;
                item.value = status.ssid;
                item.label = labels.get((byte) 1);
                items.add(item);
            }

            // personal hotspot or hidden SSID
            if (!TextUtils.isEmpty(status.hotspot)) {
                // A non-empty hotspot field gives the key 15 row; otherwise a hidden-SSID value
                // gives the key 14 row. Both rows are handled by the adapter's check listener in
                // bindListeners. For a slave the row object is built but not added, so no row
                // appears.
                SettingItem item = new SettingItem();
                item.visible = true;
                if (currentDevice.role.endsWith("slave")) {
                    item.kind = 0;
                    item.enabled = false;
                } else {
                    item.value = status.hotspot;
                    item.kind = 0;
                    item.enabled = true;
                    item.key = 15;
                    item.label = labels.get((byte) 15);
                    items.add(item);
                }
            } else {
                if (status.hideSsid != null) {
                    SettingItem item = new SettingItem();
                    item.visible = true;
                    if (currentDevice.role.endsWith("slave")) {
                        item.kind = 0;
                        item.enabled = false;
                    } else {
                        if (WAApplication.instance.currentDevice != null) {
                            item.value = status.hideSsid;
                        }
                        item.kind = 0;
                        item.enabled = true;
                        item.key = 14;
                        item.label = labels.get((byte) 14);
                        items.add(item);
                    }
                }
            }

            // SSID Password
            if (!currentDevice.role.equals("slave")) {
                // Slaves get no password rows. With a hotspot value the key 10 Wi-Fi password row
                // is shown; without one the key 21 password protection row is shown instead. Both
                // rows need passwordProtection to be present.
                if (status.passwordProtection != null) {
                    if (!TextUtils.isEmpty(status.hotspot)) {
                        // The trimmed protection value travels as rawValue, and the key 10
                        // handlers pass it on to showSsidDialog.
                        String securityVal = status.passwordProtection.trim();

                        SettingItem item1 = new SettingItem();
                        item1.rawValue = securityVal;
                        if (securityVal.equals("0")) {
                        } else {
                        }
                        item1.label = labels.get((byte) 10);
                        // The password, SSID and hotspot values are read from the shared current
                        // device's status, which requestDeviceInfo set to this same status just
                        // before.
                        item1.value = WAApplication.instance.currentDevice.status.wifiPassword;
                        item1.kind = 1;
                        item1.key = 10;
                        item1.ssid = WAApplication.instance.currentDevice.status.ssid;
                        item1.hotspot = WAApplication.instance.currentDevice.status.hotspot;
                        item1.visible = true;
                        item1.enabled = true;
                        items.add(item1);
                    } else {

                        {
                            SettingItem item = new SettingItem();
                            item.label = labels.get((byte) 21);
                            item.key = 21;
                            item.value = status.passwordProtection;
                            item.enabled = true;
                            items.add(item);
                        }
                    }
                }

            }

            {
                SettingItem item = new SettingItem();
                item.key = -1;
                item.label = labelOther;
                item.enabled = true;
                item.visible = true;
                items.add(item);
            }

            // speaker name
            if (currentDevice.name.trim().length() == 0) {
                // A device name that is blank after trimming falls back to the hotspot SSID from
                // the status.
                SettingItem item = new SettingItem();
                item.key = 0;
                item.value = status.ssid;
                item.label = labels.get((byte) 0);
                item.visible = true;
                item.enabled = true;
                items.add(item);
            } else {
                SettingItem item = new SettingItem();
                item.key = 0;
                item.value = currentDevice.name;
                item.label = labels.get((byte) 0);
                item.visible = true;
                item.enabled = true;
                items.add(item);
            }

            // version of firmware
            if (status.firmwareVersion != null) {
                // The shown text is the formatted version plus a dot and the build when a build
                // exists. For example, a build of 12 appends .12, and an empty build appends
                // nothing.
                String version = VersionFormatter.format(status.firmwareVersion);
                String build = status.firmwareBuild;
                SettingItem item = new SettingItem();
                // Kind 2 is used when the device reports upgrade mode 1 or has an upgrade
                // available; otherwise the row is plain kind 0.
                if (currentDevice.status.getUpgradeMode() == 1 || currentDevice.status.hasUpgrade()) {
                    item.kind = 2;
                } else {
                    item.kind = 0;
                }
                item.key = 3;
                item.value = version + (StringUtils.isEmpty(build) ? "" : ("." + build));
                item.label = labels.get((byte) 3);
                item.visible = true;
                item.enabled = true;
                items.add(item);
            }

            // build date
            if (status.buildDate != null) {
                SettingItem item = new SettingItem();
                item.key = 7;
                item.value = status.buildDate;
                item.label = labels.get((byte) 7);
                item.visible = true;
                item.enabled = true;
                items.add(item);
            }

            // uuid
            if (status.uuid != null) {
                SettingItem item = new SettingItem();
                item.key = 4;
                item.value = status.uuid;
                item.label = labels.get((byte) 4);
                item.visible = true;
                item.enabled = true;
                items.add(item);
            }

            // language
            if (!currentDevice.role.equals("slave") && status.language != null) {
                // Only non-slaves that report a language get this row. A device whose language
                // mask has at most one bit shows that language's localized name; any other device
                // shows the raw code in upper case.
                SettingItem item = new SettingItem();
                item.key = 9;
                if (isSingleLanguageBit(currentDevice.status.languageMask)) {
                    item.value = languageName(currentDevice);
                } else {
                    item.value = status.language.toUpperCase();
                }

                item.label = labels.get((byte) 9);
                item.visible = true;
                // The row starts editable as kind 1. It becomes kind 0, which editItem ignores,
                // when languages are selectable but the mask has at most one bit, or when the
                // device is a custom project. visible is set just above and never cleared, so the
                // row is always added.
                item.kind = 1;

                if (AppConfig.languageSelectable && isSingleLanguageBit(currentDevice.status.languageMask)) {
                    item.kind = 0;
                }
                if (WifiUtils.isCustomProject(currentDevice)) {
                    item.kind = 0;
                }
                if (item.visible) {
                    item.enabled = true;
                    items.add(item);
                }
            }


            // built but not added to the list
            if (!currentDevice.role.equals("slave") && status.extraInfo != null) {
                SettingItem item = new SettingItem();
                item.key = 17;
                item.value = upgradeTimeText;
                // Key 17 is not put in the map by fillLabels, so this label is null.
                item.label = labels.get((byte) 17);
                item.visible = true;
                item.enabled = true;
                item.kind = 1;
            }


            // The restore factory settings row, shown only for non-slaves and under the same
            // passwordProtection check as the password rows. Its value is blank, and a tap on key
            // 11 opens the confirmation dialog.
            if (!currentDevice.role.equals("slave") && status.passwordProtection != null) {

                SettingItem item = new SettingItem();
                item.key = 11;
                item.value = "";
                item.kind = 1;
                item.label = labels.get((byte) 11);
                item.visible = true;
                item.enabled = true;
                items.add(item);
            }


            // Handing the new list to the adapter replaces everything the ListView shows.
            settingsAdapter.setItems(items);
        } catch (Exception e) {
            // Errors are only printed. The loader was already hidden before buildItems ran, so the
            // screen simply keeps its old rows.
            e.printStackTrace();
        }

    }

    /**
     * Looks up the views, creates the adapter and the dialogs, fills the label map and then starts
     * the first status query. fillLabels must run before loadDeviceInfo so that buildItems can
     * find the labels.
     */
    public void initViews() {
        resources = WAApplication.instance.getResources();

        // Created once and reused by confirmRestoreFactory, which replaces its listener on every
        // use.
        restoreDialog = new AlertDialog2(this);

        contentLayout = (RelativeLayout) this.findViewById(R.id.vcontent);
        headerView = this.findViewById(R.id.vheader);

        backButton = (Button) this.findViewById(R.id.vback);
        moreButton = (Button) this.findViewById(R.id.vmore);
        titleView = (TextView) this.findViewById(R.id.vtitle);

        listView = (ListView) this.findViewById(R.id.vlist);

        // The more button is made INVISIBLE rather than GONE, so it still takes its place in the
        // header layout.
        moreButton.setVisibility(View.INVISIBLE);
        initPlaceholder();

        titleView.setText(StringResources.get("devicelist_Speaker_Info"));
        // The adapter gets the application context rather than the activity.
        settingsAdapter = new DeviceSettingAdapter(this.getApplicationContext());
        listView.setAdapter(settingsAdapter);
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setCancelable(false);

        fillLabels(labels);

        loadDeviceInfo();
    }

    private void initPlaceholder() {

    }

    /**
     * Attaches the back button, the adapter's switch, checkbox, toggle and auto-play listeners,
     * and the row click handler. It needs settingsAdapter and listView, both created in initViews.
     */
    public void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Back closes the screen with the slide-out-right animation.
                AboutDeviceActivity.this.finish();
                overridePendingTransition(0, R.anim.push_right_out);
            }
        });

        settingsAdapter.setSwitchListener(new DeviceSettingAdapter.SwitchItemListener() {
            @Override
            public void onSwitchChanged(Switch v, boolean isChecked, SettingItem item) {

                // Key 10 opens the Wi-Fi password dialog whatever the switch state. Key 21 adds
                // password protection when turned on and removes it when turned off.
                if (item.key == 10) {
                    showSsidDialog(item.value, item.rawValue);
                } else if (item.key == 21) {
                    if (isChecked) {
                        editPassword(item);
                    } else {
                        clearPassword();
                    }
                }

            }
        });

        settingsAdapter.setCheckListener(new DeviceSettingAdapter.CheckItemListener() {
            @Override
            public void onCheckChanged(CheckBox v, boolean isChecked, SettingItem item) {
                // Works out a value from the row key and sends it through setHideSsid, which
                // reloads the list afterwards. Rows other than 14 and 15 resend the current
                // hideSsid value. After the request starts, key 14 shows a toast chosen by whether
                // the value is "0", and key 15 opens the password dialog when the value is "0" and
                // the device has no Wi-Fi password.
                DeviceInfo firstCurrentDev = WAApplication.instance.currentDevice;
                String enable = "";
                if (item.key == 14) {
                    if (firstCurrentDev.status.hideSsid.equals("0")) {
                        enable = "";
                    } else {
                        enable = "";
                    }
                } else if (item.key == 15) {
                    if (firstCurrentDev.status.hotspot.equals("0")) {
                        enable = "";
                    } else {
                        enable = "";
                    }
                } else {
                    enable = WAApplication.instance.currentDevice.status.hideSsid;
                }
                setHideSsid(enable);
                if (item.key == 14) {
                    String msg = enable.equals("0") ? StringResources.get("devicelist_The_speaker_s_SSID_is_not_hidden") : StringResources.get("devicelist_The_speaker_s_SSID_is_hidden");
                    WAApplication.instance.showToast(AboutDeviceActivity.this, true, msg);
                } else if (item.key == 15) {
                    if (enable.equalsIgnoreCase("0") && firstCurrentDev.status.wifiPassword.isEmpty()) {
                        showSsidDialog(item.value, item.rawValue);
                    }
                }
            }
        });

        settingsAdapter.setToggleListener(new DeviceSettingAdapter.ToggleItemListener() {
            @Override
            public void onToggle(CheckBox v, boolean isChecked, SettingItem item) {
                // Every toggle goes to setSilenceUpgrade, and the row itself is not checked.
                setSilenceUpgrade(isChecked);
            }
        });

        settingsAdapter.setAutoPlayListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DeviceInfo device = WAApplication.instance.currentDevice;
                if (device != null) {
                    // The checked state maps to "1" or "0". No handler is passed, so this screen
                    // does not react to the result.
                    String value = isChecked ? "1" : "0";
                    AutoPlayApi.setAutoPlay(device.ip, value, null);
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Until a status query has succeeded, taps are dropped. This covers the loading
                // period and any failed reload.
                if (!loadSucceeded) {
                    return;
                }

                // Rows are read from the adapter, so the position matches what is displayed.
                SettingItem item = settingsAdapter.getItems().get(position);
                switch (item.key) {
                    case 1:
                        editSsid(item);
                        break;
                    case 3:
                        // The device is looked up again by uuid in DeviceManager2. If none is
                        // found, or it reports no upgrade, promptFirmwareUpgrade returns false and
                        // the normal upgrade check runs instead.
                        DeviceInfo currentDevice = WAApplication.instance.currentDevice;
                        DeviceInfo master = DeviceManager2.getInstance().findDevice(currentDevice.uuid);
                        if (!promptFirmwareUpgrade(master)) {
                            checkFirmwareUpdate(currentDevice);
                        }
                        break;
                    case 9:
                        editItem(item);
                        break;
                    case 10:
                        // When AppConfig.passwordHidden is set, tapping the password row does
                        // nothing; the switch path in the switch listener still reaches
                        // showSsidDialog.
                        if (!AppConfig.passwordHidden) {
                            showSsidDialog(item.value, item.rawValue);
                        }
                        break;
                    case 11:
                        confirmRestoreFactory();
                        break;
                    case 20:
                        openSilenceUpgradeScreen();
                        break;
                }
            }
        });

    }

    /**
     * Sends the value to the device's IP and reloads the status after both success and failure, so
     * the rows are rebuilt from what the device reports.
     */
    void setHideSsid(String enable) {
        WifiUtils.setHideSSID(WAApplication.instance.currentDevice.ip, enable, new StringResponseHandler() {
            @Override
            public void handleSuccessText(String text) {
                super.handleSuccessText(text);
                Logger.log("" + text);
                loadDeviceInfo();
            }

            @Override
            public void handleFailure(Throwable error) {
                super.handleFailure(error);
                Logger.log(error.toString());
                loadDeviceInfo();
            }
        });
    }

    /**
     * Returns false without showing anything when the device is null or reports no upgrade.
     * Otherwise it shows an upgrade confirmation and returns true at once, before the user
     * answers. AppFlags.useConfirmDialog picks the dialog type. Accepting checks internet access
     * first: with access the device becomes current, the global updating flag is set, the upgrade
     * starts and an upgrade screen chosen by AppConfig opens. Without access the AP connection
     * screen opens, clearing the activities above it.
     */
    public boolean promptFirmwareUpgrade(DeviceInfo device) {
        if (device == null) {
            return false;
        }
        if (!device.status.hasUpgrade()) {
            return false;
        }

        Resources res = this.getResources();

        if (AppFlags.useConfirmDialog) {
            ConfirmDialog dialog = new ConfirmDialog(this);
            dialog.reset();
            dialog.setMessage(StringResources.get("Press confirm button to upgrade speaker"));
            dialog.setButtons(StringResources.get("evicelist_Upgrade"), StringResources.get("devicelist_Not_now"));
            // In this ConfirmDialog variant the negative callback starts the upgrade and the
            // positive one only closes. The AlertDialog2 variant below does the reverse.
            dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                @Override
                public void onNegative(Dialog confirmDialog) {
                    confirmDialog.dismiss();
                    InternetAccessChecker.checkInternetAccess(AboutDeviceActivity.this, device, new InternetAccessCallback() {
                        @Override
                        public void onResult(boolean internetAvailable) {
                            if (device != null) {
                                if (internetAvailable) {
                                    // The chosen device becomes the shared current device in both
                                    // branches before the next screen opens.
                                    WAApplication.instance.currentDevice = device;
                                    FirmwareUpdateConfig.isUpdating = true;
                                    FirmwareUpdater2.startUpgrade(device);
                                    if (AppConfig.useDeviceUpgradeScreen) {
                                        Intent intent = new Intent(AboutDeviceActivity.this, DeviceUpgradeActivity.class);
                                        startActivity(intent);
                                    } else {
                                        Intent intent = new Intent(AboutDeviceActivity.this, DeviceNewUpgradeActivity.class);
                                        startActivity(intent);
                                    }
                                } else {
                                    WAApplication.instance.currentDevice = device;
                                    Intent intent = new Intent(AboutDeviceActivity.this, DeviceConnectAPActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                }
                            }
                        }
                    });
                }

                @Override
                public void onPositive(Dialog confirmDialog) {
                    confirmDialog.dismiss();
                }
            });

            dialog.show();
        } else {
            final AlertDialog2 dialog = new AlertDialog2(this);
            dialogStyle = 0;
            dialog.setMessage(StringResources.get("Press confirm button to upgrade speaker"));
            dialog.showNegativeButton(true);
            dialog.showPositiveButton(true);
            dialog.setListener(new AlertDialog2.ConfirmDialogListener() {
                @Override
                public void onPositive(Dialog confirmDialog) {
                    confirmDialog.dismiss();
                    InternetAccessChecker.checkInternetAccess(AboutDeviceActivity.this, device, new InternetAccessCallback() {
                        @Override
                        public void onResult(boolean internetAvailable) {
                            if (device != null) {
                                if (internetAvailable) {
                                    WAApplication.instance.currentDevice = device;
                                    FirmwareUpdateConfig.isUpdating = true;
                                    FirmwareUpdater2.startUpgrade(device);
                                    if (AppConfig.useDeviceUpgradeScreen) {
                                        Intent intent = new Intent(AboutDeviceActivity.this, DeviceUpgradeActivity.class);
                                        startActivity(intent);
                                    } else {
                                        Intent intent = new Intent(AboutDeviceActivity.this, DeviceNewUpgradeActivity.class);
                                        startActivity(intent);
                                    }
                                } else {
                                    WAApplication.instance.currentDevice = device;
                                    Intent intent = new Intent(AboutDeviceActivity.this, DeviceConnectAPActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                }
                            }
                        }
                    });
                }


                @Override
                public void onNegative(Dialog confirmDialog) {
                    confirmDialog.dismiss();
                }
            });

            dialog.show();
        }

        return true;
    }


    /**
     * Creates the password store, initializes ActivityHelper with this activity and applies the
     * theme. It runs after initViews because the theme code reads the views and the resources
     * field.
     */
    public void initPresenter() {
        configurator = new PasswordStore(this);

        ActivityHelper.init(this);

        applyDefaultTheme();
    }

    /**
     * Each view is null-checked before it is colored. The back icon tint is applied only when both
     * the drawable and backButton exist.
     */
    private void applyThemeColors() {
        if (headerView != null) {
            headerView.setBackgroundColor(ThemeColors.sliderAccent);
        }
        if (titleView != null) {
            titleView.setTextColor(ThemeColors.sliderText);
        }
        if (contentLayout != null) {
            contentLayout.setBackgroundColor(ThemeColors.buttonText);
        }
        // The back icon is mutated before it is tinted. The tint list is built from the slider
        // text and inactive gray theme colors.
        Drawable tintBack = StringResources.mutateDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.select_icon_menu_back));
        DrawableCompat.setTintList(tintBack, StringResources.tintColor(ThemeColors.sliderText, ThemeColors.inactiveGray));
        if (tintBack != null && backButton != null) {
            backButton.setBackground(tintBack);
        }
    }

    /**
     * Applies the theme colors first and then overrides the header and content backgrounds with
     * fixed resource colors. Only the title text and the back icon keep the theme values.
     */
    private void applyDefaultTheme() {
        applyThemeColors();
        if (headerView != null) {
            headerView.setBackgroundColor(getResources().getColor(R.color.color_25252F));
        }
        if (contentLayout != null) {
            contentLayout.setBackgroundColor(resources.getColor(R.color.color_17171A));
        }
    }

    /**
     * Opens a full-screen password dialog for the device's network. The SSID used is the current
     * device's ssid, read when the dialog opens; the two arguments are not read. A valid password
     * is saved in the password store and sent with setNetwork. On success the phone's stored Wi-Fi
     * configuration for that SSID is removed, and after either outcome the screen finishes on the
     * UI thread.
     */
    void showSsidDialog(String currentSsid, String currentPasswordStr) {
        HiddenSsidDialog passwordDialog;

        String oldSSid = WAApplication.instance.currentDevice.ssid;
        passwordDialog = new HiddenSsidDialog(this);
        passwordDialog.setListener(new HiddenSsidDialog.HiddenSsidDialogListener() {

            @Override
            public void onConfirm(Dialog dialog, String password) {
                // PasswordValidator decides whether the password is valid. On rejection the toast
                // asks for a length of at least eight characters, and nothing is sent.
                if (PasswordValidator.isValid(password)) {
                    final String ssid = oldSSid;
                    WAApplication.instance.showLoading(AboutDeviceActivity.this, true, StringResources.get("Configuring speake"));
                    // Saved locally before the request, so the pair is kept even if the request
                    // fails.
                    configurator.save(ssid, password);
                    DeviceApi.setNetwork(WAApplication.instance.currentDevice, password, new StringResponseHandler() {

                        @Override
                        public void handleSuccessText(String text) {
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            // On failure finishing is posted to the UI thread through the stored
                            // activity reference, the same way as on success.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    finishAndReturn();
                                }
                            });
                        }

                        @Override
                        public void handleFailure(Throwable error) {
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            removeConfig();
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    finishAndReturn();
                                }
                            });
                        }
                    });
                } else {
                    WAApplication.instance.showToast(AboutDeviceActivity.this, true, StringResources.get("adddevice_Password_length_needs_to_be_at_least_8"));
                }
                // The dialog closes whether or not the password was accepted.
                dialog.dismiss();
            }

            @Override
            public void onNoPassword(Dialog dialog) {
                // an empty password is refused when confirm dialogs are used
                if (AppFlags.useConfirmDialog) {
                    WAApplication.instance.showToast(AboutDeviceActivity.this, true, AboutDeviceActivity.this.getString(R.string.The_password_can_not_be_empty));
                }
                else {
                    // Without the confirm flag an empty password is saved and sent. No response
                    // handler is passed, so the screen waits a fixed three seconds, hides the
                    // loader and finishes. Only this branch dismisses the dialog; the refusing
                    // branch leaves it open.
                    final String ssid = oldSSid;
                    WAApplication.instance.showLoading(AboutDeviceActivity.this, true, StringResources.get("Configuring speaker"));
                    configurator.save(ssid, "");
                    DeviceApi.setNetwork(WAApplication.instance.currentDevice,
                                         "");
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            WAApplication.instance.showLoading(AboutDeviceActivity.this, false, null);
                            finishAndReturn();
                        }
                    }, 3000L);
                    dialog.dismiss();
                }
            }

            @Override
            public void onCancel(Dialog dialog) {
                dialog.dismiss();
            }

        });
        passwordDialog.show();

        // After show(), the dialog window is resized to the full display width and height.
        Display display = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams p = passwordDialog.getWindow().getAttributes(); // 获取对话框当前的参数值
        p.width = display.getWidth();
        p.height = display.getHeight();
        passwordDialog.getWindow().setAttributes(p);
    }

    /**
     * Created lazily by removeConfig the first time it is needed.
     */
    WifiConfigManager wConfigStore = null;

    /**
     * Removes the phone's saved Wi-Fi configuration whose SSID matches the current device's ssid.
     */
    private void removeConfig() {
        if (wConfigStore == null) {
            wConfigStore = new WifiConfigManager(WAApplication.instance);
        }
        Log.i("MUZO-UI", "AboutDev Activity delete wConfig");
        wConfigStore.removeNetwork(WAApplication.instance.currentDevice.ssid);
    }

    /**
     * When the status reports upgrade mode 1, it shows a new-version dialog. Accepting marks the
     * prompt as notified, starts the upgrade, opens an upgrade screen and finishes this one;
     * declining only marks it notified. Any other mode asks the device to start an update check
     * instead.
     */
    void checkFirmwareUpdate(final DeviceInfo device) {
        if (device.status.getUpgradeMode() == 1) {
            if (AppFlags.useConfirmDialog) {
                // Both s and t read firmwareBuild, so t ends up as the build unless the build is
                // empty or "0", in which case it becomes empty. For example, a latest version
                // formatted as V with build 7 shows V.7, and with build 0 it shows V.
                String s = device.status.firmwareBuild;
                String t = device.status.firmwareBuild;
                if (StringUtils.isEmpty(t) ||
                    t.equals("0")) {
                    if (!StringUtils.isEmpty(s) &&
                        !s.equals("0")) {
                        t = s;
                    } else {
                        t = "";
                    }
                }
                ConfirmDialog dialog = new ConfirmDialog(this);
                dialog.reset();
                dialog.setMessage(StringResources.get("devicelist_Find_new_version") +
                                  "\n" +
                                  VersionFormatter.format(WAApplication.instance.currentDevice.status.latestVersion) +
                                  (StringUtils.isEmpty(t) ? "" : ".") +
                                  t);
                dialog.setButtons(
                    StringResources.get("devicelist_Upgrade"),
                    StringResources.get("devicelist_Not_now")
                );

                dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {

                    @Override
                    public void onPositive(Dialog confirmDialog) {
                        confirmDialog.dismiss();
                        WAApplication.instance.currentDevice.status.setUpgradeNotified(true);
                    }

                    @Override
                    public void onNegative(Dialog confirmDialog) {
                        confirmDialog.dismiss();
                        WAApplication.instance.currentDevice.status.setUpgradeNotified(true);

                        FirmwareUpdater2.startUpgrade(device);
                        if (AppConfig.useDeviceUpgradeScreen) {
                            Intent intent = new Intent(AboutDeviceActivity.this, DeviceUpgradeActivity.class);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(AboutDeviceActivity.this, DeviceNewUpgradeActivity.class);
                            startActivity(intent);
                        }
                        finish();
                        overridePendingTransition(0, R.anim.push_right_out);

                    }
                });
                dialog.show();
            } else {
                final AlertDialog2 dialog = new AlertDialog2(this);
                // The button order here is Not now, then Upgrade, and onPositive is the upgrade
                // path. The message shows only the formatted latest version, with no build suffix.
                dialog.setButtons(StringResources.get("devicelist_Not_now"),
                                  StringResources.get("devicelist_Upgrade"));
                dialog.setMessage(
                        StringResources.get("devicelist_Find_new_version") +
                                "  " +
                                VersionFormatter.format(WAApplication.instance.currentDevice.status.latestVersion));
                dialogStyle = 0;
                dialog.setListener(new AlertDialog2.ConfirmDialogListener() {
                    @Override
                    public void onPositive(Dialog confirmDialog) {
                        dialog.dismiss();
                        WAApplication.instance.currentDevice.status.setUpgradeNotified(true);

                        FirmwareUpdater2.startUpgrade(device);
                        if (AppConfig.useDeviceUpgradeScreen) {
                            Intent intent = new Intent(AboutDeviceActivity.this, DeviceUpgradeActivity.class);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(AboutDeviceActivity.this, DeviceNewUpgradeActivity.class);
                            startActivity(intent);
                        }
                        finish();
                        overridePendingTransition(0, R.anim.push_right_out);
                    }


                    @Override
                    public void onNegative(Dialog confirmDialog) {
                        dialog.dismiss();
                        WAApplication.instance.currentDevice.status.setUpgradeNotified(true);
                    }
                });

                dialog.show();
            }
        } else {
            DeviceApi.startCheck(WAApplication.instance.currentDevice);
        }
    }

    /**
     * Used for the language row. Kind 0 rows are read-only and return at once. With
     * languageSelectable the picker opens. Otherwise a text input dialog, prefilled with the
     * current value, sends whatever is typed as the language, shows a loader and closes the screen
     * after three seconds without waiting for the device.
     */
    void editItem(SettingItem item) {
        if (item.kind == 0) {
            return;
        }
        final String oldVal = item.value;

        if (AppConfig.languageSelectable == true) {
            editLanguage(oldVal);
        } else {
            HiddenSsidDialog dialog = new HiddenSsidDialog(this);

            dialog.setInput(oldVal);

            dialog.setListener(new HiddenSsidDialog.HiddenSsidDialogListener() {

                @Override
                public void onCancel(Dialog dialog) {
                    dialog.dismiss();
                }

                @Override
                public void onConfirm(Dialog dialog, String name) {
                    WAApplication.instance.showLoading(AboutDeviceActivity.this, true, StringResources.get("Configuring speaker"));
                    DeviceApi.setLanguage(WAApplication.instance.currentDevice, name);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            WAApplication.instance.showLoading(AboutDeviceActivity.this, false, null);
                            finishAndReturn();
                        }
                    }, 3000L);
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    /**
     * Builds a picker with one entry per language that the device's language mask supports, each
     * tested by index with FeatureChecker. Choosing an entry calls changeLanguage unless the entry
     * equals the current value. A mask of 0 or with a single bit returns before anything is shown,
     * since there is nothing to choose.
     */
    private void editLanguage(final String oldVal) {
        final DeviceInfo currentDevice = WAApplication.instance.currentDevice;
        if (currentDevice == null)
            return;
        // The dialog is built before the mask check, so an early return just drops it unshown.
        ListPickerDialog dialog = new ListPickerDialog(this).reset().setCancelable(true).setCanceledOnTouchOutside(true);

        dialog.setTitle(StringResources.get("devicelist_Change_the_device_language"));
        int mask = currentDevice.status.languageMask;
        if (0 == mask || isSingleLanguageBit(mask)) {
            return;
        }


        // The entry text color is the normal blue resource, or the primary accent when
        // AppFlags.highlightChoices is set.
        int colorNormal = resources.getColor(R.color.blue_txt_normal);

        if (AppFlags.highlightChoices) {
            colorNormal = ThemeColors.accentPrimary;
        }

        FeatureFlags flags = new FeatureFlags(mask);
        if (FeatureChecker.isSupported(flags, 1)) {
            dialog.addItem(StringResources.get("content_Chinese"),
                           colorNormal,
                           new ListPickerDialog.ListPickerListener() {
                               @Override
                               public void onItemSelected(int index) {
                                   if (oldVal == null || !oldVal.equals("")) {
                                       changeLanguage("");
                                   }
                               }
                           });
        }

        if (FeatureChecker.isSupported(flags, 2)) {
            dialog.addItem(StringResources.get("content_English"),
                           colorNormal,
                           new ListPickerDialog.ListPickerListener() {
                               @Override
                               public void onItemSelected(int index) {
                                   if (oldVal == null || !oldVal.equals("")) {
                                       changeLanguage("");
                                   }
                               }
                           });
        }

        if (FeatureChecker.isSupported(flags, 3)) {
            dialog.addItem(StringResources.get("content_German"),
                           colorNormal,
                           new ListPickerDialog.ListPickerListener() {
                               @Override
                               public void onItemSelected(int index) {
                                   if (oldVal == null || !oldVal.equals("")) {
                                       changeLanguage("");
                                   }
                               }
                           });
        }

        if (FeatureChecker.isSupported(flags, 5)) {
            dialog.addItem(StringResources.get("content_Spanish"),
                           colorNormal,
                           new ListPickerDialog.ListPickerListener() {
                               @Override
                               public void onItemSelected(int index) {
                                   if (oldVal == null || !oldVal.equals("spanish")) {
                                       changeLanguage("spanish");
                                   }
                               }
                           });
        }

        if (FeatureChecker.isSupported(flags, 6)) {
            dialog.addItem(StringResources.get("content_French"),
                           colorNormal,
                           new ListPickerDialog.ListPickerListener() {
                               @Override
                               public void onItemSelected(int index) {
                                   if (oldVal == null || !oldVal.equals("french")) {
                                       changeLanguage("french");
                                   }
                               }
                           });
        }

        if (FeatureChecker.isSupported(flags, 7)) {
            dialog.addItem(StringResources.get("content_Portuguese"),
                           colorNormal,
                           new ListPickerDialog.ListPickerListener() {
                               @Override
                               public void onItemSelected(int index) {
                                   if (oldVal == null || !oldVal.equals("portuguese")) {
                                       changeLanguage("portuguese");
                                   }
                               }
                           });
        }

        if (FeatureChecker.isSupported(flags, 8)) {
            dialog.addItem(StringResources.get("content_Italian"),
                           colorNormal,
                           new ListPickerDialog.ListPickerListener() {
                               @Override
                               public void onItemSelected(int index) {
                                   if (oldVal == null || !oldVal.equals("italian")) {
                                       changeLanguage("italian");
                                   }
                               }
                           });
        }

        dialog.show();
    }

    // an empty mask counts as a single language
    private boolean isSingleLanguageBit(int mask) {
        if (0 != mask) {
            // Compares the mask with each power of two from 1 << 0 to 1 << 14. For example, 4
            // matches at i = 2 and 6 matches none. A mask of 1 << 15 is outside the range, so it
            // returns false.
            for (int i = 0; i < 15; i++) {
                if (mask == (1 << i)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Sends the language code with no response handling. After a fixed three seconds it hides the
     * loader and closes the screen; the delayed runnable goes through the handler field created
     * with the activity. Nothing happens when there is no current device.
     */
    private void changeLanguage(String newVal) {
        if (WAApplication.instance.currentDevice != null) {
            WAApplication.instance.showLoading(this, true, StringResources.get("devicelist_Setting____"));
            DeviceApi.setLanguage(WAApplication.instance.currentDevice, newVal);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    WAApplication.instance.showLoading(AboutDeviceActivity.this, false, null);
                    finishAndReturn();
                }
            }, 3000L);
        }

    }

    /**
     * Reuses the dialog built in initViews and replaces its listener on each call. Only the
     * positive answer starts the reset.
     */
    void confirmRestoreFactory() {
        restoreDialog.setMessage(StringResources.get("devicelist_Restore_Factory_Settings"));
        restoreDialog.setListener(new AlertDialog2.ConfirmDialogListener() {
            @Override
            public void onNegative(Dialog confirmDialog) {
                confirmDialog.dismiss();
            }

            @Override
            public void onPositive(Dialog confirmDialog) {
                confirmDialog.dismiss();
                restoreFactory();
            }
        });
        restoreDialog.show();
    }

    /**
     * The uuid is read before the request and handed to the RetryTimer. On success the saved
     * lighting items are cleared, the phone's Wi-Fi configuration for the device is removed, the
     * result is set to OK for the caller and polling starts, which closes the screen later. On
     * failure only the loader is hidden, and the screen stays open.
     */
    private void restoreFactory() {
        final String deviceKey = WAApplication.instance.currentDevice.uuid;
        WAApplication.instance.showLoading(this, true, StringResources.get("devicelist_Please_wait"));
        DeviceApi.restoreToDefault(WAApplication.instance.currentDevice,
                            new StringResponseHandler() {
                                @Override
                                public void handleSuccessText(String text) {
                                    super.handleSuccessText(text);
                                    LightingManager.saveItems((List) null);
                                    removeConfig();
                                    AboutDeviceActivity.this.setResult(RESULT_OK);
                                    new RetryTimer(deviceKey).startPolling();
                                }

                                @Override
                                public void handleFailure(Throwable error) {
                                    super.handleFailure(error);
                                    WAApplication.instance.showLoading(AboutDeviceActivity.this, false, null);
                                }
                            });
    }

    /**
     * Does nothing unless AppConfig.ssidEditable is set. The entered name is trimmed and sent.
     * Success starts the RetryTimer, so the device list is refreshed before the screen closes;
     * failure closes the screen at once.
     */
    void editSsid(SettingItem item) {
        if (!AppConfig.ssidEditable) {
            return;
        }

        HiddenSsidDialog dialog = new HiddenSsidDialog(this);
        dialog.setTitle(StringResources.get("devicelist_Device_SSID"));
        dialog.setMessage(StringResources.get("Please Enter Device SSID"));
        dialog.setListener(new HiddenSsidDialog.HiddenSsidDialogListener() {
            @Override
            public void onConfirm(Dialog dialog, String ssid) {
                dialog.dismiss();
                final DeviceInfo device = WAApplication.instance.currentDevice;
                final String deviceKey = device.uuid;
                WAApplication.instance.showLoading(AboutDeviceActivity.this, true, StringResources.get("devicelist_Please_wait"));
                DeviceApi.setSsid(device,
                                  ssid.trim(),
                                  new StringResponseHandler() {
                                      @Override
                                      public void handleSuccessText(String text) {
                                          super.handleSuccessText(text);
                                          new RetryTimer(deviceKey).startPolling();
                                      }

                                      @Override
                                      public void handleFailure(Throwable error) {
                                          super.handleFailure(error);
                                          error.printStackTrace();
                                          finishAndReturn();
                                      }
                                  });
            }
        });
        dialog.show();
    }

    /**
     * A Timer that refreshes the device list before the screen closes. Its task runs at once and
     * then every three seconds, counting runs. Runs 1 and 2 refresh DeviceManager2, and run 3
     * stops the task, hides the loader and finishes the screen, so the screen closes about six
     * seconds after startPolling.
     */
    private final class RetryTimer extends Timer {

        final int maxAttempts = 3;
        /**
         * An atomic counter, incremented on the timer's thread by each run.
         */
        AtomicInteger counter = new AtomicInteger(0);
        String deviceKey;

        public RetryTimer(String deviceKey) {
            this.deviceKey = deviceKey;
        }

        public void startPolling() {
            scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    int count = counter.addAndGet(1);

                    if (count >= maxAttempts) {
                        // Inside the task, cancel() resolves to TimerTask.cancel, which stops
                        // further runs of this task.
                        cancel();
                        WAApplication.instance.showLoading(AboutDeviceActivity.this, false, null);
                        finishAndReturn();
                    } else {
                        DeviceManager2.getInstance().refreshDevices();
                    }
                }
            }, 0L, 3 * 1000L);
        }
    }

    /**
     * The common exit for write actions: it hides the loader, unregisters from AppManager to match
     * onCreate, finishes and plays the slide-left animation.
     */
    private void finishAndReturn() {
        WAApplication.instance.showLoading(this, false, null);
        AppManager.getInstance().unregister(this);
        finish();
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Returns null for a null device; otherwise it returns the raw language code. When the mask
     * has at most one bit, the first supported index in the list below replaces the code with that
     * language's localized name.
     */
    private String languageName(DeviceInfo device) {
        String result = null;

        if (device == null) {
            return result;
        }

        String code = device.status.language;
        result = code;

        // 根据制定的 语言表述显示
        if (isSingleLanguageBit(device.status.languageMask)) {
            FeatureFlags flags = new FeatureFlags(device.status.languageMask);
            if (FeatureChecker.isSupported(flags, 1)) {
                result = StringResources.get("content_Chinese");
            } else if (FeatureChecker.isSupported(flags, 2)) {
                result = StringResources.get("content_English");
            } else if (FeatureChecker.isSupported(flags, 3)) {
                result = StringResources.get("content_German");
            } else if (FeatureChecker.isSupported(flags, 5)) {
                result = StringResources.get("content_Spanish");
            } else if (FeatureChecker.isSupported(flags, 6)) {
                result = StringResources.get("content_French");
            } else if (FeatureChecker.isSupported(flags, 7)) {
                result = StringResources.get("content_Portuguese");
            } else if (FeatureChecker.isSupported(flags, 8)) {
                result = StringResources.get("content_Italian");
            }
        }

        return result;
    }

    /**
     * Clears the row value, then opens a non-cancelable password dialog for adding protection. A
     * valid password is sent with setNetwork and a toast confirms it without waiting for the
     * reply. An invalid password or a cancel clears the row value again and refreshes the adapter
     * so the row is redrawn.
     */
    private void editPassword(SettingItem item) {
        item.value = "";
        PasswordDialog passwordDialog = new PasswordDialog(AboutDeviceActivity.this, R.style.CustomDialog);
        passwordDialog.show();
        passwordDialog.setCancelable(false);
        passwordDialog.setCanceledOnTouchOutside(false);
        passwordDialog.setTitle(StringResources.get("devicelist_Add_Password_Protection"));
        passwordDialog.setListener(new PasswordDialog.PasswordDialogListener() {

            @Override
            public void onConfirm(String pswd) {
                Log.i("SettingPwd", "onConfirm");
                if (PasswordValidator.isValid(pswd)) {
                    DeviceApi.setNetwork(WAApplication.instance.currentDevice, pswd);
                    WAApplication.instance.showToast(AboutDeviceActivity.this, true, StringResources.get("devicelist_The_password_has_reset"));
                } else {
                    item.value = "";
                    settingsAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onCancel() {
                Log.i("SettingPwd", "onCancel");
                item.value = "";
                settingsAdapter.notifyDataSetChanged();
            }
        });

        // Styling is applied after show(): the confirm button is hidden, and the title and message
        // are recolored with the primary accent.
        passwordDialog.confirmButton.setVisibility(View.GONE);
        passwordDialog.messageText.getPaint().setFakeBoldText(false);

        passwordDialog.titleText.setTextColor(ThemeColors.accentPrimary);
        passwordDialog.messageText.setTextColor(ThemeColors.accentPrimary);
    }

    /**
     * Sends an empty password to turn protection off and shows a toast straight away. The reply is
     * not checked, and the list is not reloaded.
     */
    private void clearPassword() {
        DeviceApi.setNetwork(WAApplication.instance.currentDevice,
                "");
        WAApplication.instance.showToast(AboutDeviceActivity.this, true, StringResources.get("The password has closed"));
    }


    /**
     * Turning the feature off saves the current silent upgrade time parts, joined with a dash,
     * with the device uuid in SilenceUpgradePrefs. It then asks the device to cancel and reloads
     * the status on either outcome. Turning it on goes to startSilenceUpgrade.
     */
    private void setSilenceUpgrade(boolean isSilence) {
        if (!isSilence) {
            SilenceUpgradePrefs.getInstance().put(upgradeVersion + "-" + upgradeBuild, WAApplication.instance.currentDevice.uuid);
            SilenceUpgradeApi.cancelSilentUpgrade(WAApplication.instance.currentDevice.ip, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    loadDeviceInfo();
                    Log.i("MUZO-UI", "cancel silence upgrade successful");
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    loadDeviceInfo();
                    Log.i("MUZO-UI", "cancel silence upgrade failde");
                }
            });
        } else {
            startSilenceUpgrade();
        }
    }

    /**
     * Reads the value saved for this device's uuid. With none it opens the silent upgrade screen.
     * Otherwise it schedules the upgrade on the device, reloading the status on success and
     * falling back to the screen on failure.
     */
    private void startSilenceUpgrade() {
        DeviceInfo deviceInfo = WAApplication.instance.currentDevice;
        String version = SilenceUpgradePrefs.getInstance().get(deviceInfo.uuid);
        if (StringUtils.isEmpty(version)) {
            openSilenceUpgradeScreen();
        } else {
            SilenceUpgradeApi.scheduleSilentUpgrade(deviceInfo.ip,
                    version,
                    new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int i, Header[] headers, byte[] bytes) {
                            Log.i("MUZO-UI", "silence upgrade successful");
                            loadDeviceInfo();
                        }

                        @Override
                        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                            Log.i("MUZO-UI", "silence upgrade failed");
                            openSilenceUpgradeScreen();
                        }
                    });
        }
    }

    /**
     * Opens ContainerActivity with a fragment tag extra that names the silent upgrade fragment.
     */
    private void openSilenceUpgradeScreen() {
        startActivity(new Intent(this,
                ContainerActivity.class).putExtra("FRAGMENT_TAG", "silence_upgrade_fragment"));
    }

}
