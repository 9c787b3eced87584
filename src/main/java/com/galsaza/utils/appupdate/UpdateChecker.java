/*
 * Fetches a plain-text key=value release file over HTTP and parses it. checkForUpdate reads the
 * file on a new thread, rejoins its lines with CRLF and passes the text to the callback's
 * onSuccess, or calls onFailure on an error. parseKeyValues splits that same text into a map, and
 * getUpdateUrl builds the file's address from the package name and a system property.
 */
package com.galsaza.utils.appupdate;

import android.text.TextUtils;

import com.galsaza.app.WAApplication;
import com.galsaza.utils.AppVersionUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class UpdateChecker {
    /**
     * Both methods are called on checkForUpdate's background thread, not the UI thread.
     */
    public interface UpdateCallback {
        void onSuccess(String versionInfo);

        void onFailure();
    }

    /**
     * Splits only at the first '=', so "a=b=c" maps "a" to "b=c"; lines without '=' are skipped,
     * keys and values are not trimmed, a repeated key keeps its last value, and empty input gives
     * an empty map.
     */
    public static Map<String, String> parseKeyValues(String src) {
        Map<String, String> map = new HashMap<String, String>();
        if (!TextUtils.isEmpty(src)) {
            String lineSep = "\r\n";
            String[] lines = src.split(lineSep);
            for (String line : lines) {
                if (!TextUtils.isEmpty(line) && line.contains("=")) {
                    String[] subStrings = line.split("=", 2);
                    map.put(subStrings[0], subStrings[1]);
                }
            }
        }

        return map;
    }

    /**
     * check if application has an update.
     */
    public static void checkForUpdate(final UpdateCallback callback) {
        // Network I/O is done on a separate thread because Android forbids it on the main thread.
        new Thread() {
            @Override
            public void run() {
                String updateConfig = "";
                String urlPath = getUpdateUrl();

                try {
                    URL updateUrl = new URL(urlPath);
                    HttpURLConnection updateHttpConn = (HttpURLConnection) updateUrl.openConnection();
                    if (updateHttpConn == null) {
                        if (callback != null)
                            callback.onFailure();
                        return;
                    }
                    InputStream updateInputStream;
                    try {
                        // getInputStream throws on HTTP error responses; the connection is closed
                        // here and the exception goes to the outer catch, which reports onFailure.
                        updateInputStream = updateHttpConn.getInputStream();
                    } catch (Exception e) {
                        updateHttpConn.disconnect();
                        throw e;
                    }
                    if (null != updateInputStream) {
                        BufferedReader bufferedReader = null;
                        String line = "";
                        try {
                            bufferedReader = new BufferedReader(
                                    new InputStreamReader(updateInputStream, "utf-8"));
                            while ((line = bufferedReader.readLine()) != null) {
                                // Every line gets a CRLF appended, so the text always ends with
                                // one and the CRLF splitting used by callers finds each line.
                                updateConfig += line + "\r\n";
                            }
                            bufferedReader.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (callback != null)
                                callback.onFailure();
                            return;
                        } finally {
                            try {
                                if (bufferedReader != null)
                                    bufferedReader.close();
                                else
                                    updateInputStream.close();
                            } catch (Exception ignored) {
                            }
                            updateHttpConn.disconnect();
                        }

                        // onSuccess is reached only after the whole body was read; a read error
                        // has already called onFailure and returned.
                        if (callback != null)
                            callback.onSuccess(updateConfig);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callback != null)
                        callback.onFailure();
                }
            }
        }.start();
    }

    /**
     * Uses the last dot-separated segment of the package name, e.g. "a.b.c" gives "c"; an empty
     * segment or "galsaza" becomes "ExampleApp". The server base comes from the update.server
     * system property, with a fixed default.
     */
    public static String getUpdateUrl() {
        /**
         * Android/update/<applicationID>/app_release_version.ini
         */
        String packageName = AppVersionUtils.getPackageName(WAApplication.instance.getApplicationContext());
        String[] nameArray = packageName.split("\\.");
        String appId = nameArray[nameArray.length - 1];
        if (TextUtils.isEmpty(appId)) {
            appId = "ExampleApp";
        } else {
            if (appId.equals("galsaza"))
                appId = "ExampleApp";
        }

        return System.getProperty("update.server", "https://203.0.113.10:8020") + "/Android/update/" + appId + "/app_release_version.ini";
    }
}
