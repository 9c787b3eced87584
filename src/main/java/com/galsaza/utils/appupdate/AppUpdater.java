/*
 * Checks a remote release file and, when it announces a newer build, asks the user to upgrade,
 * then downloads the APK and hands it to the package installer. checkAndPromptUpdate gets the raw
 * version text from UpdateChecker on a background thread and reads isUpdate, releaseDate and
 * versionName from it. It compares releaseDate with the running build's release date and records
 * the result in static AppConfig fields. It posts showUpdateDialog to the main looper, and the
 * dialog's upgrade button runs downloadUpdate, whose ApkDownloader streams the file into the cache
 * directory while a progress dialog tracks it.
 */
package com.galsaza.utils.appupdate;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import app.core.AppConfig;

import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.database.AppSettingsDatabase;
import com.galsaza.utils.StorageUtils;
import com.galsaza.utils.WifiUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

public class AppUpdater {

    /**
     * download the apk and open the installer.
     */
    private static class ApkDownloader extends AsyncTask<String, Integer, File> {

        /**
         * Created and shown by downloadUpdate; updated from onProgressUpdate and dismissed in
         * onDownloadComplete, both of which AsyncTask runs on the UI thread.
         */
        private ProgressDialog progressDialog;

        public ApkDownloader(ProgressDialog dialog) {
            progressDialog = dialog;
        }

        /**
         * Runs on a worker thread; the returned file, or null on any failure, is handed to
         * onPostExecute.
         */
        @Override
        protected File doInBackground(String... params) {
            return downloadFile(params);
        }

        @Override
        protected void onPostExecute(File result) {
            onDownloadComplete(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            updateProgress(values);
        }

        /**
         * params[0] is the APK URL; only an HTTP 200 response is downloaded, and any other status
         * is turned into an exception so the method falls through to return null.
         */
        protected File downloadFile(String... params) {
            HttpURLConnection urlconnection = null;
            InputStream is = null;
            FileOutputStream fos = null;
            BufferedInputStream bm = null;
            try {
                URL url = new URL(params[0]);
                urlconnection = (HttpURLConnection) url.openConnection();
                if (urlconnection.getResponseCode() == 200) {
                    // getContentLength reports -1 when the server sends no length; the value is
                    // forwarded unchanged as the progress maximum.
                    int len = urlconnection.getContentLength();
                    int summary = 0;
                    int readed = 0;
                    String sdcardpath = WAApplication.instance.getCacheDir()
                            .getPath()
                            + File.separator
                            + "examplevendor";

                    // The whole cache subfolder is wiped first so earlier downloads do not pile
                    // up, and a fresh random UUID folder below it keeps each download's path
                    // unique.
                    StorageUtils.deleteDirectory(new File(sdcardpath));
                    sdcardpath = sdcardpath + File.separator + UUID.randomUUID().toString();
                    File tmp = new File(sdcardpath);
                    if (!tmp.exists()) {
                        tmp.mkdirs();
                    }
                    // Execute permission for all users on both folder levels lets another process
                    // traverse into the private cache directory, and the later setReadable lets it
                    // read the APK through the file URI.
                    tmp.getParentFile().setExecutable(true, false);
                    tmp.setExecutable(true, false);

                    File tmpFile = new File(tmp, "examplevendor.apk");
                    if (!tmpFile.exists()) {
                        tmpFile.createNewFile();
                    }

                    is = urlconnection.getInputStream();
                    fos = new FileOutputStream(tmpFile);
                    bm = new BufferedInputStream(is);

                    // Each 1024-byte chunk publishes (total, bytesSoFar); with full reads a
                    // 2500-byte file reports 1024, 2048, then 2500 against a maximum of 2500.
                    byte[] b = new byte[1024];

                    while ((readed = bm.read(b)) != -1) {
                        fos.write(b, 0, readed);
                        summary = summary + readed;
                        publishProgress(len, summary);
                    }
                    tmpFile.setReadable(true, false);
                    return tmpFile;
                } else {
                    throw new Exception(String.format("无法下载文件[%1$s],http错误代码[%2$s].",
                            params[0], urlconnection.getResponseCode()));
                }
            } catch (Exception e) {
                // Network, file and status errors all end here and only log, so the method returns
                // null below and the user sees the download error message.
                Log.e("[安装程序]下载文件失败.", "");
            } finally {
                try {
                    is.close();
                    fos.close();
                    bm.close();
                } catch (Exception cException) {
                    Log.e("[安装程序]流关闭异常.", "");
                }

                try {
                    if (urlconnection != null) {
                        urlconnection.disconnect();
                    }
                } catch (Exception ex) {
                }
            }

            return null;
        }

        /**
         * values arrive in the order published by downloadFile: index 0 is the total length, index
         * 1 the bytes written so far.
         */
        protected void updateProgress(Integer... values) {
            progressDialog.setMax(values[0].intValue());
            progressDialog.setProgress(values[1].intValue());
        }

        /**
         * The dialog is dismissed whatever the outcome; a null or missing file shows the
         * download-error message instead of launching anything.
         */
        protected void onDownloadComplete(File result) {
            progressDialog.dismiss();
            if (null != result && result.exists()) {
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    // NEW_TASK is required because the activity is started from the application
                    // context rather than from an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setDataAndType(Uri.fromFile(result),
                            "application/vnd.android.package-archive");
                    WAApplication.instance.startActivity(intent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                String message = WAApplication.instance
                        .getString(R.string.app_version_downloaderror);
                WAApplication.instance.showMessage(null, true, message);
            }
        }
    }

