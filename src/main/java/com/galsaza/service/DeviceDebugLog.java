package com.galsaza.service;

import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfo;
import com.wiimu.util.Logger;

import java.io.File;

/**
 * The debug logs sent with feedback: the app's own log (files/log/app.log) and the speakers' logs
 * (files/log/device/), which LogUploader packs and uploads.
 */
public class DeviceDebugLog {

    public static File getLogDir() {
        File dir = new File(WAApplication.instance.getFilesDir(), "log");
        dir.mkdirs();
        return dir;
    }

    public static File getDeviceLogDir() {
        File dir = new File(getLogDir(), "device");
        dir.mkdirs();
        return dir;
    }

    /** Starts the app's log file, so what the app logs from now on goes with the feedback. */
    public static void prepare() {
        Logger.initLogFile(WAApplication.instance);
    }

    /** Writes the speakers the app knows now into the app's log. */
    public static void flush() {
        for (DeviceInfo device : DeviceManager2.getInstance().getDeviceList()) {
            Logger.log("DeviceDebugLog", device.name + " " + device.ip + " " + device.uuid + " " + device.role);
        }
    }

    /** Drops the speakers' logs of an earlier send. */
    public static void clearDeviceLogs() {
        File[] files = getDeviceLogDir().listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
    }
}
