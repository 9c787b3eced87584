/*
 * Encodes a string by XORing each character with a key that changes with every character, then
 * writes each encoded character as two characters counted from 'A'.
 */
package com.galsaza.utils;

public class TextEncoder {

	// encode string, length will be 2 times of original
	public static String encode(String s, char key) {
		if (s == null || s.length() <= 0)
			return "";
		char c2 = (char) 52845;
		char c3 = (char) 22719;
		char[] d = s.toCharArray();
		for (int i = 0; i < s.length(); i++) {
			d[i] = (char) (s.charAt(i) ^ (key >> 8));
			// The key advances from the encoded character, so changing one input character changes
			// every later output.
			key = (char) ((d[i] + key) * c2 + c3);
		}

		char[] digit = new char[3];
		StringBuffer sb = new StringBuffer();

		sb.reverse();

		char p;
		for (int i = 0; i < d.length; i++) {
			p = d[i];
			// Splits the code into two base-26 digits from 'A': code 100 gives 100/26=3, which is
			// 'D', and 100%26=22, which is 'W'.
			digit[0] = (char) (p / 26 + 65);
			digit[1] = (char) (p % 26 + 65);
			digit[2] = 0;
			sb.append(digit, 0, 2);
		}
		return sb.toString();
	}
}
