/*
 * Configures and uses the one AsyncHttpClient held by the application, so settings made here also
 * affect every other user of that client. Each call reconfigures it first, and the timeout from
 * getWithTimeout stays in effect until the next call. WAApplication.instance must be set before
 * this class is first used, because the static field reads it at class load.
 */
package com.galsaza.http;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.LocaleUtils;

public class StaticHttpClient {
	
    public static AsyncHttpClient sharedClient = WAApplication.instance.httpClient;
    
    private static void configureClient(int timeout) {
        
    	sharedClient.setMaxConnections(1);
        sharedClient.setTimeout(1000 * timeout);
        sharedClient.setConnectTimeout(1000 * timeout);
        sharedClient.setMaxRetriesAndTimeout(1,1000 * timeout);
        sharedClient.setResponseTimeout(1000 * timeout);
       
        sharedClient.addHeader("Accept-Language", LocaleUtils.getAcceptLanguage());
        
        // Lets a redirect chain revisit a URL instead of failing.
        sharedClient.getHttpClient().getParams().setParameter("http.protocol.allow-circular-redirects", true);
    }
    
    public static void get(String url, AsyncHttpResponseHandler handler) {
        configureClient(15);
        try {
        	sharedClient.get(url, handler);
        } catch (Exception e) {
        	if (handler != null) {
        		handler.onFailure(0, null, null, e);
        	}
        }
    }
    
    public static void getWithTimeout(int timeout, String url, AsyncHttpResponseHandler handler) {
        // timeout is in seconds, so 30 sets 30000 ms for every timeout on the shared client.
        configureClient(timeout);
        try {
        	sharedClient.get(url, handler);
        } catch (Exception e) {
	    	if (handler != null) {
	    		handler.onFailure(0, null, null, e);
	    	}
        }
    }

}
