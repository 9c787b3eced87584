package com.galsaza.utils;

/**
 * A Wi-Fi (WPA) password must have 8 to 63 characters.
 */
public class PasswordValidator {

	public static boolean isValid(String password) {
		return password != null && password.length() >= 8 && password.length() <= 63;
	}
}
