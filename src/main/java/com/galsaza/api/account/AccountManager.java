package com.galsaza.api.account;

import org.teleal.cling.support.c.a.e.CompressType;
import org.teleal.cling.support.c.a.f.QualityLevel;

/**
 * The music-service user whose name goes into the PlayList documents sent to a speaker
 * (Login_username), set when a service signs in.
 */
public class AccountManager {

    private static AccountManager instance;
    private final UserInfo user = new UserInfo();

    public static synchronized AccountManager getInstance() {
        if (instance == null) {
            instance = new AccountManager();
        }
        return instance;
    }

    public UserInfo getAccount() {
        return user;
    }

    public UserInfo getLoginInfo() { return getAccount(); }
    public UserInfo getDeviceInfo() { return getAccount(); }
    public UserInfo getProfile() { return getAccount(); }
    public UserInfo getSessionInfo() { return getAccount(); }

    public void setUserName(String userName) {
        user.userName = userName;
    }

    /** The Quality number of the quality chosen in the settings. */
    public int getQuality() {
        CompressType q = QualityLevel.current;
        return q == null ? 0 : q.ordinal();
    }

    public static class UserInfo {
        public String userName;
    }
}
