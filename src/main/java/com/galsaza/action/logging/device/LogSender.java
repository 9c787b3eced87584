package com.galsaza.action.logging.device;

import com.galsaza.http.StaticHttpClient;
import com.galsaza.http.StringResponseHandler;
import com.galsaza.model.DeviceInfo;
import com.galsaza.service.DeviceDebugLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Gets the speakers' system logs: asks a speaker to write its log (command getsyslog, answered
 * "200" when the log is ready), then downloads it (/data/sys.log) into the app's log folder, from
 * where LogUploader sends it along with the feedback.
 */
public class LogSender {

    public interface ResultCallback {
        void onSuccess(DeviceInfo master, String response);

        void onFailure(Throwable throwable);
    }

    public interface SlaveCallback {
        void onSuccess(DeviceInfo master, DeviceInfo slave, String response);

        void onFailure(Throwable throwable);
    }

    /** Asks a speaker for its log; the first request also starts a new log folder. */
    public static void requestLog(boolean first, final DeviceInfo master, final ResultCallback callback) {
        if (first) {
            DeviceDebugLog.clearDeviceLogs();
        }
        StaticHttpClient.get("http://" + master.ip + "/httpapi.asp?command=getsyslog", new StringResponseHandler() {
            @Override
            public void handleSuccessText(String responseText) {
                callback.onSuccess(master, responseText.trim());
            }

            @Override
            public void handleFailure(Throwable error) {
                callback.onFailure(error);
            }
        });
    }

    /** Asks a grouped speaker for its log. */
    public static void requestSlaveLog(final DeviceInfo master, final DeviceInfo slave, final SlaveCallback callback) {
        StaticHttpClient.get("http://" + slave.ip + "/httpapi.asp?command=getsyslog", new StringResponseHandler() {
            @Override
            public void handleSuccessText(String responseText) {
                callback.onSuccess(master, slave, responseText.trim());
            }

            @Override
            public void handleFailure(Throwable error) {
                callback.onFailure(error);
            }
        });
    }

    /** Downloads the speaker's prepared log into the log folder under fileName; the callback gets its path. */
    public static void saveLog(final String fileName, final DeviceInfo device, final ResultCallback callback) {
        StaticHttpClient.get("http://" + device.ip + "/data/sys.log", new StringResponseHandler() {
            @Override
            public void onSuccess(int statusCode, org.apache.http.Header[] headers, byte[] responseBody) {
                File file = new File(DeviceDebugLog.getDeviceLogDir(), fileName);
                try {
                    FileOutputStream out = new FileOutputStream(file);
                    try {
                        out.write(responseBody == null ? new byte[0] : responseBody);
                    } finally {
                        out.close();
                    }
                } catch (IOException e) {
                    callback.onFailure(e);
                    return;
                }
                callback.onSuccess(device, file.getPath());
            }

            @Override
            public void handleFailure(Throwable error) {
                callback.onFailure(error);
            }
        });
    }
}
