/*
 * Wraps an AsyncHttpClient owned by each instance. get and post apply a 15-second profile with one
 * connection, one retry and a JSON Accept header. postWithParams sets only a 5-second timeout and
 * the language header. Settings persist on the client, so postWithParams after get keeps the
 * earlier connection limit and Accept header. Exceptions thrown while starting a request reach the
 * handler's onFailure with status 0.
 */
package com.galsaza.http;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.galsaza.utils.LocaleUtils;

public class HttpRequester {
	
    public AsyncHttpClient httpClient = new AsyncHttpClient();
    
    private void configureClient(int timeout) {
        
    	httpClient.setMaxConnections(1);
        // timeout is in seconds: 15 becomes 15000 ms for each of these settings.
        httpClient.setTimeout(1000 * timeout);
        httpClient.setConnectTimeout(1000 * timeout);
        httpClient.setMaxRetriesAndTimeout(1,1000 * timeout);
        httpClient.setResponseTimeout(1000 * timeout);
       
        httpClient.addHeader("Accept-Language", LocaleUtils.getAcceptLanguage());
        
        httpClient.addHeader("Accept", "application/json");
    }
    
    private void configureDefaults() {
        
        httpClient.setTimeout(5000);
        
        httpClient.addHeader("Accept-Language", LocaleUtils.getAcceptLanguage());
    }
    
    public void get(String url, AsyncHttpResponseHandler handler) {
        configureClient(15);
        try {
        	httpClient.get(url, handler);
        } catch (Exception e) {
        	if (handler != null) {
        		// Status 0 with null headers and body marks a request that never started, so
        		// handlers must tolerate those nulls.
        		handler.onFailure(0, null, null, e);
        	}
        }
    }
    
    public void post(String url, AsyncHttpResponseHandler handler) {
    	configureClient(15);
    	try {
        	httpClient.post(url, handler);
    	} catch (Exception e) {
        	if (handler != null) {
        		handler.onFailure(0, null, null, e);
        	}
    	}
    }
    
    public void postWithParams(String url, RequestParams params, AsyncHttpResponseHandler handler) {
    	configureDefaults();
    	try {
        	httpClient.post(url, params, handler);
    	} catch (Exception e) {
        	if (handler != null) {
        		handler.onFailure(0, null, null, e);
        	}
    	}
    }

}
