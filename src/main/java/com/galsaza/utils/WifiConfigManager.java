/*
 * Wraps the system WifiManager to build, save, find, enable and remove saved Wi-Fi configurations.
 * createConfiguration fills a WifiConfiguration for an open, WEP or WPA network, after deleting
 * any enabled saved entry with the same name. addNetwork then registers that configuration, writes
 * the assigned id back and connects to it. findConfiguration is the lookup shared by the other
 * methods, and it queries the saved list afresh on every call.
 */
package com.galsaza.utils;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.wiimusoftapsdklibrary.WifiScanner;

import java.util.List;

public class WifiConfigManager {

	private WifiManager wifiManager;
	private WifiInfo wifiInfo;
	private List<WifiConfiguration> configuredNetworks;
	private StringBuffer buffer = new StringBuffer();
	
	/**
	 * Reads the connection info and saved list once; these fields are never refreshed, and
	 * findConfiguration does its own query instead.
	 */
	public WifiConfigManager(Context context) {
		this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		this.wifiInfo = wifiManager.getConnectionInfo();
		this.configuredNetworks = wifiManager.getConfiguredNetworks();
	}
	
	/**
	 * set the config and connect to it
	 * @param configuration
	 */
	public void addNetwork(final WifiConfiguration configuration) {
		int networkId = wifiManager.addNetwork(configuration);
		// Storing the id on the object lets enableNetwork and connectNetwork, which take the
		// configuration, use it later.
		configuration.networkId = networkId;
		// Enables with all other networks disabled, saves, then reassociates so the phone moves to
		// this network.
		boolean enabled = wifiManager.enableNetwork(networkId, true);
		wifiManager.saveConfiguration();
		wifiManager.reassociate();
		System.out.println("a--" + networkId);
		System.out.println("b--" + enabled);
	}

	public void removeNetwork(String ssid) {
		// Only a saved entry whose status is 2 is found, so any other entry with this name is left
		// in place.
		WifiConfiguration config = findConfiguration(ssid);
		if (config != null) {
			int id = config.networkId;
			wifiManager.disableNetwork(id);
			wifiManager.removeNetwork(id); // 删除
			wifiManager.saveConfiguration();
		}
	}

	public boolean enableNetwork(final WifiConfiguration configuration, boolean disableOthers) {
		return wifiManager.enableNetwork(configuration.networkId, disableOthers);
	}

	/**
	 * 连接指定配置好的网络
	 * @param configuration
	 */
	public void connectNetwork(final WifiConfiguration configuration) {
		boolean enabled = this.wifiManager.enableNetwork(configuration.networkId, true);
		wifiManager.reassociate();
		Log.i("MUZO-UI", "connNetwork: " + enabled);
		System.out.println("b--" + enabled);
	}

	public WifiConfiguration createConfiguration(String ssid, String password, int type) {
		// Wifi的格式为"SSID"
		WifiConfiguration config = new WifiConfiguration();
		config.allowedAuthAlgorithms.clear();
		config.allowedGroupCiphers.clear();
		config.allowedKeyManagement.clear();
		config.allowedPairwiseCiphers.clear();
		config.allowedProtocols.clear();

		// Saved names are wrapped in double quotes, so ssid Home becomes "Home", the same form
		// findConfiguration compares against.
		config.SSID = "\"" + ssid + "\"";

		config.status = WifiConfiguration.Status.ENABLED;

		// An enabled saved entry with this name is deleted and the change saved before the new
		// configuration is filled in, so the caller adds this one in its place.
		WifiConfiguration tempConfig = findConfiguration(ssid);
		if (tempConfig != null) {
			wifiManager.removeNetwork(tempConfig.networkId);
			wifiManager.saveConfiguration();
		}

		// 分为三种情况：1没有密码2用wep加密3用wpa加密
		if (type == 0) {
			// WIFICIPHER_NOPASS
			config.preSharedKey = null;

			config.wepKeys[0] = "\"\""; // 这里是密码
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.wepTxKeyIndex = 0;

		} else if (type == 1) {
			// WIFICIPHER_WEP
			config.hiddenSSID = true;
			config.wepKeys[0] = "\"" + password + "\"";
			config.allowedAuthAlgorithms
					.set(WifiConfiguration.AuthAlgorithm.SHARED);
			config.allowedGroupCiphers
					.set(WifiConfiguration.GroupCipher.CCMP);
			config.allowedGroupCiphers
					.set(WifiConfiguration.GroupCipher.TKIP);
			config.allowedGroupCiphers
					.set(WifiConfiguration.GroupCipher.WEP40);
			config.allowedGroupCiphers
					.set(WifiConfiguration.GroupCipher.WEP104);
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.wepTxKeyIndex = 0;
		} else if (type == 2) {
			// WIFICIPHER_WPA
			config.preSharedKey = "\"" + password + "\"";
			config.hiddenSSID = true;
			config.allowedAuthAlgorithms
					.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedGroupCiphers
					.set(WifiConfiguration.GroupCipher.TKIP);
			config.allowedKeyManagement
					.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			config.allowedPairwiseCiphers
					.set(WifiConfiguration.PairwiseCipher.TKIP);
			config.allowedGroupCiphers
					.set(WifiConfiguration.GroupCipher.CCMP);
			config.allowedPairwiseCiphers
					.set(WifiConfiguration.PairwiseCipher.CCMP);
			config.status = WifiConfiguration.Status.ENABLED;
		}
		// Any type other than 0, 1 or 2 returns a configuration with only the name and status set.
		return config;
	}

	public WifiConfiguration findConfiguration(String ssid) {
		List<WifiConfiguration> existingConfigs = wifiManager
				.getConfiguredNetworks();
		if (existingConfigs == null) {
			return null;
		}
		// The input is normalized by WifiScanner.formatSsid and then quoted before the comparison.
		String localSSID = WifiScanner.formatSsid(ssid);
		for (WifiConfiguration existingConfig : existingConfigs) {
			if (existingConfig.SSID.equals("\"" + localSSID + "\"")) {
				// Returns on the first name match, so if that entry fails filterEnabled the result
				// is null even when a later entry has the same name.
				return filterEnabled(existingConfig);
			}
		}
		return null;
	}

	private WifiConfiguration filterEnabled(WifiConfiguration config) {
		// A status other than 2 is treated as not found.
		if (config == null || config.status != 2) {
			return null;
		}
		return config;
	}
	
}
