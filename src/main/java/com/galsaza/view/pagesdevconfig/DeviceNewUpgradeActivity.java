/*
 * Drives a firmware upgrade screen for the app's current device and reports it as three steps,
 * download, upgrade and reboot, each with a status label and a progress bar. onCreate starts a
 * local firmware server on port 5000, and initViews begins the update through FirmwareUpdater with
 * upgradeCallback. If the device answers with an unknown command, the code falls back to
 * RomUpdater with firmwareListener. Both listeners feed the same progress helpers and message
 * dialog. When the update completes, they start a 130-second reboot countdown and a thread that
 * polls the device every five seconds until it reports the state upgradeType expects or the
 * countdown ends; confirming any message leaves for AboutDeviceActivity.
 */
package com.galsaza.view.pagesdevconfig;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import com.galsaza.utils.HtmlTextHelper;
import com.galsaza.view.dialog.AlertDialog2;
import com.galsaza.view.dialog.LoadingDialog;
import com.galsaza.view.header.HeaderPageInitializer;
import com.galsaza.view.header.PageView;
import com.wiimu.util.Logger;
import com.skin.StringResources;
import app.core.AppConfig;
import app.core.ThemeColors;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.teleal.cling.model.meta.Device;

/**
 * Implements PageView so the shared header initializer can set up the title bar; upgrade state
 * lives in fields shared by the listeners, the countdown timer and the poll thread.
 */
public class DeviceNewUpgradeActivity extends Activity implements PageView{
    View headerView;
    private Button backButton = null;
    private TextView titleView = null;
    private ImageView backgroundView = null;
    View rootView;
    
    /**
     * Widgets for the three steps: each step has a status label, a progress bar and a percent or
     * seconds text.
     */
    private ProgressBar pbDownload = null;
    private ProgressBar pbUpgrade = null;
    private ProgressBar pbReboat = null;
    private TextView tvDownload = null;
    private TextView tvUpgrade = null;
    private TextView tvReboat = null;
    private TextView tvPresentDownload = null;
    private TextView tvPresentUpgrade = null;
    private TextView tvSecondReboat = null;
    /**
     * Display name resolved in initViews or onUnknownCommand, falling back to fallbackName and
     * then to UNKNOWN when blank; set to empty when no current device exists.
     */
    String deviceName = "";
    /**
     * Uuid of the device being upgraded; DevicePollThread looks the device up by this value on
     * every pass, so it must be set before the thread starts.
     */
    String deviceId = "";
    private Button moreButton;
    private int TO_POLL_TIME = 2000;
    /**
     * Created once in initViews with a 130 s span and 1 s ticks; started on completion and
     * cancelled by a successful poll, by leaveUpgrade or in onDestroy.
     */
    RebootCountdownTimer rebootCountdownTimer;
    /**
     * Created in initViews but started only when an update completes; stopped by clearing its
     * running flag rather than by interrupting it.
     */
    DevicePollThread devicePollThread;
    
    private String currentVersion = "";
    private LoadingDialog loadingDialog = null;
    private AlertDialog2 messageDialog = null;
    /**
     * Set when the user confirms the message dialog; from then on showMessage shows nothing, so
     * late listener callbacks cannot reopen the dialog while the page is leaving.
     */
    boolean bShowExited = false;
    /**
     * Set when the countdown ends or a poll succeeds; once true, countdown ticks that are still
     * pending no longer redraw the reboot step.
     */
    boolean bReboatFinished = false;
    /**
     * Format strings with one %s slot, filled with a red HTML font span holding the current status
     * of each step; uploadStatus is the fixed text shown in the reboot step during the countdown.
     */
    String downloadString = "", updateString = "", rebootString = "", uploadStatus = "";
    
