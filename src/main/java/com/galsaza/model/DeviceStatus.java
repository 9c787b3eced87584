/*
 * Turns a speaker's JSON status answer into a flat object. Every key is read with a default, so a
 * missing or malformed value leaves an empty string, 0 or -1 instead of failing the whole parse.
 * Decimal keys go through toInt and hex masks through toLong, and both swallow parse errors. The
 * query methods then derive upgrade, battery, standby and backup-firmware state from the stored
 * strings. The nested checkers match model families by a lowercase substring of the project name.
 */
package com.galsaza.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A speaker's answer to getStatusEx (and the "Status" object of its UPnP status event), read by the
 * keys the speaker writes: uuid, DeviceName, GroupName, ssid, language, firmware, build, Release,
 * project, priv_prj, hardware, VersionUpdate, NewVer, MAC, RSSI, WifiChannel, essid, apcli0,
 * hideSSID, securemode, netstat, battery, battery_percent, capability, streams, region, vendor,
 * product, languages, preset_key, mode, internet, upnp_uuid ... and, from a speaker with a
 * personal hotspot, that hotspot's state (hotspot).
 */
public class DeviceStatus implements Serializable {

    public String uuid = "";
    public String host = "";
    public String ip = "";
    public String name = "";
    public String groupName = "";
    public String ssid = "";
    public String wifiSsid = "";
    public String wifiPassword = "";
    /**
     * Holds the same value as wifiPassword; fromJson fills both from "psk".
     */
    public String password = "";
    public String hotspot = "";
    public String hideSsid = "";
    public String passwordProtection = "";
    public String signalStrength = "";
    /**
     * Parsed from the RSSI string, so "-52" gives -52 and an empty or non-decimal value gives 0.
     */
    public int rssi = 0;
    public String channel = "";
    public String mac = "";
    public String language = "";
    /** Bit mask of the prompt languages the speaker offers ("languages", hex). */
    public int languageMask = 0;
    public String firmwareVersion = "";
    public String firmwareBuild = "";
    public String buildDate = "";
    public String releaseType = "";
    public String hardwareVersion = "";
    public String modelId = "";
    public String modelName = "";
    public String serial = "";
    /** "1" when the speaker has found newer firmware. */
    public String versionUpdate = "";
    /** The port of the speaker's MCU pass-through. */
    public int uartPort = 0;
    /** The speaker's network state ("netstat": 0 none, 1 connecting, 2 connected). */
    public String netState = "";
    public String latestVersion = "";
    public String latestHardwareVersion = "";
    public String updateMode = "";
    /** The silent-upgrade window "HH:MM-HH:MM" (UTC). */
    public String silenceUpgradeTime = "";
    /** "normal" or "backup" (a speaker running its backup firmware). */
    public String mode = "";
    public String state = "";
    public String battery = "";
    public String extraInfo = "";
    public String tfCard = "";
    /** The inputs the speaker has (plm_support bits: 1 line-in, 2 Bluetooth, ...). */
    public int multiroom = 0;
    public int internalUsb = 0;
    public int externalUsb = 0;
    public int presetCount = 0;
    public int favoriteCount = 0;
    public int productId = 0;
    public int vendorId = 0;
    public int regionId = 0;
    /**
     * Stays -1 when "override" is absent or not a decimal number; customVersion follows the same
     * rule.
     */
    public int overrideId = -1;
    public int primaryFeatures = 0;
    public int secondaryFeatures = 0;
    public int tertiaryFeatures = 0;
    public String capabilities = "";
    public boolean iheartradio = false;
    public String internet = "";
    public String serviceKey = "";
    public String profile = "";
    public String alexaInfo = "";
    public int customVersion = -1;
    public int streamsCapability = 0;
    public int groupId = 0;
    /** The track the speaker reported with its status. */
    public AlbumInfo mediaInfo = new AlbumInfo();

    private int volume = 0;
    private int channelMode = 0;
    /**
     * -1 means the answer carried no usable battery_percent.
     */
    private int batteryLevel = -1;
    private int chargeState = 0;
    private int upgradeMode = 0;
    /**
     * Never read from JSON; only setUpgradeNotified changes it.
     */
    private boolean upgradeNotified = false;
    private String source = "";
    /**
     * Written only by setMode; fromJson leaves it at 0.
     */
    private int multiroomMode = 0;

    /**
     * Final and created per instance, so fromJson and the setters never replace these holds.
     */
    public final PlayStatus.Hold seekState = new PlayStatus.Hold();
    public final PlayStatus.Hold volumeControl = new PlayStatus.Hold();

    public DeviceStatus() {
    }

    /**
     * Throws when the text is not a JSON object; parse is the variant that does not throw.
     */
    public static DeviceStatus fromJson(String text) throws Exception {
        return fromJson(new JSONObject(text));
    }

    /** As fromJson, but an answer that is not JSON gives an empty status. */
    public static DeviceStatus parse(String text) {
        // Every failure yields a blank status with uuid "", so a caller cannot tell a bad answer
        // from an empty one.
        try {
            return fromJson(text);
        } catch (Exception e) {
            return new DeviceStatus();
        }
    }

