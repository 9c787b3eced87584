package com.galsaza.action.logging.upload;

import com.galsaza.app.WAApplication;
import com.galsaza.http.StringResponseHandler;
import com.galsaza.logging.FeedbackForm;
import com.galsaza.service.DeviceDebugLog;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs the debug logs (the app's and the speakers') into one zip and posts it with the feedback
 * form to the log server (setting "log.server", a system property), which answers with the
 * confirmation id of the report. It runs on the caller's (worker) thread.
 */
public class LogUploader {

    public static void upload(FeedbackForm form, StringResponseHandler handler) throws IOException {
        File zip = new File(WAApplication.instance.getCacheDir(), "logs.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        try {
            addFiles(out, DeviceDebugLog.getLogDir(), "");
        } finally {
            out.close();
        }

        RequestParams params = new RequestParams();
        params.put("deviceName", form.deviceName);
        params.put("subject", form.subject);
        params.put("email", form.email);
        params.put("description", form.description);
        params.put("logs", zip);
        new SyncHttpClient().post(System.getProperty("log.server", "") + "/upload", params, handler);
    }

    private static void addFiles(ZipOutputStream out, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isDirectory()) {
                addFiles(out, files[i], prefix + files[i].getName() + "/");
                continue;
            }
            out.putNextEntry(new ZipEntry(prefix + files[i].getName()));
            FileInputStream in = new FileInputStream(files[i]);
            try {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
            } finally {
                in.close();
            }
            out.closeEntry();
        }
    }
}
