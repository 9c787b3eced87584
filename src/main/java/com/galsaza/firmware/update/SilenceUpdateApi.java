package com.galsaza.firmware.update;

import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.galsaza.http.StaticHttpClient;

/**
 * Api to set silent update time.
 *
 *
 * Url : http://<ip>/httpapi.asp?command=setMvRemoteSilenceOTATime:<hhmm-hhmm>
 */
public class SilenceUpdateApi {

	/**
	 * Set one silence update time.
	 * @param deviceUrl
	 * @param hhmm
	 * @param callback
	 */
	public static void setSilenceTime(String deviceUrl, String hhmm, AsyncHttpResponseHandler callback) {
		String cmd = "setMvRemoteSilenceOTATime:";
		// hhmm is appended after format(), so it is not treated as a format pattern. For example,
		// "0200" gives "...setMvRemoteSilenceOTATime:0200".
		String url = String.format("http://%s/httpapi.asp?command=" + cmd, deviceUrl) + hhmm;
		Log.i("DEVICE-UI", "SilenceUpdateUrl: " + url);
		StaticHttpClient.get(url, callback);
	}
	
	/**
	 * Set silence update time range from hhmmString to endhhmmString.
	 * @param deviceUrl
	 * @param hhmmString
	 * @param endhhmmString
	 * @param callback
	 */
	public static void setSilenceTimeRange(String deviceUrl, String hhmmString, String endhhmmString, AsyncHttpResponseHandler callback) {
		String cmd = "setMvRemoteSilenceOTATime:";
		// Start and end are joined with "-". For example, "0100" and "0500" give
		// "...SilenceOTATime:0100-0500".
		String url = String.format("http://%s/httpapi.asp?command=" + cmd, deviceUrl) + hhmmString + "-" + endhhmmString;
		Log.i("DEVICE-UI", "SilenceUpdateUrl: " + url);
		StaticHttpClient.get(url, callback);
	}
}
