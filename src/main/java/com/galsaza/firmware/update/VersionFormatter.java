package com.galsaza.firmware.update;

/**
 * Firmware version as shown to the user: the speaker's version string without the letters some
 * firmwares put before the numbers (e.g. "p4.2.8020" shows as "4.2.8020").
 */
public class VersionFormatter {

	public static String format(String version) {
		if (version == null) {
			return "";
		}
		String v = version.trim();
		int i = 0;
		while (i < v.length() && !Character.isDigit(v.charAt(i))) {
			i++;
		}
		return i < v.length() ? v.substring(i) : v;
	}
}
