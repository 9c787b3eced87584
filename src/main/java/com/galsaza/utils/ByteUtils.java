package com.galsaza.utils;

import java.io.UnsupportedEncodingException;

/**
 * Hex text and byte conversions: speakers give SSIDs as hex of their UTF-8 bytes, and the MCU
 * frames carry 4-byte little-endian integers.
 */
public class ByteUtils {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /** Bytes as lower-case hex text, two digits a byte. */
    public static String encode(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[i * 2] = HEX[(bytes[i] >> 4) & 0x0f];
            out[i * 2 + 1] = HEX[bytes[i] & 0x0f];
        }
        return new String(out);
    }

    public static String toHexString(byte[] bytes) {
        return encode(bytes);
    }

    /**
     * The UTF-8 text that hex text stands for; text that is not hex (odd length or other
     * characters) comes back unchanged.
     */
    public static String decode(String hex) {
        if (hex == null) {
            return "";
        }
        String t = hex.trim();
        if (t.length() == 0 || t.length() % 2 != 0 || !t.matches("[0-9a-fA-F]+")) {
            return hex;
        }
        byte[] bytes = new byte[t.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(t.substring(i * 2, i * 2 + 2), 16);
        }
        try {
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return hex;
        }
    }

    public static String translate(String hex) { return decode(hex); }
    public static String hexToString(String hex) { return decode(hex); }
    public static String decodeString(String hex) { return decode(hex); }
    public static String format(String hex) { return decode(hex); }

    /** Strips the quotes WifiInfo.getSSID() puts around a name. */
    public static String normalizeSsid(String ssid) {
        if (ssid == null) {
            return "";
        }
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /** The 4-byte little-endian integer at offset. */
    public static int readInt(byte[] buff, int offset) {
        return (buff[offset] & 0xff)
                | ((buff[offset + 1] & 0xff) << 8)
                | ((buff[offset + 2] & 0xff) << 16)
                | ((buff[offset + 3] & 0xff) << 24);
    }

    /** Writes value as 4 little-endian bytes at offset. */
    public static void writeInt(byte[] buff, int offset, int value) {
        buff[offset] = (byte) value;
        buff[offset + 1] = (byte) (value >> 8);
        buff[offset + 2] = (byte) (value >> 16);
        buff[offset + 3] = (byte) (value >> 24);
    }
}
