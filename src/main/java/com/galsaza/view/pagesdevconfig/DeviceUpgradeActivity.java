/*
 * Runs a firmware upgrade of the app's current speaker and shows it as three steps, download,
 * update and reboot, on one progress wheel split into thirds. initViews picks a wait mode from the
 * device status and starts FirmwareUpdater with upgradeListener; if that reports an unknown
 * command, the same device is retried through RomUpdater with downloadListener. Both listeners
 * feed updateDownloadProgress and updateUpdateProgress, which post UI work to progressHandler.
 * Update progress of 95 or more starts DevicePollThread and the 130-second reboot timer, once
 * only, guarded by pollingStarted. The poll thread asks the device for its status each second;
 * when the reply matches upgradeMode, progressHandler steps the wheel to 100 and shows the finish
 * dialog. Failures, timeouts and the dialogs' confirm button end in stopUpgrade, which cancels the
 * timers, stops polling and the updater, and drops queued handler messages.
 */
package com.galsaza.view.pagesdevconfig;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.skin.StringResources;
import com.views.view.progress.ProgressWheel;
import com.galsaza.Creative.R;
import com.galsaza.app.AppManager;
import com.galsaza.app.WAApplication;
import com.galsaza.firmware.update.FirmwareUpdater;
import com.galsaza.firmware.update.RomUpdater;
import com.galsaza.firmware.update.UpdateListener;
import com.galsaza.firmware.update.UpdateStatus;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.DeviceStatus;
import com.galsaza.model.DlnaDeviceManager;
import com.galsaza.model.observer.DeviceCache;
import com.galsaza.service.DeviceChannel;
import com.galsaza.service.DeviceManager;
import com.galsaza.service.DeviceManager2;
import com.galsaza.service.callback.DlnaCallback;
import com.galsaza.utils.FirmwareUpdateWithApp;
import com.galsaza.view.alarm.util.StringUtils;
import com.galsaza.view.dialog.ConfirmDialog;
import com.wiimu.util.Logger;
import app.core.AppConfig;
import app.core.ThemeColors;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.teleal.cling.model.meta.Device;

/**
 * Listener callbacks never touch views directly; every view change goes through runOnUiThread or a
 * post to progressHandler.
 */
public class DeviceUpgradeActivity extends Activity {

    // ---------------------------------------------------------------
    // Constants
    // ---------------------------------------------------------------

    private static final String firmwarePath =
            Environment.getExternalStorageDirectory().getAbsolutePath() + "/wm";

    // ---------------------------------------------------------------
    // Device / upgrade state
    // ---------------------------------------------------------------

    private String deviceName = "";
    /**
     * uuid of the speaker being upgraded; findTargetDevice matches on it, and the reboot timer
     * looks it up when time runs out.
     */
    private String deviceId = "";
    /**
     * Model id from the device status at start; when it is empty, findTargetDevice matches
     * nothing.
     */
    private String deviceModelId = "";

    /**
     * Holds status.latestHardwareVersion and is compared against the polled status.hardwareVersion
     * in modes 1 and 3.
     */
    private String expectedFirmwareVersion = "";
    /**
     * Holds status.latestVersion and is compared against the polled status.firmwareVersion in
     * modes 2 and 3.
     */
    private String firmwareVersion = "";

    /**
     * 0 – no version check
     * 1 – wait until the hardware version matches the expected one
     * 2 – wait until the software version matches the expected one
     * 3 – wait until both versions match
     * 4 – wait for device to leave backup mode
     */
    private int upgradeMode = 0;

    /**
     * Set by whichever path first starts the poll thread and reboot timer; every such path checks
     * it first, because calling start twice on one Thread throws IllegalThreadStateException.
     * updateUpdateProgress also reads it to show the update step as done.
     */
    private boolean pollingStarted = false;
    /**
     * Set when a poll reply confirms the upgrade or the reboot timer runs out; after that, reboot
     * ticks no longer move the wheel.
     */
    private boolean rebootDetected;
    /**
     * Set by both onDestroy and stopUpgrade; the dialog and loading runnables check it and do
     * nothing once it is set.
     */
    private boolean isDestroyed;
    /**
     * Set as soon as the upgrade-complete dialog is requested, even if that dialog is then
     * dropped.
     */
    private boolean finishDialogShown = false;

    // ---------------------------------------------------------------
    // Progress tracking
    // ---------------------------------------------------------------

    private long downloadedBytes = 0;
    /**
     * Simulated download percent for the RomUpdater path; it grows by 2 on each onWriting call and
     * is capped at 80.
     */
    private float downloadProgress = 0.0f;

    // ---------------------------------------------------------------
    // Resources
    // ---------------------------------------------------------------

    private Resources resources;
    /**
     * One ConfirmDialog is reused for every message; a new message is dropped while it is showing,
     * so the first error is the one the user sees.
     */
    private ConfirmDialog alertDialog;
    /**
     * Built in onCreate with 5000 and the external-storage "/wm" folder; it stays null if
     * construction throws IOException, and both teardown paths check for null before stopping it.
     */
    private FirmwareUpdateWithApp.FirmwareUpdater firmwareUpdater;

    // ---------------------------------------------------------------
    // Threads / timers
    // ---------------------------------------------------------------

    private DevicePollThread pollThread;
    /**
     * Counts down 130 s at 1 s ticks; each tick drives the reboot step, and running out ends the
     * wait with an error dialog.
     */
    private RebootCountDownTimer rebootTimer;
    /**
     * 30 s watchdog that restarts on each update progress below 95; if it runs out, an
     * upgrade-failed dialog is shown.
     */
    private UpgradeTimeoutTimer upgradeTimeoutTimer;

    // ---------------------------------------------------------------
    // Views
    // ---------------------------------------------------------------

