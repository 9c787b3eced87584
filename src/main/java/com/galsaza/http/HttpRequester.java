package com.galsaza.http;

import com.c.a.a.a_2;
import com.c.a.a.c_2;
import com.c.a.a.q;
import com.galsaza.utils.LocaleUtils;

public class HttpRequester {
	
    /**
     * Each instance has its own client, so its settings do not touch the shared one.
     */
    public a_2 httpClient = new a_2();
    
    /**
     * The timeout is in seconds, passed on as milliseconds (15 gives 15000); also asks for JSON
     * replies.
     */
    private void configureClient(int timeout) {
        
    	httpClient.a(1);
        httpClient.b(1000 * timeout);
        httpClient.d(1000 * timeout);
        httpClient.a(1,1000 * timeout);
        httpClient.c(1000 * timeout);
       
        httpClient.a("Accept-Language", LocaleUtils.getAcceptLanguage());
        
        httpClient.a("Accept", "application/json");
    }
    
    /**
     * Used only by postWithParams; it sets 5000 and the language header but none of the other
     * values nor the Accept header.
     */
    private void configureDefaults() {
        
        httpClient.b(5000);
        
        httpClient.a("Accept-Language", LocaleUtils.getAcceptLanguage());
    }
    
    public void get(String url, c_2 handler) {
        configureClient(15);
        try {
        	httpClient.a(url, handler);
        } catch (Exception e) {
        	// Exceptions while starting the request reach the handler as a failure with status 0.
        	if (handler != null) {
        		handler.a(0, null, null, e);
        	}
        }
    }
    
    public void post(String url, c_2 handler) {
    	configureClient(15);
    	try {
        	httpClient.b(url, handler);
    	} catch (Exception e) {
        	if (handler != null) {
        		handler.a(0, null, null, e);
        	}
    	}
    }
    
    public void postWithParams(String url, q params, c_2 handler) {
    	configureDefaults();
    	try {
        	httpClient.b(url, params, handler);
    	} catch (Exception e) {
        	if (handler != null) {
        		handler.a(0, null, null, e);
        	}
    	}
    }

}
