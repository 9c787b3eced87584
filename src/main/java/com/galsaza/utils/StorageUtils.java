package com.galsaza.utils;

import android.content.Context;

import com.galsaza.app.WAApplication;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Set;

/**
 * The phone files the app offers to speakers through its own file server, and the app's cache
 * folder.
 */
public class StorageUtils {

    private static StorageUtils instance;
    private final Set<String> files = new HashSet<String>();

    public static synchronized StorageUtils getInstance(Context context) {
        if (instance == null) {
            instance = new StorageUtils();
        }
        return instance;
    }

    /** Offers a file. */
    public synchronized void add(String filePath) {
        if (filePath != null) {
            files.add(filePath);
        }
    }

    /** The file's path when it is offered, else null. */
    public synchronized String find(String filePath) {
        return filePath != null && files.contains(filePath) ? filePath : null;
    }

    /** The path to put after http://phone:port for a file: each segment percent-encoded. */
    public String getUrlPath(String filePath) {
        StringBuilder sb = new StringBuilder();
        for (String seg : filePath.split("/")) {
            if (seg.length() == 0) {
                continue;
            }
            try {
                sb.append('/').append(URLEncoder.encode(seg, "UTF-8").replace("+", "%20"));
            } catch (UnsupportedEncodingException e) {
                sb.append('/').append(seg);
            }
        }
        return sb.length() == 0 ? "/" : sb.toString();
    }

    /** The app's cache folder. */
    public static String getCacheDirPath() {
        return WAApplication.instance.getCacheDir().getAbsolutePath();
    }

    /** Deletes a folder and everything in it. */
    public static boolean deleteDirectory(File dir) {
        if (dir == null || !dir.exists()) {
            return false;
        }
        File[] children = dir.listFiles();
        if (children != null) {
            for (File f : children) {
                if (f.isDirectory()) {
                    deleteDirectory(f);
                } else {
                    f.delete();
                }
            }
        }
        return dir.delete();
    }
}