    /**
     * Synthetic download percentage for the RomUpdater path, raised by 2 on each onWriting call
     * and capped at 80; after 40 calls it stays at 80 until onBurning or onWritten sets 100.
     */
    float currentProgress;
    /**
     * Built during construction on the main thread, so the progress helpers post their view
     * changes to the UI thread even when listeners call from another thread.
     */
    Handler mHandler = new Handler();
    /**
     * Created in onCreate on port 5000 over AppConfig.firmwareDir; stopped and released in
     * onDestroy.
     */
    com.galsaza.utils.FirmwareUpdateWithApp.FirmwareServer firmwareServer = null;
    /**
     * Values the poll thread compares against the device's reported status; deviceModel holds the
     * lower-cased model name without its wiimu. prefix.
     */
    String deviceModel = "", targetVersion = "";
    int upgradeType = 0;		//1:model, 2:version, 3:both, 4:backup
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_device_new_upgrade);
        
        // An IOException while creating the server is only printed; initViews still runs and
        // starts the update.
        try {
            if( firmwareServer == null ) {
                File des = new File(AppConfig.firmwareDir);
                firmwareServer = new com.galsaza.utils.FirmwareUpdateWithApp.FirmwareServer(5000, des);
                // Logs the host address reported by FirmwareUtils together with the server's port.
                Log.i("DeviceUpgradeActivity", "" + com.galsaza.utils.FirmwareUpdateWithApp.FirmwareUtils.getHostAddress(DeviceNewUpgradeActivity.this) + ":" + 5000 );
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        // Order matters: initViews looks up the header views that initTheme colors, and it also
        // builds the timer, poll thread and loading dialog before starting the update.
        initViews();
        initData();
        initTheme();
        // Registering with AppManager lets leaveUpgrade unregister this page before it opens
        // AboutDeviceActivity.
        AppManager.getInstance().register(this);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the shared updating flag, cancels the countdown, ends the poll loop at its next
        // check and stops the firmware server.
        com.galsaza.utils.FirmwareUpdateWithApp.FirmwareUpdateConfig.isUpdating = false;
        if(rebootCountdownTimer != null){
            rebootCountdownTimer.cancel();
        }
        if(devicePollThread != null){
            // The poll thread sees this only after its current five-second sleep, and then exits
            // without another query.
            devicePollThread.running = false;
        }
        if(firmwareServer != null){
            firmwareServer.stop();
            firmwareServer = null;
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // The dialog is built once, on the first resume, and reused for every later message;
        // showMessage ignores calls while the dialog is still null.
        if (messageDialog == null) {
            messageDialog = new AlertDialog2(this);
            messageDialog.setTitle("");
            messageDialog.setMessage("");
            // Not cancelable and not dismissed by outside taps, so a result stays on screen until
            // the user presses a button.
            messageDialog.setCancelable(false);
            messageDialog.setCanceledOnTouchOutside(false);
            messageDialog.setConfirmListener(new AlertDialog2.ConfirmDialogListener() {
                
                @Override
                public void onConfirm(Dialog confirmDialog) {
                    confirmDialog.dismiss();
                    // Marks the exit before leaving so that showMessage suppresses any further
                    // message.
                    bShowExited = true;
                    leaveUpgrade();
                }
                
                @Override
                public void onCancel(Dialog confirmDialog) {
                    messageDialog.cancel();
                    if(confirmDialog != null){
                        confirmDialog.dismiss();
                    }
                }
            });
        }
    }
    
    @Override
    public void initPageView(View v) {
        // Delegates header setup for the given root view to HeaderPageInitializer.
        PageView pageView = new HeaderPageInitializer();
        if (pageView != null)
            pageView.initPageView(v);
    }
    
    /**
     * Callbacks for the RomUpdater fallback path. onWriting, onBurning and onWritten advance the
     * download bar, and onPercentStart and onProgress advance the upgrade bar. The failure stages
     * show a message, some of them after clearing cached device entries.
     */
    final RomUpdater.RomUpdateListener firmwareListener = new RomUpdater.RomUpdateListener() {
        final Activity activity = DeviceNewUpgradeActivity.this;
        
        @Override
        public void onStartFailed() {
            Log.i("MUZO-UI", "update nocmd onStartFailed");
            showLoading(false);
            onFailed();
        }
        
        @Override
        public void onStarting() {
            Log.i("MUZO-UI", "update nocmd onStart");
            onPreparing();
        }
        
        @Override
        public void onProgress(int percent) {
            Log.i("MUZO-UI", "update nocmd onPercent");
            showLoading(false);
            String strText = "";
            // A value of 100 ends the upgrade step and begins the reboot phase, and -100 is
            // handled as a failure. Any other value is shown as upgrade progress; for example, 37
            // sets the bar to 37 %.
            if (percent == 100) {
                strText = getString(R.string.dev_upgrade_status_finish);
                updateUpgradeProgress(100, strText);
                clearDeviceCache();
                // Starts the countdown and the poll thread together, so a poll that finds the
                // expected state can cancel the countdown before it reports a timeout.
                rebootCountdownTimer.start();
                devicePollThread.start();
            } else if (percent == -100) {
                strText = getString(R.string.dev_update_msg_22_download_fail);
                clearDeviceCache();
                showMessage(strText);
                return;
            } else {
                strText = getString(R.string.dev_upgrade_status_start);
                updateUpgradeProgress(percent, strText);
            }
        }
        
        @Override
        public void onPercentStart() {
            Log.i("MUZO-UI", "update nocmd onPercentStart");
            showLoading(false);
            String strText = getString(R.string.dev_upgrade_status_start);            
            updateUpgradeProgress(0, strText);
        }
        
        @Override
        public void onVerifying() {
            Log.i("MUZO-UI", "update nocmd on20");
            showLoading(false);
            // Shows this stage as a dialog message rather than as progress, without clearing the
            // cache.
            String strText = getString(R.string.dev_update_msg_20_nover);
            showMessage(strText);
        }
        
        @Override
        public void onBurning() {
            Log.i("MUZO-UI", "update nocmd on32");
            showLoading(false);
            // Treats this stage as the end of the download step by setting the bar to 100.
            String strText = getString(R.string.dev_download_status_loading);
            updateDownloadProgress(100, strText);
        }
        
        @Override
        public void onWriting() {
            Log.i("MUZO-UI", "update nocmd on25");
            showLoading(false);
            String strText = getString(R.string.dev_download_status_loading);
            // Advances in steps of 2 because this callback carries no percentage; the cap leaves
            // the range from 80 to 100 for onWritten or onBurning.
            currentProgress += 2;
            if (currentProgress > 80) {
                currentProgress = 80;
            }
            updateDownloadProgress((int) currentProgress, strText);
        }
        
        @Override
        public void onWritten() {
            Log.i("MUZO-UI", "update nocmd on40");
            showLoading(false);
            String strText = getString(R.string.dev_download_status_ok);
            updateDownloadProgress(100, strText);
        }
        
        @Override
        public void onFailed() {
            Log.i("MUZO-UI", "update nocmd on22");
            showLoading(false);
            String strText = getString(R.string.dev_update_msg_22_download_fail);
            clearDeviceCache();
            showMessage(strText);
        }
        
        @Override
        public void onPreparing() {
            // Only logs; onStarting calls it and no view changes here.
            Log.i("MUZO-UI", "update nocmd on10");
        }
        
        @Override
        public void onPercentFailed() {
            Log.i("MUZO-UI", "update nocmd onPercentFailed");
            showLoading(false);
            String strText = getString(R.string.backup_mode_upgrade_failed);
            showMessage(strText);
        }
        
        @Override
        public void onCancelled() {
            Log.i("MUZO-UI", "update nocmd onAbortUpgrade");
            showLoading(false);
            String strText = getString(R.string.backup_mode_upgrade_failed);
            showMessage(strText);
        }
        
        @Override
        public void onRebooting() {
            Log.i("MUZO-UI", "update nocmd on31");
            showLoading(false);
            
            String strText = getString(R.string.dev_update_msg_31_firmware_error);
            clearDeviceCache();
            showMessage(strText);
        }
    };
    
    /**
     * Bytes of the checked portion already counted as downloaded at the last status 1 report;
     * status 3 subtracts this from downloadedSize to estimate newly written bytes.
     */
    long downloadProgress = 0;
    
    /**
     * Callbacks for the primary FirmwareUpdater path. onUpdate branches on state.status values 0
     * to 6, as its log texts name them. onCompleted starts the reboot phase, and onUnknownCommand
     * switches to the RomUpdater path.
     */
    final UpdateListener upgradeCallback = new UpdateListener() {
        @Override
        public void onStart() {
            Log.i("MUZO-UI", "update cmd onStart");
            String strText = getResources().getString(R.string.backup_mode_upgrade_preparing);
            // Shows the waiting overlay with the preparing text; later callbacks call
            // showLoading(false) to hide the waiting state.
            WAApplication.instance.showWaiting(DeviceNewUpgradeActivity.this, true, strText);
        }
        
        @Override
        public void onStartFailed() {
            Log.i("MUZO-UI", "update cmd onStartFailed");
            showLoading(false);
            String strText = getResources().getString(R.string.backup_mode_upgrade_startfailed);
            showMessage(strText);
        }
        
        @Override
        public void onUpdate(UpdateStatus state, String path) {
            if (state.status == 0) {
                Log.i("MUZO-UI", "update cmd unkown");
            } else if (state.status == 1) {
                Log.i("DeviceUpgradeActivity", "update cmd download start");
                showLoading(false);
                // For example, checkedSize 4000 and progress 50 give downloadProgress 2000; with
                // downloadedSize 2000 and totalSize 10000, the bar gets (2000 + 2000) / 10000 *
                // 100 = 40.
                downloadProgress = (long) (state.checkedSize * state.progress * 1.0 / 100);
                String strText = getResources().getString(R.string.dev_download_status_loading);
                // The inner int cast drops fractional bytes before dividing. A totalSize of 0
                // yields an infinite or NaN double, which casts to Integer.MAX_VALUE or 0, and
                // updateDownloadProgress rejects both values.
                int progress = (int) ((int) (state.downloadedSize + state.checkedSize * state.progress * 1.0 / 100) * 1.0 / state.totalSize * 100);
                updateDownloadProgress(progress, strText);
            } else if (state.status == 2) {
                Log.i("MUZO-UI", "update cmd download failed");
                String strText = getResources().getString(R.string.backup_mode_download_failed);
                showLoading(false);
                clearDeviceCache();
                showMessage(strText);
            } else if (state.status == 3) {
                Log.i("DeviceUpgradeActivity", "update cmd write start");
                showLoading(false);
                String strText = getResources().getString(R.string.dev_upgrade_status_start);
                // Bytes downloaded beyond the counted checked portion count as written, and a
                // negative difference is floored at 0. For example, downloadedSize 6000,
                // downloadProgress 2000, state.writtenSize 1000 and totalSize 10000 give (4000 +
                // 1000) * 100 / 10000 = 50.
                long writed = state.downloadedSize - downloadProgress;
                long writtenSize = writed > 0 ? writed : 0;
                int progress = (int) ((writtenSize + state.writtenSize) * 100 * 1.0 / state.totalSize);
                updateUpgradeProgress(progress, strText);
            } else if (state.status == 4) {
                Log.i("MUZO-UI", "update cmd write finish");
                showLoading(false);
            } else if (state.status == 5) {
                Log.i("MUZO-UI", "update cmd write failed");
                showLoading(false);
                String strText = getResources().getString(R.string.backup_mode_upgrade_failed);
                clearDeviceCache();
                showMessage(strText);
            } else if (state.status == 6) {
                Log.i("MUZO-UI", "update cmd complete");
                showLoading(false);
                // Shows the finish text as a dialog message but, unlike onCompleted, starts
                // neither the countdown nor the poll thread.
                String strText = getResources().getString(R.string.dev_upgrade_status_finish);
                updateUpgradeProgress(100, strText);
                clearDeviceCache();
                showMessage(strText);
            }
        }
        
        @Override
        public void onCompleted() {
            Log.i("MUZO-UI", "update cmd onCompleted");
            showLoading(false);
            String strText = getResources().getString(R.string.dev_upgrade_status_finish);
            updateUpgradeProgress(100, strText);
            clearDeviceCache();
            // Same hand-off to the reboot phase as the RomUpdater path's 100 % report.
            rebootCountdownTimer.start();
            devicePollThread.start();
        }
        
        @Override
        public void onError(UpdateStatus state, String path) {
            Log.i("MUZO-UI", "update cmd unpdateFailed");
            showLoading(false);
            String strText = getResources().getString(R.string.backup_mode_upgrade_failed);
            clearDeviceCache();
            showMessage(strText);
        }
        
        @Override
        public void onTimeout() {
            Log.i("MUZO-UI", "update cmd onTimeout");
            showLoading(false);
            String strText = getResources().getString(R.string.backup_mode_upgrade_timeout);
            showMessage(strText);
        }
        
        @Override
        public void onUnknownCommand() {
            // Restarts the upgrade through RomUpdater on the UI thread and re-reads the current
            // device, so deviceId and deviceName are fresh for the poll thread; the offline hint
            // appears when no device is set.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DeviceInfo deviceInfo = WAApplication.instance.currentDevice;
                    if (deviceInfo != null) {
                        deviceId = deviceInfo.uuid;
                        deviceName = deviceInfo.name;
                        if (deviceName.trim().length() == 0) {
                            deviceName = deviceInfo.fallbackName;
                            if (deviceName.trim().length() == 0) deviceName = "UNKNOWN";
                        }
                        RomUpdater.startRomUpdate(deviceInfo.ip, firmwareListener);
                    } else {
                        showLoading(false);
                        deviceName = "";
                        String strText = getString(R.string.dev_offline_hint);
                        showMessage(strText);
                    }
                }
            });
        }
    };
    
    /**
     * Posts to the UI thread and shows strText only when the dialog exists, is not already showing
     * and the user has not chosen to leave; a message that arrives while another is visible is
     * dropped, not queued.
     */
    private void showMessage(final String strText) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(messageDialog != null && !messageDialog.isShowing()) {
                    if( !bShowExited) {
                        
                        messageDialog.setMessage(strText);
                        messageDialog.show();
                    }
                }
            }
        });
        
    }
    
    /**
     * Kept empty; all setup happens in initViews.
     */
    public void initData() {
        
    }
    
    public void initTheme() {
        applyTheme();
    }
    
    /**
     * Colors the header and title from ThemeColors and tints the back icon with a selector between
     * the slider text color and inactive gray; the back button is hidden in initViews, so its tint
     * appears only if the button is made visible.
     */
    private void applyTheme() {
        
        if(headerView != null)
            headerView.setBackgroundColor( ThemeColors.sliderAccent );
        if(titleView != null)
            titleView.setTextColor( ThemeColors.sliderText );
        
        Drawable backDrawable = StringResources.wrapDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.select_icon_menu_back));
        ColorStateList colorStateList = StringResources.createColorStateList(ThemeColors.sliderText,ThemeColors.inactiveGray);
        DrawableCompat.setTintList(backDrawable, colorStateList);
        if( backDrawable != null && backButton != null)
            backButton.setBackground( backDrawable );
        
        // rootView is used without a null check, so initViews must have run first.
        rootView.setBackgroundColor( WAApplication.instance.getResources().getColor( R.color.white ) );
        
    }
    
    /**
     * Looks up the views, sets the not-begun labels, builds the timer, poll thread and loading
     * dialog, and then starts the update when a current device exists.
     */
    public void initViews() {
        backgroundView = (ImageView) findViewById(R.id.vbg);
        headerView = findViewById(R.id.vheader);
        backButton = (Button) findViewById(R.id.vback);
        titleView = (TextView) findViewById(R.id.vtitle);
        moreButton = (Button) findViewById(R.id.vmore);
        rootView = findViewById(R.id.vparentview);
        
        tvDownload = (TextView) findViewById(R.id.vdownload_step);
        tvUpgrade = (TextView) findViewById(R.id.vupgrade_step);
        tvReboat = (TextView) findViewById(R.id.vreboat_step);
        pbDownload = (ProgressBar) findViewById(R.id.vprogressbar_download);
        pbUpgrade = (ProgressBar) findViewById(R.id.vprogressbar_upgrade);
        pbReboat = (ProgressBar) findViewById(R.id.vprogressbar_reboat);
        
        tvPresentDownload = (TextView) findViewById(R.id.vdownload_percent);
        tvPresentUpgrade = (TextView) findViewById(R.id.vupgrade_percent);
        tvSecondReboat = (TextView) findViewById(R.id.vreboat_time);
        titleView.setText( getString(R.string.title_dev_update).toUpperCase() );
        
        // The back and more buttons are hidden, so the header offers no way out during the
        // upgrade.
        backButton.setVisibility( View.INVISIBLE );
        moreButton.setVisibility( View.INVISIBLE );
        
        initPageView( rootView );
        downloadString = getString(R.string.dev_download_step);
        updateString = getString(R.string.dev_upgrade_step);
        rebootString = getString(R.string.dev_reboat_step);
        uploadStatus = getString(R.string.dev_reboat_status_start);
        // The 130 s span matches the 130 that updateRebootCountdown uses to turn remaining seconds
        // into a percentage; the two values must change together.
        rebootCountdownTimer = new RebootCountdownTimer(130*1000, 1000);
        devicePollThread = new DevicePollThread();
        
        String strTextColor = HtmlTextHelper.formatNumberText(getResources().getColor(R.color.red));
        // Each step starts with its not-begun text inside a font tag colored with the red value
        // formatted by HtmlTextHelper, then rendered by Html.fromHtml.
        tvDownload.setText(Html.fromHtml(String.format(downloadString, "<font color=" + strTextColor + ">" + getResources().getString(R.string.dev_download_status_unbegin) + "</font>")));
        tvUpgrade.setText(Html.fromHtml(String.format(updateString, "<font color=" + strTextColor + ">" + getResources().getString(R.string.dev_upgrade_status_unbegin) + "</font>")));
        tvReboat.setText(Html.fromHtml(String.format(rebootString, "<font color=" + strTextColor + ">" + getResources().getString(R.string.dev_reboat_status_unbegin) + "</font>")));
        
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setCancelable(false);
        
        DeviceInfo deviceInfo = WAApplication.instance.currentDevice;
        if (deviceInfo != null) {
            currentVersion  = deviceInfo.status.firmwareVersion;
            // Enabled by default; a backup release disables it below, before startUpdate is
            // called.
            FirmwareUpdater.enabled = true;
            if( deviceInfo.status.supportsUpgrade() ) {
                upgradeType = 1;
                // For example, a model name WIIMU.Xy12 becomes xy12, the form the poll thread
                // compares against.
                deviceModel = deviceInfo.status.modelName.toLowerCase().replace("wiimu.", "");
            }
            
            String releaseType = deviceInfo.status.releaseType;
            // Checked after the model test, so a backup release sets type 4 even when type 1 was
            // chosen above; the poll then waits for the releaseType to read release.
            if( releaseType.equals("backup") ){
                upgradeType = 4;
                FirmwareUpdater.enabled = false;
            }
            Logger.log("upgradeType = " + upgradeType);
            
            
            deviceId = deviceInfo.uuid;
            deviceName = deviceInfo.name;
            if (deviceName.trim().length() == 0) {
                deviceName = deviceInfo.fallbackName;
                if (deviceName.trim().length() == 0) deviceName = "UNKNOWN";
            }
            // The please-wait overlay stays until a listener callback calls showLoading(false).
            showLoading(true);
            FirmwareUpdater.startUpdate(deviceInfo.ip, upgradeCallback);
        } else {
            showLoading(false);
            deviceName = "";
            String strText = getString(R.string.dev_offline_hint);
            showMessage(strText);
        }
    }
    
    /**
     * On the UI thread, clears WAApplication.keepRunning, stops the countdown and the poll loop,
     * unregisters this page and opens AboutDeviceActivity.
     */
    private void leaveUpgrade() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WAApplication.keepRunning = false;
                rebootCountdownTimer.cancel();
                devicePollThread.running = false;
                AppManager.getInstance().unregister(DeviceNewUpgradeActivity.this);
                AppManager.getInstance().openActivity(AboutDeviceActivity.class);
            }
        });
        
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        
        // Returns false without calling the superclass, so Activity's default key-down handling,
        // including back-key navigation, is skipped.
        return false;
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        
        // Consumes HOME events so they are not dispatched further; every other key takes the
        // normal dispatch path.
        if (event.getKeyCode() == KeyEvent.KEYCODE_HOME) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
    
    /**
     * Toggles the application-wide waiting state on the UI thread, so listener callbacks can call
     * it from any thread.
     */
    private void showLoading(final boolean show) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (show) {
                    WAApplication.instance.setWaiting(DeviceNewUpgradeActivity.this, true, getString(R.string.pleasewait));
                } else {
                    WAApplication.instance.setWaiting(DeviceNewUpgradeActivity.this, false, null);
                }
            }
        });
    }
    
    /**
     * Removes the current device from both device managers by uuid and clears DeviceCache; does
     * nothing when no current device is set. Called on completion and on several failures.
     */
    private void clearDeviceCache() {
        DeviceInfo deviceInfo = WAApplication.instance.currentDevice;
        if (deviceInfo != null) {
            String deviceId = deviceInfo.uuid;
            DeviceManager.getInstance().removeDevice(deviceId);
            DeviceManager2.getInstance().removeDevice(deviceId);
            DeviceCache.getInstance().clear();
        }
    }
    
    private void updateDownloadProgress(final int progress, final String strText) {
        mHandler.post(new Runnable() {
            
            @Override
            public void run() {
                String tvDownloadSpan = downloadString;
                // Moves the download bar forward only: values of 0 or less, above 100, or below
                // the current bar are ignored, so 30 arriving after 45 leaves 45 %.
                if (progress > 0 && pbDownload.getProgress() <= progress && progress <= 100) {
                    pbDownload.setProgress(progress);
                    tvPresentDownload.setText(progress + "%");
                }
                
                String strTextColor = HtmlTextHelper.formatNumberText(getResources().getColor(R.color.red));
                
                // Once the bar reaches 100, the label shows the done text whatever strText says.
                if (pbDownload.getProgress() == 100) {
                    tvDownload.setText(Html.fromHtml(String.format(tvDownloadSpan, "<font color=" + strTextColor + ">" + getResources().getString(R.string.dev_download_status_ok) + "</font>")));
                } else {
                    tvDownload.setText(Html.fromHtml(String.format(tvDownloadSpan, "<font color=" + strTextColor + ">" + strText + "</font>")));
                }
            }
            
        });
    }
    
    private void updateUpgradeProgress(final int progress, final String strText) {
        mHandler.post(new Runnable() {
            
            @Override
            public void run() {
                String strTextColor = HtmlTextHelper.formatNumberText(getResources().getColor(R.color.red));
                String tvUpgradeSpan = updateString;
                // The label takes strText even when the progress check below rejects the value.
                tvUpgrade.setText(Html.fromHtml(String.format(tvUpgradeSpan, "<font color=" + strTextColor + ">" + strText + "</font>")));
                if (progress > 0 && pbUpgrade.getProgress() <= progress && progress <= 100) {
                    // An accepted upgrade value forces the download step to 100 %, so the download
                    // step never shows less than complete while the upgrade step advances.
                    if (pbDownload.getProgress() < 100) {
                        pbDownload.setProgress(100);
                        tvPresentDownload.setText("100%");
                    }
                    pbUpgrade.setProgress(progress);
                    tvPresentUpgrade.setText(progress + "%");
                }
            }
        });
    }
    
    private void updateRebootCountdown(final int second) {
        mHandler.post(new Runnable() {
            
            @Override
            public void run() {
                // Skipped once bReboatFinished is set, so a tick posted just before a match or a
                // timeout does not overwrite the final state.
                if (!bReboatFinished) {
                    Logger.log("m123", "updateRebootStatus " + second);
                    String strTextColor = HtmlTextHelper.formatNumberText(getResources().getColor(R.color.red));
                    tvReboat.setText(Html.fromHtml(String.format(rebootString, "<font color=" + strTextColor + ">" + uploadStatus + "</font>")));
                    // Elapsed share of the 130 s window: 65 s left gives round(65 * 100 / 130) =
                    // 50 %, and 130 s left gives 0.
                    pbReboat.setProgress(Math.round((float) ((130 - second) * 100) / (float) 130));
                    tvSecondReboat.setText(second + getString(R.string.txt_msg_second));
                }
            }
        });
    }
    
    /**
     * Counts down the reboot phase; each tick reports the whole seconds left, and the end reports
     * a timeout unless a successful poll cancelled the timer first.
     */
    class RebootCountdownTimer extends CountDownTimer {
        public RebootCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }
        
        @Override
        public void onFinish() {
            bReboatFinished = true;
            // Stops the poll loop so that no success message can follow the timeout.
            devicePollThread.running = false;
            String strText = getString(R.string.dev_reboat_timeout);
            showMessage(strText);
        }
        
        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, so the first tick, just under 130000 ms, shows 129.
            updateRebootCountdown((int)(millisUntilFinished/1000));
        }
    }
    
    /**
     * While running is true, looks the device up by deviceId in DeviceManager2 and then by uuid in
     * DlnaDeviceManager, queries its status with a callback, and sleeps five seconds between
     * passes.
     */
    class DevicePollThread extends Thread {
        boolean running = true;
        
        @Override
        public void run() {
            super.run();
            while (running) {
                DeviceInfo deviceInfo = DeviceManager2.getInstance().findDevice(deviceId);
                // If either lookup finds nothing, the query is skipped for this pass and tried
                // again after the sleep.
                if (deviceInfo != null) {
                    Logger.log("isSearching ... deviceItem != null");
                    Device device = DlnaDeviceManager.getInstance().findDevice(deviceInfo.uuid);
                    if (device != null) {
                        DeviceChannel.queryStatus(device, new DlnaCallback() {
                            @Override
                            public void onSuccess(Map object) {
                                Logger.log("isSearching  makeDlnaGetControlDeviceInfo  onSuccess");
                                // Replies without a Status key are ignored; the parsed status
                                // replaces the stored one before the match checks run.
                                if (object.containsKey("Status")) {
                                    DeviceStatus status = DeviceStatus.parse(object.get("Status").toString());
                                    deviceInfo.setStatus(status);
                                    Logger.log("TimerThread    " + upgradeType + "     " + deviceInfo.fallbackName + "     " + deviceInfo.status.serial + "     " + deviceInfo.status.releaseType + "         " + deviceInfo.status.firmwareVersion + "          " + targetVersion + "          "
                                               + deviceInfo.status.modelName.toLowerCase().replace("wiimu.", "") + "          " + deviceModel);
                                    
                                    // Match rule by upgradeType: 1 needs the same stripped model
                                    // name, 2 needs the firmware version to equal targetVersion, 3
                                    // needs both, and 4 needs a releaseType of release; type 0
                                    // never matches, so only the countdown ends the wait.
                                    boolean versionMatch = false;
                                    if( upgradeType == 1 && deviceInfo.status.modelName.toLowerCase().replace("wiimu.", "").equals(deviceModel) ){
                                        versionMatch = true;
                                    }
                                    
                                    if( upgradeType == 2 && deviceInfo.status.firmwareVersion.equals(targetVersion) ){
                                        versionMatch = true;
                                    }
                                    
                                    if( upgradeType == 3 && deviceInfo.status.firmwareVersion.equals(targetVersion) && deviceInfo.status.modelName.toLowerCase().replace("wiimu.", "").equals(deviceModel) ){
                                        versionMatch = true;
                                    }
                                    
                                    if( upgradeType == 4 && deviceInfo.status.releaseType.equals("release") ){
                                        versionMatch = true;
                                    }
                                    
                                    // On a match, refreshes the cache, reports success and stops
                                    // both the loop and the countdown, so the countdown's timeout
                                    // message never appears.
                                    if( versionMatch ){
                                        Logger.log("device got");
                                        DeviceCache.getInstance().refresh();
                                        String strText = getString(R.string.dev_update_msg_upgrade_ok);
                                        showMessage(strText);
                                        bReboatFinished = true;
                                        // Refers to the poll thread's own flag, because this
                                        // callback is nested inside DevicePollThread.
                                        running = false;
                                        rebootCountdownTimer.cancel();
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
                    // Pause between passes; an interrupt only prints its trace, and the loop
                    // continues while running stays true.
                    Thread.sleep(5000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            
        }
    }
    
}
