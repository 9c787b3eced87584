package com.galsaza.api.iheart;

import android.content.Context;
import android.content.SharedPreferences;

import com.galsaza.app.WAApplication;
import com.galsaza.model.iheart.IHeartUserInfo;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

/**
 * The iHeartRadio account signed in on each speaker (by the speaker's uuid), kept in the
 * preferences "iheart_accounts" so it outlives the app.
 */
public class AccountManager {

    private static AccountManager instance;
    private final Map<String, Object> accounts = new HashMap<String, Object>();
    private final Gson gson = new Gson();

    public static synchronized AccountManager getInstance() {
        if (instance == null) {
            instance = new AccountManager();
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return WAApplication.instance.getSharedPreferences("iheart_accounts", Context.MODE_PRIVATE);
    }

    public void saveUserInfo(IHeartUserInfo info, String deviceId) {
        if (deviceId == null) {
            return;
        }
        prefs().edit().putString(deviceId, info == null ? null : gson.toJson(info)).apply();
    }

    /** The account signed in on the speaker, or null. */
    public IHeartUserInfo getUserInfo(String deviceId) {
        if (deviceId == null) {
            return null;
        }
        String json = prefs().getString(deviceId, null);
        return json == null ? null : gson.fromJson(json, IHeartUserInfo.class);
    }

    /** The account signed in on the current speaker, or null. */
    public IHeartUserInfo getUserInfo() {
        if (WAApplication.instance.currentDevice == null) {
            return null;
        }
        return getUserInfo(WAApplication.instance.currentDevice.uuid);
    }

    /** Keeps the sign-in details (email, password) just used on the speaker. */
    public synchronized void saveAccount(Object account, String deviceId) {
        accounts.put(deviceId, account);
    }

    public synchronized Object getAccount(String deviceId) {
        return accounts.get(deviceId);
    }

    public void removeUserInfo(String deviceId) {
        prefs().edit().remove(deviceId).apply();
        synchronized (this) {
            accounts.remove(deviceId);
        }
    }
}
