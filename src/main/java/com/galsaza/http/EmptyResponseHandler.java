package com.galsaza.http;

import com.c.a.a.c_2;

import org.apache.http.Header;

/**
 * Both callbacks do nothing, so success and failure alike are discarded.
 */
public class EmptyResponseHandler extends c_2 {

	@Override
	public void a(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
	}
	
	@Override
	public void a(int statusCode, Header[] headers, byte[] responseBody) {
	}

}
