/*
 * Builds httpapi.asp command URLs on a device IP, sends them as HTTP GETs through StaticHttpClient
 * or a shared AsyncHttpClient, and turns the text replies into callback calls. Commands that act
 * on a slave (naming, masking, kicking out, channel, volume, status) go to the master's IP with
 * the slave's IP inside the command. Only getSlaveList(DeviceInfo, ...) and getNetworkInfo parse
 * the reply as JSON. The other forwarding methods pass the raw reply text or the Throwable
 * straight on. Replies arrive asynchronously, so no method returns a result.
 */
package com.galsaza.api;

import android.util.Log;

import app.core.AppConfig;
import com.loopj.android.http.AsyncHttpClient;
import com.galsaza.app.WAApplication;
import com.galsaza.http.StaticHttpClient;
import com.galsaza.http.StringResponseHandler;
import com.galsaza.model.DeviceInfo;
import com.galsaza.utils.AppPathUtils;
import com.galsaza.utils.ByteUtils;
import com.wiimu.util.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers that send multiroom and device commands as HTTP GETs to httpapi.asp on a device
 * IP and pass the replies to callbacks. Any callback or handler argument may be null.
 * getSlaveList(String, ResponseCallback), getStatusEx and getDebugInfo only log the reply.
 */
public class MultiroomApi {
    public static void getSlaveList(final String ip, final ResponseCallback callback) {
        Log.i("MUZO-UI", ip + " getSlaveList " + ip);
        // The callback argument is never called, so callers learn nothing of the outcome; the
        // reply only reaches the log.
        StaticHttpClient.getWithTimeout(15, "http://" + ip + "/httpapi.asp?command=multiroom:getSlaveList", new StringResponseHandler() {
            @Override
            public void handleFailure(Throwable error) {
                super.handleFailure(error);
                Log.i("MUZO-UI", ip + " getSlaveList onFailure" + error);
            }

            @Override
            public void handleSuccessText(String content) {
                super.handleSuccessText(content);
                Log.i("MUZO-UI", ip + " getSlaveList onSuccess-content: " + content);
            }
        });
    }

    public static void getStatusEx(final String ip, final ResponseCallback callback) {
        Log.i("MUZO-UI", ip + " getStatusEx " + ip);
        StaticHttpClient.getWithTimeout(15, "http://" + ip + "/httpapi.asp?command=getStatusEx", new StringResponseHandler() {
            @Override
            public void handleFailure(Throwable error) {
                super.handleFailure(error);
                Log.i("MUZO-UI", ip + " getStatusEx onFailure" + error);
            }

            @Override
            public void handleSuccessText(String content) {
                super.handleSuccessText(content);
                Log.i("MUZO-UI", ip + " getStatusEx onSuccess-content: " + content);
            }
        });
    }


    public static void getDebugInfo(final String ip, final ResponseCallback callback) {


        Log.i("MUZO-UI", ip + " getDebugInfo " + ip);
        StaticHttpClient.getWithTimeout(15, "http://" + ip + "/httpapi.asp?command=getDebugInfo", new StringResponseHandler() {
            @Override
            public void handleFailure(Throwable error) {
                super.handleFailure(error);
                Log.i("MUZO-UI", ip + " getDebugInfo onFailure" + error);
            }

            @Override
            public void handleSuccessText(String content) {
                super.handleSuccessText(content);
                Log.i("MUZO-UI", ip + " getDebugInfo onSuccess-content: " + content);
            }
        });
    }


    public  interface ResponseCallback {
    }