    // * download application.
    private static void downloadUpdate(final Context context, String newapkUrl) {
        // Non-cancelable, so the dialog stays up until onDownloadComplete dismisses it; it is
        // created from the dialog click handler, which runs on the UI thread.
        ProgressDialog pDialog = new ProgressDialog(context);
        pDialog.setCancelable(false);
        pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pDialog.setMessage(context.getResources().getString(
                R.string.app_version_downlaoding));
        pDialog.show();

        ApkDownloader apkDownloader = new ApkDownloader(pDialog);
        // newapkUrl becomes params[0] of doInBackground; execute returns at once while the
        // download runs in the background.
        apkDownloader.execute(newapkUrl);
    }

    /**
     * Called from the update callback on UpdateChecker's worker thread, so the dialog is built
     * inside a Runnable posted to the main looper, where UI work must happen.
     */
    private static void showUpdateDialog(final Context context, final Map<String, String> map) {
        Handler handler = new Handler(context.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                String title = context.getResources().getString(R.string.app_version_new);
                String message = map.get("releaseNotes");
                // The regex matches the four literal characters backslash, r, backslash, n in the
                // notes and replaces them with a real CRLF line break.
                message = message.replaceAll("\\\\r\\\\n", "\r\n");
                String ok = WAApplication.instance
                        .getString(R.string.txt_upgrade);
                String cancel = WAApplication.instance
                        .getString(R.string.app_version_cancel);
                final String apkurl = map.get("newapkUrl");
                new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        downloadUpdate(context, apkurl);
                                    }
                                }).setNegativeButton(cancel, null).create()
                        .show();
            }
        });
    }

    /**
     * With isAppStart true the prompt is shown at most once per calendar day; a manual check
     * (false) skips that guard and always queries the server.
     */
    public static void checkAndPromptUpdate(final Context context, boolean isAppStart) {
        if (WifiUtils.isNetworkAvailable()) {
            // The day is kept as a yyyy-MM-dd string, which is the key stored by
            // replaceUpgradeNotifyDate and looked up by hasUpgradeNotifyDate.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            final String dateString = sdf.format(new Date());

            if (isAppStart) {
                if (AppSettingsDatabase.hasUpgradeNotifyDate(dateString)) {
                    return;
                }
            }

            UpdateChecker.UpdateCallback callback = new UpdateChecker.UpdateCallback() {
                @Override
                public void onSuccess(String versionInfo) {
                    // The map feeds only the dialog (releaseNotes, newapkUrl); the three flags are
                    // parsed separately below with trimmed values.
                    Map<String, String> map = UpdateChecker.parseKeyValues(versionInfo);

                    String releaseDate = "";
                    String isUpdate = "";
                    // Splitting on CRLF matches the way checkForUpdate joins the lines it reads.
                    String[] lines = versionInfo.split("\r\n");
                    String updateVersion = "";
                    for (String line : lines) {
                        if (!TextUtils.isEmpty(line)) {
                            // indexOf matches the key anywhere in the line and only the first
                            // matching branch applies; if a key repeats, the last line wins.
                            if (line.indexOf("isUpdate=") != -1) {
                                isUpdate = line.split("=", 2)[1].trim();
                            } else if (line.indexOf("releaseDate=") != -1) {
                                releaseDate = line.split("=", 2)[1].trim();
                            } else if (line.indexOf("versionName=") != -1) {
                                updateVersion = line.split("=", 2)[1].trim();
                            }
                        }
                    }

                    // Only the exact value 1 continues; any other value returns without touching
                    // the AppConfig flags.
                    if (TextUtils.isEmpty(isUpdate)
                            || !isUpdate.trim().equals("1"))
                        return;

                    // The current release date is turned into a string so both sides are compared
                    // as text.
                    String curVerionString = "" + WAApplication.instance.getAppReleaseDate();
                    AppConfig.updateCheckSuccess = true;
                    // String.compareTo is positive only when releaseDate sorts after the current
                    // value, e.g. "B" against "A" gives 1; equal strings give 0 and count as no
                    // update.
                    if (releaseDate.compareTo(curVerionString) >= 1) {
                        // notify only once at most for today.
                        AppSettingsDatabase.replaceUpgradeNotifyDate(dateString);
                        AppConfig.hasNewVersion = true;
                        AppConfig.newVersionName = updateVersion;
                        showUpdateDialog(context, map);
                    } else {
                        AppConfig.hasNewVersion = false;
                    }
                }

                @Override
                public void onFailure() {
                    // Runs on the checker's thread and only records the failure; no message is
                    // shown.
                    AppConfig.updateCheckSuccess = false;
                }
            };

            // Returns immediately; the callback fires later on the thread that checkForUpdate
            // starts.
            UpdateChecker.checkForUpdate(callback);
        }
    }
}
