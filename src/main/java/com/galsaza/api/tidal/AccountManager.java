package com.galsaza.api.tidal;

import com.galsaza.model.tidal.ItemInfo;
import com.galsaza.model.tidal.LoginResult;

import java.util.HashMap;
import java.util.Map;

/**
 * The TIDAL accounts the app knows, per speaker (its uuid): the account the speaker is signed in
 * with (ItemInfo: user id, session token, country) and the name and password last typed there.
 * The speaker signed in most recently is the current one.
 */
public class AccountManager {

    private static AccountManager instance;

    private final Map<String, ItemInfo> accounts = new HashMap<String, ItemInfo>();
    private final Map<String, LoginResult> logins = new HashMap<String, LoginResult>();
    private ItemInfo current;

    public static synchronized AccountManager getInstance() {
        if (instance == null) {
            instance = new AccountManager();
        }
        return instance;
    }

    /** The account of that speaker; the current one when the speaker has none saved. */
    public synchronized ItemInfo getAccount(String uuid) {
        ItemInfo info = uuid == null ? null : accounts.get(uuid);
        return info != null ? info : getCurrentUser();
    }

    public ItemInfo getItemInfo(String uuid) {
        return getAccount(uuid);
    }

    public ItemInfo getSessionInfo(String uuid) {
        return getAccount(uuid);
    }

    /** The account signed in most recently (an empty one before any sign-in). */
    public synchronized ItemInfo getCurrentUser() {
        return current != null ? current : new ItemInfo();
    }

    public ItemInfo getItemInfo() {
        return getCurrentUser();
    }

    public ItemInfo getUserInfo() {
        return getCurrentUser();
    }

    public synchronized void setCurrentUser(String uuid, ItemInfo info) {
        if (uuid != null) {
            accounts.put(uuid, info);
        }
        current = info;
    }

    public void saveItemInfo(String uuid, ItemInfo info) {
        setCurrentUser(uuid, info);
    }

    public synchronized LoginResult getLoginInfo(String uuid) {
        return uuid == null ? null : logins.get(uuid);
    }

    public synchronized void saveLoginInfo(String uuid, LoginResult result) {
        if (uuid != null) {
            logins.put(uuid, result);
        }
    }

    /** Forgets the account of that speaker (signed out). */
    public synchronized void removeAccount(String uuid) {
        ItemInfo info = accounts.remove(uuid);
        if (info != null && info == current) {
            current = null;
        }
    }
}
