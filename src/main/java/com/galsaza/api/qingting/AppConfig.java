package com.galsaza.api.qingting;

import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.qingting.SessionInfo;

/**
 * The Qingting FM pages' shared state: the access token the API handed out and the speaker whose
 * stations and favourites are listed (the current one).
 */
public class AppConfig {

    private static AppConfig instance;
    private SessionInfo session = new SessionInfo();

    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    public DeviceInfo getDevice() {
        return WAApplication.instance.currentDevice;
    }

    public SessionInfo getSession() {
        return session;
    }

    /** Keeps the session (access token) the API answered with. */
    public void setMusicGroup(SessionInfo session) {
        this.session = session == null ? new SessionInfo() : session;
    }
}
