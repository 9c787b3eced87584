package com.galsaza.http;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

/**
 * Response handler that ignores both success and failure, for requests whose outcome the caller
 * does not use.
 */
public class EmptyResponseHandler extends AsyncHttpResponseHandler {

	@Override
	public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
	}
	
	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
	}

}
