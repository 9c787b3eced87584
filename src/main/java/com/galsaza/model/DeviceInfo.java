package com.galsaza.model;

import com.galsaza.model.iheart.IHeartUserInfo;

import java.io.Serializable;

/**
 * A speaker found on the network: its address and names, its group role, its status from
 * getStatusEx ({@link #status}) and what it plays ({@link #playStatus}).
 */
public class DeviceInfo implements Serializable {

    /** The speaker's UPnP uuid. */
    public String uuid = "";
    /** The speaker's address. */
    public String ip = "";
    /** The speaker's name, and the other names it goes by (each its own value). */
    public String name = "";
    public String customName = "";
    public String fallbackName = "";
    public String productName = "";
    public String alias = "";
    public String deviceAlias = "";
    public String routerAlias = "";
    public String subtitle = "";
    public String ssid = "";
    public String version = "";
    public String path = "";
    /** "master", "slave" or "" for a speaker on its own. */
    public String role = "";
    public String groupId = "";
    public String groupName = "";
    public String masterUuid = "";
    public String masterId = "";
    public String masterName = "";
    /** "mask" or "unmask" (a slave's sound muted by its master or not). */
    public String maskState = "unmask";
    public String nickname = "";
    public String email = "";
    public boolean offline = false;
    public boolean playing = false;

    /** What the speaker's MCU last answered. */
    public String usbState = "";
    public String mmcState = "";
    public String alarmState = "";
    public String soundSpaState = "";
    public String lastResponse = "";
    public boolean usbEnabled = false;
    public boolean mmcEnabled = false;
    public int temperature = 0;
    public int brightness = 0;

    /** getStatusEx of the speaker. */
    public DeviceStatus status = new DeviceStatus();

    /** What the speaker plays. */
    public final PlayStatus playStatus = new PlayStatus();

    public IHeartUserInfo iheartUserInfo = new IHeartUserInfo();
    public final Account account = new Account();

    public DeviceInfo() {
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
        this.playStatus.setDeviceUuid(uuid);
    }

    /** Sets the speaker's address, also on its play state. */
    public void setIp(String ip) {
        this.ip = ip;
        this.playStatus.setIp(ip);
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setStatus(DeviceStatus status) {
        if (status == null) {
            status = new DeviceStatus();
        }
        this.status = status;
    }

    public boolean isSlave() {
        return "slave".equals(role);
    }

    /** A copy with its own status and play state, for lists that are rearranged while dragged. */
    public DeviceInfo copy() {
        DeviceInfo d = new DeviceInfo();
        d.setUuid(uuid);
        d.setIp(ip);
        d.name = name;
        d.customName = customName;
        d.fallbackName = fallbackName;
        d.productName = productName;
        d.alias = alias;
        d.deviceAlias = deviceAlias;
        d.routerAlias = routerAlias;
        d.subtitle = subtitle;
        d.ssid = ssid;
        d.version = version;
        d.role = role;
        d.groupId = groupId;
        d.groupName = groupName;
        d.masterUuid = masterUuid;
        d.masterId = masterId;
        d.masterName = masterName;
        d.maskState = maskState;
        d.offline = offline;
        d.playing = playing;
        d.setStatus(status);
        d.playStatus.setAlbumInfo(playStatus.albumInfo);
        d.playStatus.setState(playStatus.getState());
        d.playStatus.setPlayMedium(playStatus.getPlayMedium());
        d.playStatus.setTrackSource(playStatus.getTrackSource());
        d.playStatus.setVolume(playStatus.getVolume());
        d.playStatus.setPlayMode(playStatus.getPlayMode());
        d.iheartUserInfo = iheartUserInfo;
        d.account.token = account.token;
        return d;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DeviceInfo)) {
            return false;
        }
        DeviceInfo other = (DeviceInfo) o;
        return uuid != null && uuid.equals(other.uuid);
    }

    @Override
    public int hashCode() {
        return uuid == null ? 0 : uuid.hashCode();
    }

    /** The speaker's sign-in to a voice service. */
    public static class Account implements Serializable {
        public String token = "";
    }
}
