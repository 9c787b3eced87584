package com.galsaza.http;

import com.c.a.a.a_2;
import com.c.a.a.c_2;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.LocaleUtils;

public class StaticHttpClient {
	
    /**
     * Read once when the class loads, so WAApplication.instance must already hold its client.
     * Settings made here apply to every user of that shared client.
     */
    public static a_2 sharedClient = WAApplication.instance.httpClient;
    
    /**
     * The timeout is in seconds; each value below is timeout times 1000, e.g. 15 gives 15000.
     */
    private static void configureClient(int timeout) {
        
    	sharedClient.a(1);
        sharedClient.b(1000 * timeout);
        sharedClient.d(1000 * timeout);
        sharedClient.a(1,1000 * timeout);
        sharedClient.c(1000 * timeout);
       
        sharedClient.a("Accept-Language", LocaleUtils.getAcceptLanguage());
        
        // Lets redirect chains that revisit a URL be followed.
        sharedClient.a().getParams().setParameter("http.protocol.allow-circular-redirects", true);
    }
    
    public static void get(String url, c_2 handler) {
        configureClient(15);
        try {
        	sharedClient.a(url, handler);
        } catch (Exception e) {
        	// An exception while starting the request goes to the handler's failure callback with
        	// status 0 and no headers or body.
        	if (handler != null) {
        		handler.a(0, null, null, e);
        	}
        }
    }
    
    public static void getWithTimeout(int timeout, String url, c_2 handler) {
        configureClient(timeout);
        try {
        	sharedClient.a(url, handler);
        } catch (Exception e) {
	    	if (handler != null) {
	    		handler.a(0, null, null, e);
	    	}
        }
    }

}