    /**
     * optString turns numbers into their text, so numeric keys are read as strings and parsed
     * afterwards. A wrong type therefore falls back to the default instead of throwing.
     */
    public static DeviceStatus fromJson(JSONObject json) {
        DeviceStatus s = new DeviceStatus();
        s.uuid = json.optString("uuid", "");
        s.name = json.optString("DeviceName", "");
        s.groupName = json.optString("GroupName", "");
        s.ssid = json.optString("ssid", "");
        s.hotspot = json.optString("hotspot", "");
        s.ip = json.optString("apcli0", "");
        // host always mirrors the apcli0 address.
        s.host = s.ip;
        s.wifiSsid = json.optString("essid", "");
        s.wifiPassword = json.optString("psk", "");
        s.password = s.wifiPassword;
        s.hideSsid = json.optString("hideSSID", "");
        s.passwordProtection = json.optString("securemode", "");
        s.netState = json.optString("netstat", "");
        s.signalStrength = json.optString("RSSI", "");
        s.rssi = toInt(s.signalStrength, 0);
        s.channel = json.optString("WifiChannel", "");
        s.mac = json.optString("MAC", "");
        s.language = json.optString("language", "");
        // Hex with or without a 0x prefix: "0x1F" gives 31. Only the low 32 bits survive the cast
        // to int.
        s.languageMask = (int) toLong(json.optString("languages", "0"), 16);
        s.firmwareVersion = json.optString("firmware", "");
        s.firmwareBuild = json.optString("build", "");
        s.buildDate = json.optString("Release", "");
        s.releaseType = json.optString("release_type", "");
        s.hardwareVersion = json.optString("hardware", "");
        s.modelId = json.optString("project", "");
        // Falls back to the project name when priv_prj is missing.
        s.modelName = json.optString("priv_prj", s.modelId);
        s.serviceKey = json.optString("dueros_key", "");
        s.profile = json.optString("alexa_profile", "");
        s.alexaInfo = json.optString("alexa_ver", "");
        s.customVersion = toInt(json.optString("custom_ver", "-1"), -1);
        s.streamsCapability = (int) toLong(json.optString("streams_all", "0"), 16);
        s.groupId = toInt(json.optString("group", "0"), 0);
        s.serial = json.optString("serial", "");
        s.versionUpdate = json.optString("VersionUpdate", "");
        s.uartPort = toInt(json.optString("uart_pass_port", "0"), 0);
        s.latestVersion = json.optString("NewVer", "");
        // Falls back to the current hardware version, so needsUpgrade is false when NewHardVer is
        // absent.
        s.latestHardwareVersion = json.optString("NewHardVer", s.hardwareVersion);
        s.updateMode = json.optString("update_mode", "");
        s.silenceUpgradeTime = json.optString("silenceOTATime", "");
        s.mode = json.optString("mode", "");
        s.state = json.optString("state", "");
        s.battery = json.optString("battery_percent", "");
        // Uses the percent only when the key exists and is decimal: "80" gives 80, while "" or a
        // missing key gives -1. The string field battery keeps the raw text.
        s.batteryLevel = json.has("battery_percent") ? toInt(s.battery, -1) : -1;
        // The "battery" key feeds chargeState, not the battery field, which holds the percent.
        s.chargeState = toInt(json.optString("battery", "0"), 0);
        s.extraInfo = json.optString("extra", "");
        s.tfCard = json.optString("tf_card", "");
        // Read as hex, so "0x3" gives 3.
        s.multiroom = (int) toLong(json.optString("plm_support", "0"), 16);
        s.internalUsb = toInt(json.optString("internal_usb", "0"), 0);
        s.externalUsb = toInt(json.optString("external_usb", "0"), 0);
        s.presetCount = toInt(json.optString("preset_key", "0"), 0);
        s.favoriteCount = toInt(json.optString("favorite_count", "0"), 0);
        s.productId = toInt(json.optString("product", "0"), 0);
        s.vendorId = toInt(json.optString("vendor", "0"), 0);
        s.regionId = toInt(json.optString("region", "0"), 0);
        s.overrideId = toInt(json.optString("override", "-1"), -1);
        s.primaryFeatures = (int) toLong(json.optString("capability", "0"), 16);
        s.secondaryFeatures = (int) toLong(json.optString("cap1", "0"), 16);
        s.tertiaryFeatures = (int) toLong(json.optString("cap2", "0"), 16);
        s.capabilities = json.optString("streams", "");
        // True only for the text "1"; a JSON number 1 also becomes "1" through optString.
        s.iheartradio = "1".equals(json.optString("iheartradio_new", "0"));
        s.internet = json.optString("internet", "");
        s.volume = toInt(json.optString("vol", "0"), 0);
        s.channelMode = toInt(json.optString("ch", "0"), 0);
        s.upgradeMode = toInt(json.optString("upgrade_mode", "0"), 0);
        // One value backs getSource, getSourceKey and getPlayMode.
        s.source = json.optString("source", "");
        // mediaInfo, the two holds, upgradeNotified and multiroomMode keep their defaults after
        // parsing.
        return s;
    }

