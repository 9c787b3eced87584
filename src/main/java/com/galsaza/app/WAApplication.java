/*
 * Sets up the app's shared services once at start and holds the state that screens share through
 * static and instance fields. onCreate publishes instance and context. It then reads the screen
 * size and registers lifecycle callbacks that count resumed activities and keep AppManager's list
 * current. Last, it opens the HTTP client, the database, the UPnP service and the speaker search,
 * in that order. The dialog and toast helpers post their work to the main looper so any thread may
 * call them, and each of the many alias methods delegates to one of them. The current speaker and
 * its channel are held here; resetState forgets them and refreshState asks DeviceManager2 to
 * search again.
 */
package com.galsaza.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.galsaza.Creative.R;
import com.galsaza.api.prefs.QualityPreferences;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.DlnaDeviceManager;
import com.galsaza.service.ConnectionManager;
import com.galsaza.service.DeviceChannel;
import com.galsaza.service.DeviceManager2;
import com.galsaza.view.dialog.WaitingDialog;

import app.core.ThemeColors;

import org.teleal.cling.android.AndroidUpnpService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The application. {@link #instance} is set first in onCreate: ThemeColors, PreferencesHelper,
 * StaticHttpClient and others read it in their static initialisers.
 */
public class WAApplication extends Application {

    public static WAApplication instance;
    /**
     * The same object as instance, typed as Context.
     */
    public static Context context;
    /**
     * Set in onCreate after super.onCreate, so it is null until then.
     */
    public static Resources resources;

    /**
     * Static flags shared by the screens. They start with the values shown and are only read or
     * written from outside this class.
     */
    public static boolean upgradeRequested = false;
    public static boolean upgradeInProgress = false;
    public static boolean refreshRequested = false;
    public static boolean keepRunning = true;
    public static boolean isSearching = false;
    public static int pageMode = 0;

    /** Shared loopj client of StaticHttpClient. */
    public AsyncHttpClient httpClient;
    /** The app's tables (tb_last_played, tb_album_info, ...). */
    public SQLiteDatabase database;

    /** The speaker search; stopPlayback() starts a new round. */
    public DeviceManager2 playbackManager;

    /** What the app tells about itself (its name in feedback tickets). */
    public final Config config = new Config();

    /** Finds home media servers (DLNA). */
    public AndroidUpnpService upnpService;

    /** The speaker the screens work on; set when the user picks one. */
    public DeviceInfo currentDevice;
    /**
     * The speaker the tool pages send MCU commands to (McuCommands, a lighting command's save): the
     * one picked in the sleep-timer, Soundspa or alarm speaker lists; CurrentDeviceStore.setCurrent
     * sets it to the current speaker too.
     */
    public DeviceInfo selectedDevice;
    /** The speaker whose alarm source is being chosen. */
    public DeviceInfo alarmDevice;
    /** The speaker being set up on the Wi-Fi. */
    public DeviceInfo setupDevice;
    public DeviceInfo pendingConnect;
    public String connectedSsid;
    public String currentSsid;

    /**
     * Both widths and the height are read once from the display metrics in onCreate. They are not
     * refreshed here when the screen rotates.
     */
    public int screenWidth;
    public int fScreenWidth;
    public int screenHeight;
    public boolean allowRefresh = true;
    public boolean multiRoom = true;
    public boolean multiroomEnabled = true;
    public boolean groupModeEnabled = true;
    public boolean groupEditEnabled = true;
    public boolean volumeLocked = false;
    public boolean isApMode = false;
    public boolean routeSlaveViaMaster = false;
    public boolean useMasterForSlaveVolume = false;
    public boolean exitRequested = false;
    public boolean needsRestart = false;

    /** Uuids of speakers found while a setup or group change was under way (the search's list). */
    public static List<String> pendingDevices = DeviceManager2.pendingDevices;

    /**
     * The explicitly chosen channel. getDeviceChannel prefers it over looking one up by the
     * current device's uuid.
     */
    private DeviceChannel deviceChannel;
    /**
     * The one waiting dialog, touched only inside Runnables posted to the main looper.
     */
    private WaitingDialog progressDialog;
    private Handler mainHandler;
    /**
     * The number of activities currently between onResume and onPause. onActivityPaused never lets
     * it drop below zero.
     */
    private int resumedActivities = 0;

    @Override
    public void onCreate() {
        // instance and context are assigned before super.onCreate and before anything else, so
        // code run during start-up can already reach the application through them.
        instance = this;
        context = this;
        super.onCreate();
        resources = getResources();
        config.appInfo.name = getString(R.string.app_name);
        DisplayMetrics dm = resources.getDisplayMetrics();
        screenWidth = dm.widthPixels;
        fScreenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        mainHandler = new Handler(Looper.getMainLooper());
        // Every activity is added to AppManager on creation and removed on destruction, so
        // AppManager's list follows the activity lifecycle without screens registering themselves.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) { AppManager.getInstance().addActivity(activity); }
            public void onActivityStarted(Activity activity) { }
            public void onActivityResumed(Activity activity) { resumedActivities++; }
            public void onActivityPaused(Activity activity) { resumedActivities = Math.max(0, resumedActivities - 1); }
            public void onActivityStopped(Activity activity) { }
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
            public void onActivityDestroyed(Activity activity) { AppManager.getInstance().removeActivity(activity); }
        });
        httpClient = new AsyncHttpClient();
        database = openDatabase();
        // The saved quality preference is copied into QualityLevel.current before the UPnP service
        // is created.
        org.teleal.cling.support.c.a.f.QualityLevel.current = QualityPreferences.getQuality(this);
        upnpService = new AndroidUpnpService(this);
        // DlnaDeviceManager is attached to the service before the search is sent, so it is in
        // place when answers arrive.
        DlnaDeviceManager.getInstance().attach(upnpService);
        upnpService.getControlPoint().search(new org.teleal.cling.model.c.d.STAllHeader());
        playbackManager = DeviceManager2.getInstance();
        // The speaker search starts last, after the database and the HTTP client it may use are
        // ready.
        playbackManager.startSearch(this);
    }

    /**
     * Each statement uses "if not exists", so running them on every launch is harmless. By the
     * same rule, a table that already exists is left exactly as it is, and a column added here
     * would not appear in an existing install.
     */
    private static final String[] TABLES = {
            "create table if not exists tb_last_played(id integer primary key autoincrement, playuri text, m_id text,"
                    + " title text, album text, creator text, artist text, albumarturi text, duration integer,"
                    + " folder_name text, source_type text, first_played_time integer)",
            "create table if not exists tb_album_info(id integer primary key autoincrement, playuri text, title text,"
                    + " album text, creator text, artist text, albumarturi text, duration integer, folder_name text,"
                    + " source_type text, song_id integer)",
            "create table if not exists tb_music_folder(id integer primary key autoincrement, folder_name text)",
            "create table if not exists tb_search_history(id integer primary key autoincrement, search_key text,"
                    + " search_date integer, search_type text)",
            "create table if not exists tb_alias_device(id integer primary key autoincrement, devssid text, devname text)",
            "create table if not exists tb_softupgrade(id integer primary key autoincrement, notifydate text)",
            "create table if not exists tb_appsetting(id integer primary key autoincrement, spotifyhelpshow text)",
            "create table if not exists tb_pinyin(id integer primary key autoincrement, hanzi text, pinyin text)"
    };

    private SQLiteDatabase openDatabase() {
        // The database is private to the app and stays open for the life of the process through
        // the database field.
        SQLiteDatabase db = openOrCreateDatabase("wiimu.db", Context.MODE_PRIVATE, null);
        for (String sql : TABLES) {
            db.execSQL(sql);
        }
        return db;
    }

    /**
     * Shows (show=true) or hides the waiting dialog over the activity; msg is its text. Callable
     * from any thread: the work is posted to the main looper.
     */
    public void showProgressDialog(final Context context, final boolean show, final String msg) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A hide request always drops the reference, even when the dialog was not showing.
                // A later show then builds a fresh dialog.
                if (!show) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        try {
                            progressDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    progressDialog = null;
                    return;
                }
                // A dialog needs a live activity window. An application context or a finishing
                // activity makes the show request do nothing.
                if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
                    return;
                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    // When the same activity already shows the dialog, only its text is updated.
                    // For another activity, the old dialog is dismissed and a new one is built for
                    // the new owner.
                    if (progressDialog.getOwnerActivity() == context) {
                        progressDialog.setMessage(msg == null ? "" : msg, ThemeColors.lightText);
                        progressDialog.show();
                        return;
                    }
                    try {
                        progressDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                progressDialog = new WaitingDialog(context, R.style.CustomDialog);
                progressDialog.setOwnerActivity((Activity) context);
                // The dialog cannot be closed with the back key, so it stays until a call with
                // show=false.
                progressDialog.setCancelable(false);
                progressDialog.setMessage(msg == null ? "" : msg, ThemeColors.lightText);
                progressDialog.show();
            }
        });
    }

    public boolean isProgressShowing() {
        return progressDialog != null && progressDialog.isShowing();
    }

    public void showLoading(Context context, boolean show, String msg) { showProgressDialog(context, show, msg); }
    public void showProgress(Context context, boolean show, String msg) { showProgressDialog(context, show, msg); }
    public void showLoadingDialog(Context context, boolean show, String msg) { showProgressDialog(context, show, msg); }
    public void showProgDlg(Context context, boolean show, String msg) { showProgressDialog(context, show, msg); }
    public void showWaitDialog(Context context, boolean show, String msg) { showProgressDialog(context, show, msg); }
    public void setLoadingDialogVisible(Context context, boolean show, String msg) { showProgressDialog(context, show, msg); }
    public void showWaiting(Context context, boolean show, String msg) { showProgressDialog(context, show, msg); }
    public void setWaiting(Context context, boolean show, String msg) { showProgressDialog(context, show, msg); }

    /**
     * Shows msg as a short toast when show is true; gravity -1 keeps the default place. Callable
     * from any thread.
     */
    public void showToastWithGravity(final Context context, boolean show, final String msg, final int gravity) {
        // Nothing is posted when show is false or msg is null or empty.
        if (!show || msg == null || msg.length() == 0) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A null context falls back to the application itself.
                Toast toast = Toast.makeText(context != null ? context : WAApplication.this, msg, Toast.LENGTH_SHORT);
                if (gravity != -1) {
                    toast.setGravity(gravity, 0, 0);
                }
                toast.show();
            }
        });
    }

    public void showToast(Context context, boolean show, String msg) { showToastWithGravity(context, show, msg, -1); }
    public void showToast(Context context, boolean show, String msg, int gravity) { showToastWithGravity(context, show, msg, gravity); }
    public void showMessage(Context context, boolean show, String msg) { showToastWithGravity(context, show, msg, -1); }
    public void showMessage(Context context, boolean show, String msg, int gravity) { showToastWithGravity(context, show, msg, gravity); }
    public void showToastMessage(Context context, boolean show, String msg) { showToastWithGravity(context, show, msg, -1); }
    public void showHint(Context context, boolean show, String msg) { showToastWithGravity(context, show, msg, -1); }
    public void showToastAt(Context context, boolean show, String msg, int gravity) { showToastWithGravity(context, show, msg, gravity); }

    /** An activity of the app is in front. */
    public boolean isReady() {
        return resumedActivities > 0;
    }

    /**
     * This covers the case where the lifecycle callbacks have not yet counted a resumed activity.
     * It raises the count to at least 1 so isReady returns true, and never lowers it.
     */
    public void onActivityResumed() {
        if (resumedActivities == 0) {
            resumedActivities = 1;
        }
    }

    /** Forgets the current speaker and its channel, after the speaker list was rebuilt. */
    public void resetState() {
        needsRestart = false;
        currentDevice = null;
        selectedDevice = null;
        pendingConnect = null;
        deviceChannel = null;
        // This clears the search's shared list as well, since pendingDevices is the same object.
        pendingDevices.clear();
    }

    /** Searches the speakers again, after resetState. */
    public void refreshState() {
        DeviceManager2.getInstance().refreshDevices();
    }

    /** The phone this runs on, for feedback reports. */
    public String getHostInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + " (Android " + Build.VERSION.RELEASE + ")";
    }

    /** The build date of this app as yyyyMMdd, compared with the update server's release date. */
    public String getAppReleaseDate() {
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            // Formats the package's lastUpdateTime as yyyyMMdd in the US locale. Any failure to
            // read the package info gives "".
            return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(pi.lastUpdateTime));
        } catch (Exception e) {
            return "";
        }
    }

    public String getDeviceName() {
        return getVersionName();
    }

    /** The channel of the speaker the screens control. */
    public void setDeviceChannel(DeviceChannel channel) {
        this.deviceChannel = channel;
    }

    /**
     * The current speaker's channel: the one set, else ConnectionManager's for the current
     * device; null when there is none.
     */
    public DeviceChannel getDeviceChannel() {
        // The explicitly set channel wins. Only when none is set, and there is a current device,
        // is ConnectionManager asked for the channel under that device's uuid.
        DeviceChannel channel = deviceChannel;
        if (channel == null && currentDevice != null) {
            channel = ConnectionManager.getInstance().getChannel(currentDevice.uuid);
        }
        return channel;
    }

    public DeviceChannel getPlayController() { return getDeviceChannel(); }
    public DeviceChannel getPlayer() { return getDeviceChannel(); }
    public DeviceChannel getPlayerController() { return getDeviceChannel(); }
    public DeviceChannel getControlChannel() { return getDeviceChannel(); }
    public DeviceChannel getController() { return getDeviceChannel(); }
    public DeviceChannel getSeekController() { return getDeviceChannel(); }
    public DeviceChannel getSeekChannel() { return getDeviceChannel(); }
    public DeviceChannel getDlnaChannel() { return getDeviceChannel(); }
    public DeviceChannel getPlayControl() { return getDeviceChannel(); }
    public DeviceChannel getPlaybackService() { return getDeviceChannel(); }

    public String getVersionName() {
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            return pi.versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public DeviceInfo getCurrentDevice() {
        return currentDevice;
    }

    /** Strips the quotes that WifiInfo.getSSID() puts around a name. */
    public static String normalizeSsid(String ssid) {
        if (ssid == null) {
            return "";
        }
        // Only a matching pair of outer quotes is removed. For example, "\"Home\"" becomes Home,
        // while a lone quote character is returned unchanged because it is too short.
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    public static String normalize(String ssid) { return normalizeSsid(ssid); }
    public static String trimSsid(String ssid) { return normalizeSsid(ssid); }
    public static String unquoteSsid(String ssid) { return normalizeSsid(ssid); }
    public static String formatSsid(String ssid) { return normalizeSsid(ssid); }
    public static String getSsidName(String ssid) { return normalizeSsid(ssid); }
    public static String getSsidLabel(String ssid) { return normalizeSsid(ssid); }

    /**
     * Holds what the app reports about itself. onCreate fills appInfo.name from the app_name
     * string resource.
     */
    public static class Config {
        public final AppInfo appInfo = new AppInfo();
    }

    public static class AppInfo {
        public String name = "";
    }
}