	/**
	 * Shared by every call to getSlaveStatus, which is the only method here that does not go
	 * through StaticHttpClient and so sets no timeout of its own.
	 */
	static AsyncHttpClient httpClient = new AsyncHttpClient();
	/**
	 * Asks the master for its slave list and builds one DeviceInfo per slave_list entry; each
	 * slave's master and group fields are filled from the master device passed in.
	 */
	public static void getSlaveList(final DeviceInfo device, final SlaveListCallback callback){
		final String urlRequest = "http://" + device.ip + "/httpapi.asp?command=multiroom:getSlaveList";
		Log.v("slavelist", "getSlaveList entry" + urlRequest );
		StaticHttpClient.getWithTimeout(10, urlRequest, new StringResponseHandler(){
			@Override
			public void handleFailure(Throwable t) {
				super.handleFailure(t);
				// Logs the cause of the Throwable rather than the Throwable itself, and prints
				// "NULL" when no Throwable is given.
				Log.d("slavelist", "slavelist result onFailure ::" + ((t == null)?"NULL":t.getCause()));
				if ( callback != null ){
					callback.onFailure(t);
				}
			}
			public void handleSuccessText(String data) 
			{
				super.handleSuccessText(data);
				final List<DeviceInfo> slaves = new ArrayList<DeviceInfo>();
				// When AppPathUtils.getPath returns null, neither onSuccess nor onFailure is
				// called, so the caller gets no answer at all.
				if(AppPathUtils.getPath(WAApplication.instance) != null) {
					try {
						// A null reply, or a reply with no slave_list key, still reaches
						// onSuccess, with an empty list.
						if ( data != null ){
							JSONObject jso = new JSONObject(data);
							if (jso.has("slave_list")) 
							{
								JSONArray jsaSlave = jso.getJSONArray("slave_list");
								// All of ip, mask, version, uuid, name, ssid, volume, mute and
								// channel must be present, because org.json's getString and getInt
								// throw when a key is missing. Such an exception ends the loop,
								// and onSuccess then gets only the slaves added before the bad
								// entry.
								for ( int i = 0; i < jsaSlave.length(); i++ ){
									DeviceInfo slave = new DeviceInfo();
									JSONObject jsoSingle = jsaSlave.getJSONObject(i);
									slave.ip = jsoSingle.getString("ip");
									String maskStr = jsoSingle.getString("mask");
									// Only the exact string "0" counts as unmasked; "1", "", or
									// any other value gives "mask".
									if(maskStr.equals("0")) {
										slave.maskState = "unmask";
									}else {
										slave.maskState = "mask";
									}
									slave.role = "slave";
									
									slave.version = jsoSingle.getString("version");
									slave.uuid = jsoSingle.getString("uuid");
									slave.name = jsoSingle.getString("name");
									slave.ssid = jsoSingle.getString("ssid");
									// groupId is set to the master's uuid, so every slave in the
									// list shares the master's group id.
									slave.masterUuid = device.uuid;
									slave.groupId = device.uuid;
									slave.masterName = device.name;
									
									int volume = jsoSingle.getInt("volume");
									jsoSingle.getString("mute");
									int channel = jsoSingle.getInt("channel");
									slave.status.setUuid(slave.uuid);
									slave.status.setChannel(channel);
									slave.status.setVolume(volume);
									slaves.add(slave);
								}
							}
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					// Runs after the catch, so a parse failure is still reported through onSuccess
					// with a partial or empty list, never through onFailure.
					if ( callback != null ){
						callback.onSuccess(slaves);
					}
				}
			}
		});
	}
	public static interface SlaveListCallback{
		public void onSuccess(List<DeviceInfo> slaves);
		public void onFailure(Throwable t);
	}
	
	/**
	 * 设置设备昵称
	 * 
	 * @param device
	 *            设备信息
	 * @param name
	 *            昵称
	 * @param handler
	 *            回调函数
	 */
	public static void setDeviceName(DeviceInfo device, String name, StringResponseHandler handler) {
		String uri = "";
		String deviceIP = device.ip;
		try {
			// The name is URL-encoded as UTF-8, so "My Room" is sent as My+Room; a null name
			// throws before any request is made.
			uri = "http://" + deviceIP + "/httpapi.asp?command=setDeviceName:" + URLEncoder.encode(name, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// When the hex flag is on and the name contains '#', the encoded form is replaced by the
		// upper-cased hex of name.getBytes(), sent with the setHexDeviceName command.
		if (AppConfig.hexDeviceNameEnabled && name.contains("#"))
			uri = "http://" + deviceIP + "/httpapi.asp?command=setHexDeviceName:"
					+ ByteUtils.toHexString(name.getBytes()).toUpperCase();
		StaticHttpClient.getWithTimeout(15, uri, handler);
	}
	
	public static void setSlaveDeviceName(DeviceInfo masterDevice, DeviceInfo device, String name, final StringResponseHandler h){
		// Sent to the master, which renames the slave with the given IP. The single-argument
		// URLEncoder.encode uses the platform default charset.
		String uri = "http://" + masterDevice.ip + "/httpapi.asp?command=multiroom:SlaveDeviceName:"+device.ip+":"+URLEncoder.encode(name);
		System.out.println("setSlaveDeviceName:"+uri);
		// Wraps the caller's handler so the reply is logged first and then forwarded; a null
		// handler just drops the result.
		StaticHttpClient.getWithTimeout(15, uri, new StringResponseHandler() {
			@Override
			public void handleFailure(Throwable t) {
				super.handleFailure(t);
				if(h != null)
					h.handleFailure(t);
			}
			
			@Override
			public void handleSuccessText(String result) {
				super.handleSuccessText(result);
				System.out.println("setSlaveDeviceName: ok"+result);
				if(h != null)
					h.handleSuccessText(result);
			}
		});
	}
	
	public static void unmaskSlave(String ip, final String slaveIP, final StringResultCallback callback){
		// Sent to the master at ip. The reply text goes to onSuccess unparsed, so the caller must
		// check it for an error reply.
		String url = "http://" + ip + "/httpapi.asp?command=multiroom:SlaveUnMask:"+slaveIP;
		StaticHttpClient.getWithTimeout(15, url, new StringResponseHandler(){
			@Override
			public void handleFailure(Throwable t) {
				super.handleFailure(t);
				if ( callback != null ){
					callback.onFailure(t);
				}
			}
			public void handleSuccessText(String data) {
				super.handleSuccessText(data);
				if ( callback != null ){
					callback.onSuccess(data);
				}
			}
		});
	}
	
	public static void maskSlave(String ip,final String slaveIP, final StringResultCallback callback){
		String url = "http://" + ip + "/httpapi.asp?command=multiroom:SlaveMask:"+slaveIP;
		// Uses StaticHttpClient.get, not getWithTimeout, so this request runs under that client's
		// own timeout setting rather than an explicit one.
		StaticHttpClient.get(url, new StringResponseHandler(){
			@Override
			public void handleFailure(Throwable t) {
				super.handleFailure(t);
				if ( callback != null ){
					callback.onFailure(t);
				}
			}
			public void handleSuccessText(String data) {
				super.handleSuccessText(data);
				if ( callback != null ){
					callback.onSuccess(data);
				}
			}
		});
	}
	
	public static void kickoutSlave(String ip, String slaveIP, final StringResultCallback callback){
		String url = "http://" + ip + "/httpapi.asp?command=multiroom:SlaveKickout:"+slaveIP;
		Log.v("exitGroup", "exitGroup:" + url);
		// Waits 10 seconds, as getSlaveList(DeviceInfo, ...) does, while most other commands here
		// wait 15.
		StaticHttpClient.getWithTimeout(10, url, new StringResponseHandler(){
			@Override
			public void handleFailure(Throwable t) {
				super.handleFailure(t);
				if ( callback != null ){
					callback.onFailure(t);
				}
			}
			public void handleSuccessText(String data) {
				super.handleSuccessText(data);
				if ( callback != null ){
					callback.onSuccess(data);
				}
			}
		});
	}
	
	/**
	 * Receives the device's reply text unchanged on success, and the transport error on failure.
	 */
	public static interface StringResultCallback{
		public void onSuccess(String result);
		public void onFailure(Throwable t);
	}
	/**
	 * Receives secureMode exactly as the device sent it; psk is "" whenever no key was read.
	 */
	public static interface NetworkInfoCallback{
		public void onSuccess(String psk, String secureMode);
		public void onFailure(Throwable t);
	}
	public static void getNetworkInfo(DeviceInfo device, final NetworkInfoCallback callback){
		String uri = "http://" + device.ip + "/httpapi.asp?command=getNetwork";
		StaticHttpClient.getWithTimeout(10, uri, new StringResponseHandler(){

			@Override
			public void handleFailure(Throwable t) {
				super.handleFailure(t);
				if ( callback != null ){
					callback.onFailure(t);
				}
			}
			@Override
			public void handleSuccessText(String result) {
				super.handleSuccessText(result);
				String psk = "";
				String secureMode = "";
				// drop the trailing comma the device puts before the closing brace
				if(result.length() > 7 && result.endsWith("\",}"))
				{
					// For example, {"securemode":"1","psk":"ab",} loses its last two characters ,}
					// and gets } back, giving {"securemode":"1","psk":"ab"}.
					result = result.substring(0, result.length()-2);
					result += "}";
				}
				try
				{
					JSONObject jObj = new JSONObject(result);
					secureMode = jObj.getString("securemode");

					// Mode "0" always reports an empty psk. Mode "1" reports psk only when the key
					// exists. Any other mode falls through to the final onSuccess.
					if(secureMode.equals("0"))
					{
						psk = "";

						if ( callback != null ){
							callback.onSuccess(psk, secureMode);
						}
						return;
					}
					else if(secureMode.equals("1"))
					{
						if(jObj.has("psk"))
						{
							psk = jObj.getString("psk");
						}
						if ( callback != null ){
							callback.onSuccess(psk, secureMode);
						}
						return;

					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				// Reached for modes other than "0" and "1", and after any JSON error. A reply of
				// plain text gives onSuccess("", ""), so a parse failure never calls onFailure.
				if ( callback != null ){
					callback.onSuccess(psk, secureMode);
				}
				
			}
		});
	
	}
	
	/**
	 * Fire-and-forget: there is no callback, and the reply or a failure is only logged, so the
	 * caller cannot tell whether the slave's channel changed.
	 */
	public static void setSlaveChannel(DeviceInfo master, DeviceInfo slave, final int channel){
		String url = "http://"+master.ip+"/httpapi.asp?command=multiroom:SlaveChannel:"+slave.ip+":"+channel;
		Log.v("slaveChannel", "slaveChannel" + url);
		StaticHttpClient.get(url, new StringResponseHandler(){

			@Override
			public void handleSuccessText(String data) {
				super.handleSuccessText(data);
				Log.v("slaveChannel", data + "channel=" + channel);
			}

			@Override
			public void handleFailure(Throwable t) {
				super.handleFailure(t);
			}
			
		});
	}

	/**
	 * Like setSlaveChannel, this is fire-and-forget: the volume is passed as given in the command,
	 * and the reply is only logged.
	 */
	public static void setSlaveVolume(DeviceInfo master, DeviceInfo slave, final int volume){
		String uri = "http://"+master.ip+"/httpapi.asp?command=multiroom:SlaveVolume:"+slave.ip+":"+volume;
		Log.v("slaveVolume", "slaveVolume" + uri);
		StaticHttpClient.get(uri, new StringResponseHandler(){

			@Override
			public void handleSuccessText(String data) {
				super.handleSuccessText(data);
				Log.v("slaveVolume", data + "Volume=" + volume);
			}

			@Override
			public void handleFailure(Throwable t) {
				super.handleFailure(t);
				t.printStackTrace();
			}
			
		});
	}

	/**
	 * Asks the master for one slave's extended status by appending ip:<slave ip> to getStatusEx,
	 * and forwards the raw reply or the failure to handler when it is non-null.
	 */
	public static void getSlaveStatus(DeviceInfo master, DeviceInfo slave, final StringResponseHandler handler){
		String uri = "http://"+master.ip+"/httpapi.asp?command=getStatusEx:ip:"+slave.ip;
		Logger.log("slaveVolume = " + uri);
		httpClient.get(uri, new StringResponseHandler(){

			@Override
			public void handleSuccessText(String data) {
				super.handleSuccessText(data);
				if(handler != null)
					handler.handleSuccessText(data);
			}

			@Override
			public void handleFailure(Throwable t) {
				super.handleFailure(t);
				t.printStackTrace();
				
				if(handler != null)
					handler.handleFailure(t);
			}
			
		});
	}
}