    private RelativeLayout rootLayout;
    private LinearLayout contentLayout;
    private LinearLayout progressContainer;
    private ImageView backgroundImage;
    private TextView titleText;
    private TextView hintText;
    private ProgressWheel progressWheel;
    private Button backButton;

    private TextView downloadLabel;
    private TextView updateLabel;
    private TextView rebootLabel;

    /**
     * Each step icon switches between the normal, active and done drawables built in applyTheme.
     */
    private ImageView downloadIcon;
    private ImageView updateIcon;
    private ImageView rebootIcon;

    /**
     * These texts hold "N%" or are empty. The progress helpers parse them back so a step's shown
     * percent never goes down, and clear them once a step is done.
     */
    private TextView downloadPercentText;
    private TextView updatePercentText;
    private TextView rebootPercentText;

    private ProgressBar downloadProgressBar;
    private ProgressBar updateProgressBar;
    private ProgressBar rebootProgressBar;

    // ---------------------------------------------------------------
    // Icons (normal / active / done)
    // ---------------------------------------------------------------

    private Drawable downloadIconNormal;
    /**
     * Tinted copies of one base image per step: rowGray for normal, rowIcon for active, rowAccent
     * for done.
     */
    private Drawable downloadIconActive;
    private Drawable downloadIconDone;

    private Drawable updateIconNormal;
    private Drawable updateIconActive;
    private Drawable updateIconDone;

    private Drawable rebootIconNormal;
    private Drawable rebootIconActive;
    private Drawable rebootIconDone;

    // ---------------------------------------------------------------
    // Handlers
    // ---------------------------------------------------------------

