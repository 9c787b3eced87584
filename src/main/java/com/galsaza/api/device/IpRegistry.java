package com.galsaza.api.device;

import android.content.Context;
import android.content.SharedPreferences;

import com.galsaza.app.WAApplication;
import com.galsaza.service.DeviceManager2;

/**
 * Addresses of speakers reported by the password broadcast: each goes into the speaker search's
 * list of addresses (preference "hosts" of "speaker_search") and a search round starts, so the
 * new speaker is found.
 */
public class IpRegistry {

    public static synchronized void register(String ip) {
        if (ip == null || ip.length() == 0) {
            return;
        }
        SharedPreferences prefs = WAApplication.instance.getSharedPreferences("speaker_search", Context.MODE_PRIVATE);
        String hosts = prefs.getString("hosts", "");
        if (!("," + hosts + ",").contains("," + ip + ",")) {
            prefs.edit().putString("hosts", hosts.length() == 0 ? ip : hosts + "," + ip).apply();
        }
        DeviceManager2.getInstance().refreshDevices();
    }
}
