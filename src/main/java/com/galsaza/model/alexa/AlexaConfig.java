/*
 * Mutable settings holder: client id, refresh token, user id, region, and a default endpoint.
 */
package com.galsaza.model.alexa;

public class AlexaConfig {
	public String clientId 		= "";
	public String refreshToken 	= "";
	public String alexaUrl 		= "https://a004.cloud.example/alexa.php";

	public String userId 		= "";
	
	public String region = "";
}
