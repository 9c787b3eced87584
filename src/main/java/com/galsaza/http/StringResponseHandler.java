/*
 * Turns a response body into text and passes it to two hooks that subclasses override; both hooks
 * do nothing by default.
 */
package com.galsaza.http;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

public class StringResponseHandler extends AsyncHttpResponseHandler {

	@Override
	public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		handleFailure(error);
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		// Decodes with the platform default charset; a missing body becomes an empty string.
		handleSuccessText(responseBody == null ? "" : new String(responseBody));
	}
	
    public void handleSuccessText(String responseText) {}
    
    public void handleFailure(Throwable error) {} 
	
}
