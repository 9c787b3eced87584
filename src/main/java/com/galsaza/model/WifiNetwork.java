package com.galsaza.model;

import java.io.Serializable;

/**
 * A Wi-Fi network from a speaker's wlanGetApListEx answer.
 */
public class WifiNetwork implements Serializable {
    public String auth = "";
    public String bssid = "";
    public int channel = 0;
    public String encryption = "";
    public int rssi = 0;
    public String ssid = "";
    public int extCh = 0;
}
