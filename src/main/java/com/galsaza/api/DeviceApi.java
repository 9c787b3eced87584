package com.galsaza.api;

import android.util.Log;

import com.galsaza.http.StaticHttpClient;
import com.galsaza.http.StringResponseHandler;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.DeviceStatus;
import com.galsaza.model.WifiNetwork;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceApi {

	/**
	 * When via is non-null, ":ip:<via.ip>" is appended to the getStatusEx command, so the query
	 * names a second device. When via is null, the URL is the same one queryStatus builds.
	 */
	public static void queryStatusVia(DeviceInfo deviceInfo, DeviceInfo via, final StatusCallback callback) {
		String host = deviceInfo.ip;
		StringBuffer buffer = new StringBuffer();
		if(via != null) {
			String viaIp = via.ip;
			buffer.append("http://"+host+"/httpapi.asp?command=getStatusEx:ip:"+viaIp);
		} else {
			buffer.append("http://"+host+"/httpapi.asp?command=getStatusEx");
		}
		String url = buffer.toString();
		Log.v("DeviceProperty", "url==>"+url);
		
		StaticHttpClient.get(url, new StringResponseHandler() {

			@Override
			public void handleFailure(Throwable t) {
				// The base handler runs first; after that the failure is logged and forwarded to
				// the callback if one was given.
				super.handleFailure(t);
				Log.v("DeviceProperty", "DeviceProperty==>failure==>"+t);
				if(callback != null) {
					callback.onFailure(t);
				}
			}
			
			@Override
			public void handleSuccessText(String text) {
				super.handleSuccessText(text);
				// The try block covers both DeviceStatus.fromJson and callback.onSuccess. An
				// exception thrown inside the callback's own onSuccess is therefore also passed to
				// handleFailure, and the callback then receives onFailure as well.
				try {
					DeviceStatus status = DeviceStatus.fromJson(text);
					if(callback != null) {
						callback.onSuccess(text, status);
					}
				} catch (Exception e) { 
					e.printStackTrace();
					handleFailure(e);
				} 
			}
		});
	}
	
	/**
	 * Same request and handling as queryStatusVia with a null via.
	 */
	public static void queryStatus(DeviceInfo deviceInfo, final StatusCallback callback) {
		String url = "http://"+deviceInfo.ip+"/httpapi.asp?command=getStatusEx";
		Log.v("DeviceProperty", "url==>"+url);
		
		StaticHttpClient.get(url, new StringResponseHandler() {

			@Override
			public void handleFailure(Throwable t) {
				super.handleFailure(t);
				Log.v("DeviceProperty", "DeviceProperty==>failure==>"+t);
				if(callback != null) {
					callback.onFailure(t);
				}
			}
			
			@Override
			public void handleSuccessText(String text) {
				super.handleSuccessText(text);
				try {
					DeviceStatus status = DeviceStatus.fromJson(text);
					if(callback != null) {
						callback.onSuccess(text, status);
					}
				} catch (Exception e) { 
					e.printStackTrace();
					handleFailure(e);
				} 
			}
		});
		
	}
	
	public static void queryStatus(String host, final StatusCallback callback) {
		String url = "http://"+host+"/httpapi.asp?command=getStatusEx";
		Log.v("DeviceProperty", "url==>"+url);
		
		StaticHttpClient.get(url, new StringResponseHandler() {

			@Override
			public void handleFailure(Throwable t) {
				super.handleFailure(t);
				Log.v("DeviceProperty", "DeviceProperty==>failure==>"+t);
				if(callback != null) {
					callback.onFailure(t);
				}
			}
			
			@Override
			public void handleSuccessText(String text) {
				super.handleSuccessText(text);
				try {
					DeviceStatus status = DeviceStatus.fromJson(text);
					if(callback != null) {
						callback.onSuccess(text, status);
					}
				} catch (Exception e) { 
					e.printStackTrace();
					handleFailure(e);
				} 
			}
		});
		
	}
	
	/**
	 * No parsing is done here; responseHandler receives the raw reply or the failure.
	 */
	public static void restoreToDefault(DeviceInfo deviceInfo, StringResponseHandler responseHandler) {
		String url = "http://"+deviceInfo.ip+"/httpapi.asp?command=restoreToDefault";
		StaticHttpClient.get(url, responseHandler);
	}
	
	public static void getApList(DeviceInfo deviceInfo, final ApListCallback callback) {
		String url = "http://"+deviceInfo.ip+"/httpapi.asp?command=wlanGetApListEx";
		// Uses the client's timeout variant with the value 15 instead of the plain get used by the
		// other commands.
		StaticHttpClient.getWithTimeout(15, url, new StringResponseHandler() {

			@Override
			public void handleFailure(Throwable t) {
				super.handleFailure(t);
				if(callback != null) {
					callback.onFailure(t);
				} 
			}
			
			@Override
			public void handleSuccessText(String text) {
				super.handleSuccessText(text);
				// A null reply becomes "", which fails the parse below. With no "}," to repair, it
				// ends with an empty list passed to onSuccess rather than onFailure.
				if(text == null) {
					text = "";
				}
				// repair a truncated response by closing the list after the last complete entry
				boolean parseError = false;
				try {
					new JSONObject(text);
				} catch (Exception e) {
					e.printStackTrace();
					parseError = true;
				} 
				// Example: a cut-off reply {"aplist":[{"ssid":"a"},{"ssid":"b is cut just after
				// the last "}", giving {"aplist":[{"ssid":"a"}. Adding "]}" then gives
				// {"aplist":[{"ssid":"a"}]}, so the partial last entry is dropped.
				if(parseError && text.lastIndexOf("},") != -1) {
					text = text.substring(0, text.lastIndexOf("},")+1);
					text += "]}";
				}
				List<WifiNetwork> networks = new ArrayList<WifiNetwork>();
				// If the repaired text still fails to parse, or has no "aplist" array, the error
				// is only printed. Whatever networks were collected so far are still passed to
				// onSuccess.
				try { 
					JSONObject json = new JSONObject(text);
					JSONArray array = json.getJSONArray("aplist");
					for(int i=0; i < array.length(); ++i) {
						// Each entry has its own try block, so one bad entry is skipped without
						// losing the rest. Any key an entry lacks leaves that WifiNetwork field at
						// its default.
						try {
							JSONObject wifiInfo = array.getJSONObject(i);
							WifiNetwork  network = new WifiNetwork();
							if(wifiInfo.has("auth")) {
								network.auth = wifiInfo.getString("auth");
							}
							if(wifiInfo.has("bssid")) {
								network.bssid = wifiInfo.getString("bssid");
							}
							if(wifiInfo.has("channel")) {
								network.channel = wifiInfo.getInt("channel");
							}
							if(wifiInfo.has("encry")) {
								network.encryption = wifiInfo.getString("encry");
							}
							if(wifiInfo.has("rssi")) {
								network.rssi = wifiInfo.getInt("rssi");
							}
							if(wifiInfo.has("ssid")) {
								network.ssid = wifiInfo.getString("ssid");
							} 
							if(wifiInfo.has("extch")) {
								network.extCh = wifiInfo.getInt("extch");
							}
							networks.add(network);
						} catch (Exception e) {
							e.printStackTrace();
						} 
					}
				} catch (Exception e) {
					e.printStackTrace(); 
				} 
				if(callback != null) {
					// rawJson is the text after any repair, not necessarily the reply exactly as
					// received.
					callback.onSuccess(text, networks);
				}  
			}
		});
	}
	
	/**
	 * Sends with a plain StringResponseHandler, so the caller gets no result. The language+""
	 * turns a null language into the text "null" in the URL.
	 */
	public static void setLanguage(DeviceInfo info, String language) {
		String format = "http://%s/httpapi.asp?command=setLanguage:%s";
		String url = String.format(format, info.ip, language+"");
		StaticHttpClient.get(url, new StringResponseHandler());
	}
	
	/**
	 * Same URL as the two-argument form; the given handler receives the reply.
	 */
	public static void setLanguage(DeviceInfo info, String language, StringResponseHandler handler) {
		String format = "http://%s/httpapi.asp?command=setLanguage:%s";
		String url = String.format(format, info.ip, language+"");
		StaticHttpClient.get(url, handler);
	}
	
	/**
	 * The second command field is 1 for a non-empty json and 0 for an empty one; for example ""
	 * gives setNetwork:0: with nothing after the last colon. A null json throws at length().
	 */
	public static void setNetwork(DeviceInfo info, String json) {
		String base = "http://%s/httpapi.asp?command=setNetwork:%s:%s";
		String url = String.format(base, info.ip, json.length() > 0 ? 1 : 0, json);
		StaticHttpClient.get(url, new StringResponseHandler());
	}
	
	/**
	 * Same URL rule as the two-argument form, with the reply going to handle.
	 */
	public static void setNetwork(DeviceInfo info, String json, StringResponseHandler handle) {
		String base = "http://%s/httpapi.asp?command=setNetwork:%s:%s";
		String url = String.format(base, info.ip, json.length() > 0 ? 1 : 0, json);
		StaticHttpClient.get(url, handle);
	}
	
	/**
	 * values is placed unchanged after "switchmode:"; the reply is discarded.
	 */
	public static void setPlayerSwitchMode(DeviceInfo info, String values) {
		String base = "http://%s/httpapi.asp?command=setPlayerCmd:switchmode:%s";
		String url = String.format(base, info.ip, values);
		StaticHttpClient.get(url, new StringResponseHandler());
	}
	
	/**
	 * The format has a single %s, so only the ip is inserted; the reply is discarded.
	 */
	public static void startCheck(DeviceInfo deviceInfo) {
		String base = "http://%s/httpapi.asp?command=StartCheck";
		String url = String.format(base, deviceInfo.ip);
		StaticHttpClient.get(url, new StringResponseHandler());
	}
	
	/**
	 * keyCode is written in decimal through %d; the reply is discarded.
	 */
	public static void pressMcuKeyShortClick(DeviceInfo deviceInfo, int keyCode) {
		String base = "http://%s/httpapi.asp?command=MCUKeyShortClick:%d";
		String url = String.format(base, deviceInfo.ip, keyCode);
		StaticHttpClient.get(url, new StringResponseHandler());
	}
	
	/**
	 * name is concatenated unchanged after "setSSID:".
	 */
	public static void setSsid(DeviceInfo deviceInfo, String name, StringResponseHandler handler) {
		String url = "http://"+deviceInfo.ip+"/httpapi.asp?command=setSSID:"+name;
		StaticHttpClient.get(url, handler);
	}
	
	/**
	 * A minutes value of 0 is sent as -1; for example 0 gives setShutdown:-1 and 30 gives
	 * setShutdown:30. The callback receives the raw reply text without any parsing.
	 */
	public static void setShutdown(DeviceInfo deviceInfo, int minutes, final CommandCallback callback) {
		String base = "http://%s/httpapi.asp?command=setShutdown:%d";
		String url = String.format(base, deviceInfo.ip, minutes == 0 ? -1 : minutes);
		StaticHttpClient.get(url, new StringResponseHandler() {
			
			@Override
			public void handleSuccessText(String text) {
				super.handleSuccessText(text);
				if(callback != null) {
					callback.onSuccess(text);
				} 
			}

			@Override
			public void handleFailure(Throwable t) {
				super.handleFailure(t);
				if(callback != null) {
					callback.onFailure(t);
				}
			}
		});
	}
	
	/**
	 * time is inserted exactly as the caller formatted it.
	 */
	public static void syncTime(DeviceInfo deviceInfo, String time, StringResponseHandler handler) {
		String base = "http://%s/httpapi.asp?command=timeSync:%s";
		String url = String.format(base, deviceInfo.ip, time);
		StaticHttpClient.get(url, handler);
	}
	
	/**
	 * The full URL is logged at info level before it is sent.
	 */
	public static void setGroupName(DeviceInfo deviceInfo, String name, StringResponseHandler handler) {
		String base = "http://%s/httpapi.asp?command=setGroupName:%s";
		String url = String.format(base, deviceInfo.ip, name);
		Log.i("MUZO-UI", "setGroupName: "+ url);
		StaticHttpClient.get(url, handler);
	}
	
	/**
	 * The URL ends with a colon after the location id.
	 */
	public static void setWeatherLocation(DeviceInfo deviceInfo, String locationId, StringResponseHandler handler){
		String base = String.format("http://%s/httpapi.asp?command=setWeatherLocation:%s:", deviceInfo.ip, locationId);
		StaticHttpClient.get(base, handler);
	}
	
	/**
	 * The handler receives the raw weather reply; nothing is parsed here.
	 */
	public static void getWeatherInfo(DeviceInfo deviceInfo, StringResponseHandler handler) {
		String base = String.format("http://%s/httpapi.asp?command=getWeatherInfo", deviceInfo.ip);
		StaticHttpClient.get(base, handler);
	}
 
	
	
	/**
	 * Used by getApList. onSuccess also fires when parsing failed, with whatever list could be
	 * built, which may be empty.
	 */
	public static interface ApListCallback {
		void  onSuccess(String rawJson, List<WifiNetwork> networks);
		void onFailure(Throwable t);
	}
	
	/**
	 * Used by setShutdown to pass the unparsed reply text or the failure.
	 */
	public static interface CommandCallback {
		void onSuccess(String text);
		void onFailure(Throwable t);
	}
	
	/**
	 * Used by the status queries. onSuccess receives both the raw JSON text and the DeviceStatus
	 * parsed from it.
	 */
	public static interface StatusCallback {
		void onSuccess(String json, DeviceStatus status);
		void onFailure(Throwable t);
	}
}