    private Handler progressHandler = new Handler() {
        // msg.what carries the percent to show, not a message type. Each message sets the wheel
        // and reboot texts, then re-sends itself with currentProgress()+1 after 350 ms. Starting
        // from 70, for example, the wheel reaches 100 after 30 steps, about 10.5 s, and then the
        // reboot icon turns done and the finish dialog opens.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (DeviceUpgradeActivity.this == null) return;

            int progress = msg.what;
            progressWheel.setProgressStardard(progress);
            progressWheel.setText(progress + "%");
            rebootPercentText.setText(progress + "%");

            if (rebootProgressBar != null) {
                rebootProgressBar.setProgress(progress);
            }

            // The chain only ends once the wheel reports 100; removeCallbacksAndMessages in
            // teardown is the other way it stops.
            if (progressWheel.currentProgress() < 100) {
                sendEmptyMessageDelayed(progressWheel.currentProgress() + 1, 350);
            } else {
                progressWheel.setProgressStardard(100);
                rebootIcon.setImageDrawable(rebootIconDone);
                showConfirmDialog(getString(R.string.dev_update_msg_upgrade_ok));
            }
        }
    };

    // ---------------------------------------------------------------
    // Upgrade listener (FirmwareUpdater)
    // ---------------------------------------------------------------

    final UpdateListener upgradeListener = new UpdateListener() {

        @Override
        public void onUnknownCommand() {
            // Fallback when FirmwareUpdater meets an unknown command: the current device is read
            // again and the upgrade is restarted through RomUpdater on the same ip, with later
            // events arriving on downloadListener.
            DeviceInfo device = WAApplication.instance.currentDevice;
            if (device != null) {
                deviceId = device.uuid;
                deviceName = device.alias;
                // The display name falls back from alias to name; a name that is blank after
                // trimming becomes "".
                if (deviceName.trim().length() == 0) {
                    deviceName = device.name;
                    if (deviceName.trim().length() == 0) {
                        deviceName = "";
                    }
                }
                RomUpdater.startRomUpdate(device.ip, downloadListener);
            } else {
                // No current device: loading is hidden and the offline message is shown, and its
                // confirm button calls stopUpgrade.
                showLoading(false);
                deviceName = "";
                String msg = resources.getString(R.string.dev_offline_hint);
                showConfirmCancelDialog(msg);
            }
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onStartFailed() {
            // FirmwareUpdater could not start; only the confirm button is offered, and it stops
            // the upgrade.
            showLoading(false);
            String msg = resources.getString(R.string.backup_mode_upgrade_startfailed);
            showConfirmCancelDialog(msg);
        }

        // status codes: 1 downloading, 2 download failed, 3 upgrading, 5 upgrade failed, 6 upgrade finished
        @Override
        public void onUpdate(UpdateStatus status, String errorMessage) {
            // Status 4 only hides the loading indicator; any value outside 1 to 6 is ignored.
            if (status.status == 1) {
                onUpdateDownloading(status);
            } else if (status.status == 2) {
                String msg = resources.getString(R.string.backup_mode_download_failed);
                showLoading(false);
                // Failure paths drop the device from the caches, so it must be discovered again
                // before it shows up anew.
                refreshDeviceState();
                showConfirmCancelDialog(msg);
            } else if (status.status == 3) {
                onUpdateBurnStart(status);
            } else if (status.status == 4) {
                showLoading(false);
            } else if (status.status == 5) {
                showLoading(false);
                String msg = resources.getString(R.string.backup_mode_upgrade_failed);
                refreshDeviceState();
                showConfirmCancelDialog(msg);
            } else if (status.status == 6) {
                onUpdateBurnDone(status);
            }
        }

        private void onUpdateDownloading(UpdateStatus status) {
            showLoading(false);
            // Bytes of the current chunk done so far, for example checkedSize 2,000,000 at
            // progress 25 gives 500,000; onUpdateBurnStart subtracts this later.
            downloadedBytes = (long) (status.checkedSize * status.progress * 1.0 / 100.0);
            String downloading = "(" + resources.getString(R.string.dev_download_status_loading) + ")";
            // Overall download percent is (downloadedSize + checkedSize·progress/100) /
            // totalSize·100. For example, 1,000,000 + 2,000,000·50/100 over 4,000,000 gives 50.
            int percent = (int) ((int) (status.downloadedSize + status.checkedSize * status.progress * 1.0 / 100.0)
                    * 1.0 / status.totalSize * 100.0);
            updateDownloadProgress(percent, downloading);
        }

        private void onUpdateBurnStart(UpdateStatus status) {
            showLoading(false);
            String ota = "(" + resources.getString(R.string.dev_upgrade_status_start) + ")";
            // Adds any bytes downloaded beyond the last recorded chunk position to writtenSize,
            // and only when a chunk was recorded. For example, downloadedSize 3,000,000,
            // downloadedBytes 1,000,000, writtenSize 1,000,000 and totalSize 6,000,000 give
            // (1,000,000+2,000,000)·100/6,000,000 = 50.
            long remaining = status.downloadedSize - downloadedBytes;
            long written = remaining <= 0 ? 0 : remaining;
            long current = (downloadedBytes != 0) ? written : 0;
            int percent = (int) ((status.writtenSize + current) * 100L * 1.0 / status.totalSize);
            updateUpdateProgress(percent, ota);
        }

        // Status 6 marks the update step at 100, which also starts polling through
        // updateUpdateProgress, and then shows the finish text in a dialog whose confirm button
        // stops the upgrade.
        private void onUpdateBurnDone(UpdateStatus status) {
            showLoading(false);
            String ok = "(" + resources.getString(R.string.dev_upgrade_status_finish) + ")";
            updateUpdateProgress(100, ok);
            refreshDeviceState();
            showConfirmCancelDialog(ok);
        }

        @Override
        public void onCompleted() {
            // updateUpdateProgress(100, ...) just below already starts the poll thread and sets
            // pollingStarted, so the guarded block keeps the thread from being started a second
            // time.
            showLoading(false);
            String ok = "(" + resources.getString(R.string.dev_upgrade_status_finish) + ")";
            updateUpdateProgress(100, ok);
            refreshDeviceState();
            if (!pollingStarted) {
                pollThread.start();
                if (rebootTimer != null) {
                    rebootTimer.start();
                }
                pollingStarted = true;
            }
        }

        @Override
        public void onTimeout() {
            // FirmwareUpdater gave up waiting; the user can only confirm, which stops the upgrade.
            showLoading(false);
            String msg = resources.getString(R.string.backup_mode_upgrade_timeout);
            showConfirmCancelDialog(msg);
        }

        @Override
        public void onError(UpdateStatus status, String errorMessage) {
            // Same outcome as status 5: device dropped from the caches and the upgrade-failed
            // dialog shown.
            showLoading(false);
            String msg = resources.getString(R.string.backup_mode_upgrade_failed);
            refreshDeviceState();
            showConfirmCancelDialog(msg);
        }
    };

    // ---------------------------------------------------------------
    // Download listener (RomUpdater)
    // ---------------------------------------------------------------

    final RomUpdater.RomUpdateListener downloadListener = new RomUpdater.RomUpdateListener() {

        @Override
        public void onPreparing() {
        }

        @Override
        public void onStarting() {
            // Both preparing callbacks do nothing beyond this delegation.
            onPreparing();
        }

        @Override
        public void onStartFailed() {
            // A failed RomUpdater start is handled exactly like a download failure.
            showLoading(false);
            onFailed();
        }

        @Override
        public void onPercentStart() {
            // Resets the update step to 0. In updateUpdateProgress that restarts the watchdog,
            // marks the download icon active and moves the wheel to 33 if it is not already past
            // it.
            showLoading(false);
            String ota = "(" + resources.getString(R.string.dev_upgrade_status_start) + ")";
            updateUpdateProgress(0, ota);
        }

        @Override
        public void onProgress(int progress) {
            showLoading(false);
            // 100 completes the update step, -100 is the failure value, and any other value is
            // shown as update percent.
            if (progress == 100) {
                String ok = "(" + resources.getString(R.string.dev_upgrade_status_finish) + ")";
                String ota = ok;
                updateUpdateProgress(100, ota);
                refreshDeviceState();
                // As in onCompleted, updateUpdateProgress(100, ...) has just started polling, so
                // this guard keeps the thread from starting twice.
                if (!pollingStarted) {
                    pollThread.start();
                    if (rebootTimer != null) {
                        rebootTimer.start();
                    }
                    pollingStarted = true;
                }
            } else if (progress == -100) {
                String msg = resources.getString(R.string.dev_update_msg_22_download_fail);
                refreshDeviceState();
                showConfirmCancelDialog(msg);
            } else {
                String ota = "(" + resources.getString(R.string.dev_upgrade_status_start) + ")";
                updateUpdateProgress(progress, ota);
            }
        }

        @Override
        public void onPercentFailed() {
            showLoading(false);
            String msg = resources.getString(R.string.backup_mode_upgrade_failed);
            showConfirmCancelDialog(msg);
        }

        @Override
        public void onCancelled() {
            showLoading(false);
            String msg = resources.getString(R.string.backup_mode_upgrade_failed);
            showConfirmCancelDialog(msg);
        }

        @Override
        public void onWriting() {
            showLoading(false);
            String ota = "(" + resources.getString(R.string.dev_download_status_loading) + ")";
            downloadProgress = downloadProgress + 2;
            downloadProgress = downloadProgress > 80 ? 80 : downloadProgress;
            int percent = (int) downloadProgress;
            updateDownloadProgress(percent, ota);
        }

        @Override
        public void onBurning() {
            showLoading(false);
            String ota = "(" + resources.getString(R.string.dev_download_status_loading) + ")";
            updateDownloadProgress(100, ota);
        }

        @Override
        public void onFailed() {
            showLoading(false);
            String msg = resources.getString(R.string.dev_update_msg_22_download_fail);
            refreshDeviceState();
            showConfirmCancelDialog(msg);
        }

        @Override
        public void onRebooting() {
            // Reaching reboot on this path is treated as a firmware error: device dropped from the
            // caches and the dialog shown.
            showLoading(false);
            String msg = resources.getString(R.string.dev_update_msg_31_firmware_error);
            refreshDeviceState();
            showConfirmCancelDialog(msg);
        }

        @Override
        public void onWritten() {
            showLoading(false);
            String ok = "(" + resources.getString(R.string.dev_download_status_ok) + ")";
            updateDownloadProgress(100, ok);
        }

        @Override
        public void onVerifying() {
            showLoading(false);
            String msg = resources.getString(R.string.dev_update_msg_20_nover);
            showConfirmCancelDialog(msg);
        }
    };

    // ---------------------------------------------------------------
    // Lifecycle
    // ---------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The updater is built before initViews, because initViews already starts the upgrade; it
        // stays null on IOException.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_device_upgrade);

        try {
            if (firmwareUpdater == null) {
                firmwareUpdater = new FirmwareUpdateWithApp.FirmwareUpdater(5000, new File(firmwarePath));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Order matters: initViews sets resources, the timers, pollThread and the dialog, which
        // setListeners' stopUpgrade and initProgressUi with applyTheme rely on.
        initViews();
        setListeners();
        initProgressUi();
        // Registered with AppManager here; stopUpgrade unregisters it, but onDestroy does not.
        AppManager.getInstance().register(this);
    }

    @Override
    protected void onDestroy() {
        // Same teardown as stopUpgrade, apart from unregistering. It also resets the app-wide
        // flags WAApplication.upgradeInProgress, FirmwareUpdater.enabled and
        // FirmwareUpdateConfig.isUpdating.
        isDestroyed = true;
        WAApplication.upgradeInProgress = false;

        if (rebootTimer != null) rebootTimer.cancel();
        if (upgradeTimeoutTimer != null) upgradeTimeoutTimer.cancel();

        // The poll loop checks running once per second, so it exits after its current sleep; a
        // status reply that arrives later also checks running before acting.
        pollThread.running = false;
        FirmwareUpdater.enabled = false;
        FirmwareUpdateWithApp.FirmwareUpdateConfig.isUpdating = false;

        if (firmwareUpdater != null) {
            firmwareUpdater.stop();
            firmwareUpdater = null;
        }

        if (progressHandler != null) {
            // Removing every message ends the 350 ms wheel chain. Nulling the handler makes the
            // progress helpers return early from then on.
            progressHandler.removeCallbacksAndMessages(null);
            progressHandler = null;
        }

        super.onDestroy();
    }

    /**
     * Stops the upgrade, its timers and the device polling, and unregisters this activity.
     * Shared cleanup used by the back button, the confirm-cancel dialog,
     * and the upgrade-complete confirm dialog.
     */
    private void stopUpgrade() {
        // Marking the activity destroyed here makes any dialog or loading runnable still queued do
        // nothing, so after confirming, the user sees no further dialogs.
        isDestroyed = true;
        WAApplication.upgradeInProgress = false;

        if (rebootTimer != null)        rebootTimer.cancel();
        if (upgradeTimeoutTimer != null) upgradeTimeoutTimer.cancel();

        pollThread.running = false;
        FirmwareUpdater.enabled = false;
        FirmwareUpdateWithApp.FirmwareUpdateConfig.isUpdating = false;

        if (firmwareUpdater != null) {
            firmwareUpdater.stop();
            firmwareUpdater = null;
        }

        if (progressHandler != null) {
            progressHandler.removeCallbacksAndMessages(null);
            progressHandler = null;
        }

        // The other half of the register call in onCreate.
        AppManager.getInstance().unregister(this);
    }

    // ---------------------------------------------------------------
    // View initialisation
    // ---------------------------------------------------------------

    public void initViews() {
        // Resources come from the application, not the activity; every string lookup in the
        // listeners depends on this field being set.
        resources = WAApplication.instance.getResources();

        // 130000 ms matches the 130 s used in updateRebootProgress's percent formula. The poll
        // thread is only created here; it starts once progress reaches 95.
        rebootTimer = new RebootCountDownTimer(130000, 1000);
        upgradeTimeoutTimer = new UpgradeTimeoutTimer(30000, 1000);
        pollThread = new DevicePollThread();

        titleText = (TextView) findViewById(R.id.vtxt1);
        backButton = (Button) findViewById(R.id.btn_back);
        rootLayout = (RelativeLayout) findViewById(R.id.vlayout1);
        contentLayout = (LinearLayout) findViewById(R.id.context);
        backgroundImage = (ImageView) findViewById(R.id.vbg);
        hintText = (TextView) findViewById(R.id.hint);
        progressWheel = (ProgressWheel) findViewById(R.id.id_progresswheel);
        progressContainer = (LinearLayout) findViewById(R.id.vlayout4_1);

        downloadLabel = (TextView) findViewById(R.id.id_txt_download);
        updateLabel = (TextView) findViewById(R.id.id_txt_update);
        rebootLabel = (TextView) findViewById(R.id.id_txt_reboot);

        downloadIcon = (ImageView) findViewById(R.id.id_img_download);
        updateIcon = (ImageView) findViewById(R.id.id_img_update);
        rebootIcon = (ImageView) findViewById(R.id.id_img_reboot);

        downloadPercentText = (TextView) findViewById(R.id.id_txt_download_precent);
        updatePercentText = (TextView) findViewById(R.id.id_txt_update_precent);
        rebootPercentText = (TextView) findViewById(R.id.id_txt_reboot_precent);

        initProgressBars();

        // Not cancelable, so only its own buttons close it.
        alertDialog = new ConfirmDialog(this);
        alertDialog.setCancelable(false);
        alertDialog.init();
        alertDialog.setMessage("");

        DeviceInfo device = WAApplication.instance.currentDevice;
        if (device != null) {
            FirmwareUpdater.enabled = true;

            // Later checks override earlier ones. needsUpgrade alone gives 1, a latestVersion not
            // starting with "0" gives 2, both give 3, and a status mode of "backup" overrides all
            // with 4 and clears FirmwareUpdater.enabled.
            if (device.status.needsUpgrade()) {
                upgradeMode = 1;
                expectedFirmwareVersion = device.status.latestHardwareVersion;
            }
            // A latestVersion starting with "0" is taken as no software target, and that mode is
            // not chosen.
            if (!device.status.latestVersion.startsWith("0")) {
                upgradeMode = 2;
                firmwareVersion = device.status.latestVersion;
            }
            if (device.status.needsUpgrade() && !device.status.latestVersion.startsWith("0")) {
                upgradeMode = 3;
                expectedFirmwareVersion = device.status.latestHardwareVersion;
                firmwareVersion = device.status.latestVersion;
            }
            if (device.status.mode.equals("backup")) {
                upgradeMode = 4;
                FirmwareUpdater.enabled = false;
            }

            deviceId = device.uuid;
            deviceModelId = device.status.modelId;
            deviceName = device.alias;
            if (deviceName.trim().length() == 0) {
                deviceName = device.name;
                if (deviceName.trim().length() == 0) {
                    deviceName = "";
                }
            }

            // The spinner stays up until the first listener callback hides it.
            showLoading(true);
            FirmwareUpdater.startUpdate(device.ip, upgradeListener);
        } else {
            // Without a current device nothing is started; the offline dialog's confirm button
            // calls stopUpgrade.
            showLoading(false);
            deviceName = "";
            String msg = resources.getString(R.string.dev_offline_hint);
            showConfirmCancelDialog(msg);
        }
    }

    // ---------------------------------------------------------------
    // Dialogs / UI helpers
    // ---------------------------------------------------------------

    private void showConfirmCancelDialog(final String msg) {
        // Posts to the UI thread. It does nothing if the message is null, the dialog is already
        // showing or the activity is marked destroyed. Cancel and confirm labels are set, then
        // cancel is hidden, so the one visible button confirms and runs stopUpgrade.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (msg == null || alertDialog == null || alertDialog.isShowing() || isDestroyed) return;
                alertDialog.setMessage(msg);
                alertDialog.setButtons(resources.getString(R.string.global_cancel),
                        resources.getString(R.string.global_confirm));
                alertDialog.hideCancelButton();
                alertDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                    @Override
                    public void onConfirm(Dialog dialog) {
                        dialog.dismiss();
                        stopUpgrade();
                    }

                    @Override
                    public void onCancel(Dialog dialog) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
            }
        });
    }

    /**
     * Upgrade-complete variant: only a confirm button, which also runs stopUpgrade.
     */
    private void showConfirmDialog(final String msg) {
        finishDialogShown = true;
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (msg == null || alertDialog == null || alertDialog.isShowing() || isDestroyed) return;
                alertDialog.setMessage(msg);
                alertDialog.hideCancelButton();
                alertDialog.setConfirmText(resources.getString(R.string.global_confirm));
                alertDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                    @Override
                    public void onConfirm(Dialog dialog) {
                        dialog.dismiss();
                        stopUpgrade();
                    }

                    @Override
                    public void onCancel(Dialog dialog) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
            }
        });
    }

    /**
     * Posted to the UI thread and skipped once the activity is marked destroyed, so listener calls
     * from any thread can use it.
     */
    private void showLoading(final boolean show) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isDestroyed) return;
                if (show) {
                    WAApplication.instance.showProgress(
                            DeviceUpgradeActivity.this, true,
                            resources.getString(R.string.Please_wait));
                } else {
                    WAApplication.instance.showProgress(DeviceUpgradeActivity.this, false, null);
                }
            }
        });
    }

    /**
     * Drops the current device from the cached device lists.
     */
    private void refreshDeviceState() {
        // Removes the current device from DeviceManager, DeviceManager2 and the refreshed
        // DeviceCache. findTargetDevice reads DeviceManager2, so polling finds the device only
        // after it has been added back.
        DeviceInfo currentDevice = WAApplication.instance.currentDevice;
        if (currentDevice != null) {
            String uuid = currentDevice.uuid;
            DeviceManager.getInstance().removeDevice(uuid);
            DeviceManager2.getInstance().remove(uuid);
            DeviceCache.getInstance().refresh();
        }
    }

    // ---------------------------------------------------------------
    // Progress display helpers
    // ---------------------------------------------------------------

    private void setProgressWheel(final int progress) {
        // Posted to progressHandler, and moves the wheel only forward within 1 to 100. With the
        // wheel at 40, for example, a request for 33 is ignored.
        if (progressHandler == null || this == null) return;
        progressHandler.post(new Runnable() {
            @Override
            public void run() {
                if (progress > 0
                        && progressWheel.currentProgress() <= progress
                        && progress <= 100) {
                    progressWheel.setProgressStardard(progress);
                    progressWheel.setText(progress + "%");
                }
            }
        });
    }

    /**
     * Maps download percent 0 to 100 onto wheel 0 to 33 as progress/3, so 60 gives 20. At 100, or
     * once the text reached 100, the wheel goes to 33, the icon turns done and the text is
     * cleared.
     */
    private void updateDownloadProgress(final int progress, final String hint) {
        if (progressHandler == null || this == null) return;
        progressHandler.post(new Runnable() {
            @Override
            public void run() {
                String str = downloadPercentText.getText().toString();
                int precent = 0;
                if (!StringUtils.isEmpty(str)) {
                    precent = Integer.parseInt(str.replace("%", ""));
                }
                // Only a higher value in 1 to 100 replaces the shown percent, so the text never
                // goes backwards.
                if (progress > 0 && precent <= progress && progress <= 100) {
                    downloadPercentText.setText(progress + "%");
                }
                int prog = (precent >= 100 || progress >= 100) ? 33 : (progress / 3);
                if (precent >= 100 || progress >= 100) {
                    downloadIcon.setImageDrawable(downloadIconDone);
                    downloadPercentText.setText("");
                } else {
                    downloadIcon.setImageDrawable(downloadIconActive);
                }
                setProgressWheel(prog);
            }
        });
    }

    /**
     * The watchdog and polling part runs on the caller's thread before anything is posted. Below
     * 95 the 30 s watchdog restarts. At 95 or more, the poll thread and reboot timer start once
     * and the watchdog is cancelled.
     */
    private void updateUpdateProgress(final int progress, final String hint) {
        if (this == null) return;
        if (progress < 95 && upgradeTimeoutTimer != null) {
            upgradeTimeoutTimer.cancel();
            upgradeTimeoutTimer.start();
        } else if (progress >= 95 && !pollingStarted) {
            pollThread.start();
            if (rebootTimer != null) rebootTimer.start();
            if (upgradeTimeoutTimer != null) upgradeTimeoutTimer.cancel();
            pollingStarted = true;
        }
        if (progressHandler == null) return;
        progressHandler.post(new Runnable() {
            @Override
            public void run() {
                // Any update progress implies the download is over, so the download step is forced
                // to done.
                downloadIcon.setImageDrawable(downloadIconDone);
                downloadPercentText.setText("");
                String str = updatePercentText.getText().toString();
                int precent = 0;
                if (!StringUtils.isEmpty(str)) {
                    precent = Integer.parseInt(str.replace("%", ""));
                }
                if (progress > 0 && precent <= progress && progress <= 100) {
                    updatePercentText.setText(progress + "%");
                    // Update percent maps onto wheel 33 to 66 as progress/3+33, so 45 gives 48.
                    // Because pollingStarted is set before this runs, a value of 96 already shows
                    // the step done at 66.
                    boolean finished = progress >= 100 || pollingStarted;
                    int prog = finished ? 66 : ((progress / 3) + 33);
                    if (finished) {
                        updateIcon.setImageDrawable(updateIconDone);
                        updatePercentText.setText("");
                    } else {
                        updateIcon.setImageDrawable(updateIconActive);
                    }
                    setProgressWheel(prog);
                } else if (progress == 0 && precent < 33) {
                    downloadIcon.setImageDrawable(downloadIconActive);
                    downloadPercentText.setText("");
                    setProgressWheel(33);
                }
            }
        });
    }

    /**
     * Called on each reboot tick. It forces the first two steps to done and maps elapsed time onto
     * wheel 66 to 99. For example, 65 s left gives round(100·65/130) = 50%, and 50/3+66 = 82.
     */
    private void updateRebootProgress(final int seconds) {
        if (progressHandler == null || this == null) return;
        progressHandler.post(new Runnable() {
            @Override
            public void run() {
                downloadIcon.setImageDrawable(downloadIconDone);
                downloadPercentText.setText("");
                updateIcon.setImageDrawable(updateIconDone);
                updatePercentText.setText("");
                // Once rebootDetected is set, ticks leave the wheel alone and the progressHandler
                // chain drives it to 100.
                if (!rebootDetected) {
                    rebootIcon.setImageDrawable(rebootIconActive);
                    int percent = Math.round(100.0f * (130 - seconds) / 130.0f);
                    rebootPercentText.setText(percent + "%");
                    String str = rebootPercentText.getText().toString();
                    if (StringUtils.isEmpty(str)) {
                        setProgressWheel(66);
                    } else {
                        int precent = Integer.parseInt(str.replace("%", ""));
                        int prog = (precent / 3) + 66;
                        setProgressWheel(prog);
                    }
                }
            }
        });
    }

    // ---------------------------------------------------------------
    // Device lookup
    // ---------------------------------------------------------------

    private DeviceInfo findTargetDevice() {
        // Reads DeviceManager2's list on every poll; a null or empty list returns null and the
        // loop simply tries again a second later.
        List<DeviceInfo> devices = DeviceManager2.getInstance().getDevices();
        DeviceInfo tagetDevice = null;
        if (devices != null && devices.size() > 0) {
            // Matches by model id and the uuid of the speaker being upgraded, so another speaker of
            // the same model is never polled in its place. With an empty model id nothing matches,
            // and only the reboot timer can end the wait.
            if (!TextUtils.isEmpty(deviceModelId)) {
                for (DeviceInfo device : devices) {
                    if (device != null && device.status != null
                            && !TextUtils.isEmpty(device.status.modelId)
                            && device.status.modelId.equals(deviceModelId)
                            && deviceId.equals(device.uuid)) {
                        tagetDevice = device;
                        deviceId = device.uuid;
                        break;
                    }
                }
            }
        }
        return tagetDevice;
    }

    // ---------------------------------------------------------------
    // Key / listener setup
    // ---------------------------------------------------------------

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The home key is consumed here so it never reaches the rest of the activity's key
        // handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_HOME) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false without calling super skips Activity's default key handling, including
        // the back key, so the layout's back button is the way out.
        return false;
    }

    public void setListeners() {
        // Leaving through the back button stops everything, the same as confirming an error
        // dialog.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopUpgrade();
            }
        });
    }

    /**
     * Needs resources and the views from initViews, and sets the wheel maximum to 100, which all
     * the step mappings assume.
     */
    public void initProgressUi() {
        progressContainer.setVisibility(View.VISIBLE);
        progressWheel.setMaxProgressStandard(100);
        titleText.setText(resources.getString(R.string.title_dev_update).toUpperCase());

        applyTheme();
    }

    // ---------------------------------------------------------------
    // Theme
    // ---------------------------------------------------------------

    private void applyTheme() {
        // Each step's base image is tinted three ways; a missing base leaves that step's drawables
        // null, and the checks at the end then skip it.
        Drawable downloadBase = getResources().getDrawable(R.drawable.fwupdateflow_updateprocess_002);
        Drawable updateBase = getResources().getDrawable(R.drawable.fwupdateflow_updateprocess_005);
        Drawable rebootBase = getResources().getDrawable(R.drawable.fwupdateflow_updateprocess_008);
        Drawable bg = getResources().getDrawable(R.drawable.fwupdateflow_updateprocess_001_an);
        Drawable tintedBg = StringResources.tint(WAApplication.instance, bg, ThemeColors.rowAccent);

        // normal, active and done variants of each step icon
        if (downloadBase != null) {
            downloadIconNormal = StringResources.tint(WAApplication.instance, downloadBase, ThemeColors.rowGray);
            downloadIconActive = StringResources.tint(WAApplication.instance, downloadBase, ThemeColors.rowIcon);
            downloadIconDone   = StringResources.tint(WAApplication.instance, downloadBase, ThemeColors.rowAccent);
        }
        if (updateBase != null) {
            updateIconNormal = StringResources.tint(WAApplication.instance, updateBase, ThemeColors.rowGray);
            updateIconActive = StringResources.tint(WAApplication.instance, updateBase, ThemeColors.rowIcon);
            updateIconDone   = StringResources.tint(WAApplication.instance, updateBase, ThemeColors.rowAccent);
        }
        if (rebootBase != null) {
            rebootIconNormal = StringResources.tint(WAApplication.instance, rebootBase, ThemeColors.rowGray);
            rebootIconActive = StringResources.tint(WAApplication.instance, rebootBase, ThemeColors.rowIcon);
            rebootIconDone   = StringResources.tint(WAApplication.instance, rebootBase, ThemeColors.rowAccent);
        }

        // The dark theme uses a plain overlay color; otherwise a launch image is used as the
        // content background.
        Drawable contentBg = AppConfig.useDarkTheme
                ? new ColorDrawable(ThemeColors.whiteOverlay)
                : WAApplication.instance.getResources().getDrawable(R.drawable.launchflow_launchimage_001_an);
        contentLayout.setBackground(contentBg);
        rootLayout.setBackgroundColor(ThemeColors.navyBackground);

        titleText.setTextColor(ThemeColors.rowText);
        hintText.setTextColor(ThemeColors.rowAccent);

        if (tintedBg != null && backgroundImage != null) {
            backgroundImage.setImageDrawable(tintedBg);
        }

        progressWheel.setNotShowCircle(true);
        progressWheel.setBarColor(ThemeColors.rowAccent);
        progressWheel.setRimColor(ThemeColors.rowGray);
        progressWheel.setTextColor(ThemeColors.rowIcon);

        downloadPercentText.setTextColor(ThemeColors.rowAccent);
        updatePercentText.setTextColor(ThemeColors.rowAccent);
        rebootPercentText.setTextColor(ThemeColors.rowAccent);
        downloadLabel.setTextColor(ThemeColors.rowAccent);
        updateLabel.setTextColor(ThemeColors.rowAccent);
        rebootLabel.setTextColor(ThemeColors.rowAccent);

        // Every step starts in its normal, gray state until progress arrives.
        if (downloadIconNormal != null && downloadIcon != null) downloadIcon.setImageDrawable(downloadIconNormal);
        if (updateIconNormal != null && updateIcon != null)     updateIcon.setImageDrawable(updateIconNormal);
        if (rebootIconNormal != null && rebootIcon != null)     rebootIcon.setImageDrawable(rebootIconNormal);
    }

    // ---------------------------------------------------------------
    // Progress bar helpers
    // ---------------------------------------------------------------

    private void initProgressBars() {
        // The bar and background layers share dark gray, so only the white progress layer stands
        // out.
        int barColor = resources.getColor(R.color.dark_gray);
        int backgroundColor = resources.getColor(R.color.dark_gray);
        int secondaryColor = resources.getColor(R.color.white);

        if (downloadProgressBar != null) {
            downloadProgressBar.setMax(100);
            downloadProgressBar.setProgress(0);
            ColorDrawable bar0 = new ColorDrawable(barColor);
            ColorDrawable bar1 = new ColorDrawable(backgroundColor);
            ColorDrawable bar2 = new ColorDrawable(secondaryColor);
            // ScaleDrawable scales the white layer's width by its level; Gravity.LEFT makes it
            // fill from the left, and -1 leaves the height unscaled.
            ScaleDrawable progressDraw = new ScaleDrawable(bar2, Gravity.LEFT, 1.0f, -1.0f);
            LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{bar0, bar1, progressDraw});
            // ProgressBar finds its layers by these ids and sets the level of the
            // android.R.id.progress layer from progress/max.
            layerDrawable.setId(0, android.R.id.background);
            layerDrawable.setId(1, android.R.id.secondaryProgress);
            layerDrawable.setId(2, android.R.id.progress);
            // The new drawable has empty bounds until the next layout, so the old bounds are
            // copied over to keep the bar visible at once.
            Rect bounds = downloadProgressBar.getProgressDrawable().getBounds();
            downloadProgressBar.setProgressDrawable(layerDrawable);
            downloadProgressBar.getProgressDrawable().setBounds(bounds);
        }

        if (updateProgressBar != null) {
            updateProgressBar.setMax(100);
            updateProgressBar.setProgress(0);
            ColorDrawable bar0 = new ColorDrawable(barColor);
            ColorDrawable bar1 = new ColorDrawable(backgroundColor);
            ColorDrawable bar2 = new ColorDrawable(secondaryColor);
            ScaleDrawable progressDraw = new ScaleDrawable(bar2, Gravity.LEFT, 1.0f, -1.0f);
            LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{bar0, bar1, progressDraw});
            layerDrawable.setId(0, android.R.id.background);
            layerDrawable.setId(1, android.R.id.secondaryProgress);
            layerDrawable.setId(2, android.R.id.progress);
            Rect bounds = updateProgressBar.getProgressDrawable().getBounds();
            updateProgressBar.setProgressDrawable(layerDrawable);
            updateProgressBar.getProgressDrawable().setBounds(bounds);
        }

        if (rebootProgressBar != null) {
            rebootProgressBar.setMax(100);
            rebootProgressBar.setProgress(0);
            ColorDrawable bar0 = new ColorDrawable(barColor);
            ColorDrawable bar1 = new ColorDrawable(backgroundColor);
            ColorDrawable bar2 = new ColorDrawable(secondaryColor);
            ScaleDrawable progressDraw = new ScaleDrawable(bar2, Gravity.LEFT, 1.0f, -1.0f);
            LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{bar0, bar1, progressDraw});
            layerDrawable.setId(0, android.R.id.background);
            layerDrawable.setId(1, android.R.id.secondaryProgress);
            layerDrawable.setId(2, android.R.id.progress);
            Rect bounds = rebootProgressBar.getProgressDrawable().getBounds();
            rebootProgressBar.setProgressDrawable(layerDrawable);
            rebootProgressBar.getProgressDrawable().setBounds(bounds);
        }
    }

    // ---------------------------------------------------------------
    // Inner classes – CountDownTimers
    // ---------------------------------------------------------------

    /**
     * Waits for the device to reboot (up to 130 seconds).
     */
    class RebootCountDownTimer extends CountDownTimer {

        /**
         * The reboot timer's ticks feed updateRebootProgress with whole seconds left, truncated,
         * so the first tick shows about 1%.
         */
        public RebootCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            updateRebootProgress((int) (millisUntilFinished / 1000));
        }

        @Override
        public void onFinish() {
            // Stops polling, then chooses the message. If the device is absent from
            // DeviceManager2, it never came back and the reboot-timeout text is shown; if it is
            // present, its version never matched and upgrade-failed is shown.
            rebootDetected = true;
            pollThread.running = false;
            DeviceInfo device = DeviceManager2.getInstance().getDevice(deviceId);
            if (device == null) {
                String msg = resources.getString(R.string.dev_reboat_timeout);
                showConfirmCancelDialog(msg);
            } else {
                String msg = resources.getString(R.string.upgrade_dlg_upgrade_falied);
                showConfirmCancelDialog(msg);
            }
        }
    }

    /**
     * Fails the upgrade if no progress arrives for 30 seconds.
     */
    class UpgradeTimeoutTimer extends CountDownTimer {

        /**
         * Restarted by updateUpdateProgress below 95 and cancelled at 95 or more, so it only fires
         * when the update stalls.
         */
        public UpgradeTimeoutTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // Same confirm-only dialog as the other failures; confirming stops the upgrade.
            String msg = resources.getString(R.string.upgrade_dlg_upgrade_falied);
            showConfirmCancelDialog(msg);
        }
    }

    // ---------------------------------------------------------------
    // Inner class – device polling thread
    // ---------------------------------------------------------------

    /**
     * Polls the target device until the upgrade is confirmed complete.
     * Created once and started only when {@link #pollingStarted} is false.
     * Stops once {@code running} is set to false.
     */
    class DevicePollThread extends Thread {

        /**
         * Cleared by onDestroy, stopUpgrade, the reboot timer running out, or a matching status
         * reply.
         */
        public boolean running = true;

        @Override
        public void run() {
            super.run();
            // Each pass sends one asynchronous status request and sleeps 1 s, so several replies
            // can be pending at once.
            while (running) {
                final DeviceInfo device = findTargetDevice();
                if (device != null) {
                    // The UPnP device is looked up by the same uuid; if it is not found yet, this
                    // pass sends nothing.
                    Device upnpDevice = DlnaDeviceManager.getInstance().findDevice(device.uuid);
                    if (upnpDevice != null) {
                        DeviceChannel.requestStatus(upnpDevice, new DlnaCallback() {
                            @Override
                            public void onSuccess(Map val) {
                                Logger.d("isSearching  makeDlnaGetControlDeviceInfo  onSuccess");
                                if (val.containsKey("Status")) {
                                    // The "Status" entry is parsed into a fresh DeviceStatus;
                                    // without it, the device keeps the status it had.
                                    DeviceStatus ds = DeviceStatus.parse(val.get("Status").toString());
                                    device.setStatus(ds);
                                }

                                boolean upgradeComplete = true;
                                Logger.d("TimerThread    " + upgradeMode + "     "
                                        + device.name + "     "
                                        + device.status.state + "     "
                                        + device.status.mode);

                                // Decides completion by upgradeMode. Mode 0, or any value outside
                                // 1 to 4, counts as complete on the first reply. Modes 1 to 3 need
                                // the matching versions, and mode 4 needs a status mode other than
                                // "backup".
                                if (upgradeMode == 1) {
                                    upgradeComplete = device.status.hardwareVersion.equals(expectedFirmwareVersion)
                                            ? true : false;
                                } else if (upgradeMode == 2) {
                                    upgradeComplete = device.status.firmwareVersion.equals(firmwareVersion)
                                            ? true : false;
                                } else if (upgradeMode == 3) {
                                    upgradeComplete =
                                            (device.status.firmwareVersion.equals(firmwareVersion)
                                                    && device.status.hardwareVersion.equals(expectedFirmwareVersion))
                                                    ? true : false;
                                } else if (upgradeMode == 4) {
                                    upgradeComplete = device.status.mode.equals("backup") ? false : true;
                                }

                                // The running check makes a reply that arrives after polling
                                // stopped do nothing. On success the reboot timer is cancelled and
                                // the progressHandler chain starts from the current wheel value +
                                // 1, so the wheel climbs to 100 and the finish dialog opens.
                                if (upgradeComplete && running) {
                                    rebootDetected = true;
                                    running = false;
                                    if (rebootTimer != null) rebootTimer.cancel();
                                    if (progressHandler != null) {
                                        progressHandler.sendEmptyMessageDelayed(
                                                progressWheel.currentProgress() + 1, 350);
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Throwable error) {
                            }
                        });
                    }
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