    /**
     * Decimal only, after trimming: " 42 " gives 42. "0x10", null or overflow all return def.
     */
    static int toInt(String v, int def) {
        try {
            return Integer.parseInt(v.trim());
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * Unlike toInt there is no caller default: any failure returns 0. With radix 16, "ff" gives
     * 255 and "" gives 0.
     */
    static long toLong(String v, int radix) {
        try {
            String t = v.trim();
            if (t.startsWith("0x") || t.startsWith("0X")) {
                t = t.substring(2);
            }
            return Long.parseLong(t, radix);
        } catch (Exception e) {
            return 0;
        }
    }

    /** The speaker reports newer firmware ("VersionUpdate" is "1"). */
    public boolean hasUpgrade() {
        // Needs exactly the text "1"; values such as "true" or "01" count as no update.
        return "1".equals(versionUpdate);
    }

    public boolean hasNewVersion() { return hasUpgrade(); }
    /** The hardware (MCU) part has newer firmware. */
    public boolean needsUpgrade() {
        // Compares version strings for inequality, with no ordering, so an older NewHardVer also
        // counts as needing an upgrade.
        return !latestHardwareVersion.equals(hardwareVersion);
    }

    public boolean supportsUpgrade() {
        // True when upgrade_mode is non-zero, or when VersionUpdate is "1" even if upgrade_mode is
        // 0.
        return upgradeMode != 0 || hasUpgrade();
    }

    /** A speaker running its backup firmware after a failed upgrade. */
    public boolean hasBackupError() {
        return "backup".equals(mode);
    }

    public boolean isUpgradeNotified() {
        return upgradeNotified;
    }

    public void setUpgradeNotified(boolean notified) {
        this.upgradeNotified = notified;
    }

    public void setUpdateNotified(boolean notified) { setUpgradeNotified(notified); }

    public String getId() {
        return uuid;
    }

    /**
     * Returns the network state string, not this status object.
     */
    public String getStatus() {
        return netState;
    }

    public String getMode() {
        return mode;
    }

    public AlbumInfo getAlbumInfo() {
        return mediaInfo;
    }

    public String getPlayCapabilities() { return getCapabilities(); }

    public int getUpgradeMode() {
        return upgradeMode;
    }

    /** 1 when the speaker offers newer firmware (hasUpgrade). */
    public int getUpdateState() {
        return hasUpgrade() ? 1 : 0;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public int getChargeState() {
        return chargeState;
    }

    /**
     * Case-insensitive, so "STANDBY" and "Standby" both match.
     */
    public boolean isStandby() {
        return "standby".equalsIgnoreCase(state);
    }

    /** A speaker running its backup firmware: it can be neither grouped nor picked. */
    public boolean isStandalone() {
        return hasBackupError();
    }

    public String getCapabilities() {
        return capabilities;
    }

    public String getSource() {
        return source;
    }

    public String getSourceKey() {
        return source;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    /**
     * The "ch" value, unlike the string field channel, which holds the WiFi channel.
     */
    public int getChannel() {
        return channelMode;
    }

    /**
     * Changes only channelMode; the WiFi channel string is left alone.
     */
    public void setChannel(int channel) {
        this.channelMode = channel;
    }

    /** The input or medium playing ("BLUETOOTH", "LINE-IN", "SONGLIST-NETWORK" ...). */
    public String getPlayMode() {
        return source;
    }

    /** 1 when the speaker joins a group as a slave, 0 on its own. */
    public void setMode(int mode) {
        this.multiroomMode = mode;
    }


    /**
     * Changes only uuid; other identity fields such as ip are untouched.
     */
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /** Model families told apart by the project name the speaker reports. */
    public static class DeviceModelChecker {
        /**
         * Case-insensitive substring match, so any project name containing "bush" in any case
         * passes.
         */
        public static boolean isMatch(String modelId) {
            return contains(modelId, "bush");
        }
    }

    public static class SpeakerTypeChecker {
        /**
         * The two checks are independent, so a name containing both parts matches both.
         */
        public static boolean isFirstModel(String modelId) {
            return contains(modelId, "kameleon");
        }

        public static boolean isSecondModel(String modelId) {
            return contains(modelId, "choros");
        }
    }

    public static class SpeakerFamilyChecker {
        public static boolean isFirstModel(String modelId) {
            return contains(modelId, "sp5575");
        }

        public static boolean isSecondModel(String modelId) {
            return contains(modelId, "sb3728");
        }
    }

    /**
     * A null modelId gives false. Only modelId is lowercased, so part must already be lowercase to
     * ever match.
     */
    static boolean contains(String modelId, String part) {
        return modelId != null && modelId.toLowerCase().contains(part);
    }
}
