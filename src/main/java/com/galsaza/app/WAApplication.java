package com.galsaza.app;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.galsaza.model.DeviceInfo;

import java.util.Locale;

/**
 * The application. {@link #instance} is set first in onCreate: ThemeColors, PreferencesHelper,
 * StaticHttpClient and others read it in their static initialisers.
 */
public class WAApplication extends Application {

    public static WAApplication instance;
    public static WAApplication app;
    public static WAApplication application;
    public static WAApplication a;
    public static Context context;
    public static Resources resources;
    public static Resources appResources;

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

    /** The speaker the screens work on; set when the user picks one. */
    public DeviceInfo currentDevice;
    public DeviceInfo selectedDevice;
    public DeviceInfo deviceInfo;
    public DeviceInfo currentDeviceInfo;
    public DeviceInfo targetDevice;
    public DeviceInfo primaryDevice;
    /** The speaker whose alarm source is being chosen. */
    public DeviceInfo alarmDevice;
    public DeviceInfo secondaryDevice;
    /** The speaker being set up on the Wi-Fi. */
    public DeviceInfo setupDevice;
    public DeviceInfo pendingConnect;
    public String selectedUuid;
    public String currentUuid;
    public String selectedDeviceId;
    public String connectedSsid;
    public String currentSsid;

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

    private ProgressDialog progressDialog;

    @Override
    public void onCreate() {
        instance = this;
        app = this;
        application = this;
        a = this;
        context = this;
        super.onCreate();
        resources = getResources();
        appResources = resources;
        DisplayMetrics dm = resources.getDisplayMetrics();
        screenWidth = dm.widthPixels;
        fScreenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        httpClient = new AsyncHttpClient();
        database = openDatabase();
    }

    private static final String[] TABLES = {
            "create table if not exists tb_last_played(id integer primary key autoincrement, playuri text, m_id text,"
                    + " title text, album text, creator text, artist text, albumarturi text, duration text,"
                    + " folder_name text, source_type text, first_played_time text)",
            "create table if not exists tb_album_info(id integer primary key autoincrement, playuri text, title text,"
                    + " album text, creator text, artist text, albumarturi text, duration text, folder_name text,"
                    + " source_type text, song_id text)",
            "create table if not exists tb_music_folder(id integer primary key autoincrement, folder_name text)",
            "create table if not exists tb_search_history(id integer primary key autoincrement, search_key text,"
                    + " search_date text, search_type text)",
            "create table if not exists tb_alias_device(id integer primary key autoincrement, devssid text, devname text)",
            "create table if not exists tb_softupgrade(id integer primary key autoincrement, notifydate text)",
            "create table if not exists tb_appsetting(id integer primary key autoincrement, spotifyhelpshow text)",
            "create table if not exists tb_pinyin(id integer primary key autoincrement, hanzi text, pinyin text)"
    };

    private SQLiteDatabase openDatabase() {
        SQLiteDatabase db = openOrCreateDatabase("wiimu.db", Context.MODE_PRIVATE, null);
        for (String sql : TABLES) {
            db.execSQL(sql);
        }
        return db;
    }

    /**
     * Shows (show=true) or hides the waiting dialog over the activity; msg is its text.
     */
    public void showProgressDialog(final Activity activity, final boolean show, final String msg) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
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
                if (activity.isFinishing()) {
                    return;
                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    if (progressDialog.getContext() == activity
                            || progressDialog.getOwnerActivity() == activity) {
                        progressDialog.setMessage(msg == null ? "" : msg);
                        return;
                    }
                    try {
                        progressDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                progressDialog = new ProgressDialog(activity);
                progressDialog.setOwnerActivity(activity);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setMessage(msg == null ? "" : msg);
                progressDialog.show();
            }
        });
    }

    public boolean isProgressShowing() {
        return progressDialog != null && progressDialog.isShowing();
    }

    public void showLoading(Activity activity, boolean show, String msg) { showProgressDialog(activity, show, msg); }
    public void showProgress(Activity activity, boolean show, String msg) { showProgressDialog(activity, show, msg); }
    public void showLoadingDialog(Activity activity, boolean show, String msg) { showProgressDialog(activity, show, msg); }
    public void showProgDlg(Activity activity, boolean show, String msg) { showProgressDialog(activity, show, msg); }
    public void showWaitDialog(Activity activity, boolean show, String msg) { showProgressDialog(activity, show, msg); }
    public void setLoadingDialogVisible(Activity activity, boolean show, String msg) { showProgressDialog(activity, show, msg); }
    public void showWaiting(Activity activity, boolean show, String msg) { showProgressDialog(activity, show, msg); }
    public void setWaiting(Activity activity, boolean show, String msg) { showProgressDialog(activity, show, msg); }

    /**
     * Shows msg as a toast over the activity when show is true.
     */
    public void showToast(Activity activity, boolean show, String msg) {
        showToastWithGravity(activity, show, msg, -1);
    }

    public void showToastWithGravity(final Activity activity, boolean show, final String msg, final int gravity) {
        if (!show || activity == null || msg == null || msg.length() == 0) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(activity, msg, Toast.LENGTH_SHORT);
                if (gravity != -1) {
                    toast.setGravity(gravity, 0, 0);
                }
                toast.show();
            }
        });
    }

    public void showMessage(Activity activity, boolean show, String msg) { showToast(activity, show, msg); }
    public void showToastMessage(Activity activity, boolean show, String msg) { showToast(activity, show, msg); }
    public void showHint(Activity activity, boolean show, String msg) { showToast(activity, show, msg); }
    public void showToastAt(Activity activity, boolean show, String msg, int gravity) { showToastWithGravity(activity, show, msg, gravity); }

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
}
