/*
 * Serializable holder for app key and secret, access token, device id and a default server
 * endpoint.
 */
package com.galsaza.model.server;

import java.io.Serializable;

public class ServerConfig  implements Serializable {

	public String appKey 		= "";
	public String appSecret 	= "";
	public String serverUrl 	= "https://a000.cloud.example:3000";
	public String accessToken 	= "";
	public String deviceId 		= "";
}
