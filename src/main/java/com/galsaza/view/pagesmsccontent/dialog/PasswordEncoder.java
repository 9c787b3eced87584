package com.galsaza.view.pagesmsccontent.dialog;

/**
 * Encodes a password for a sign-in the speaker makes for the app (iHeartRadio, Rhapsody): the
 * same encoding TidalLoginFragment.encodePassword gives the speaker (each character XORed with
 * the running key, written as two letters A-Z).
 */
public class PasswordEncoder {

    public static String encode(String sText, char key) {
        String encodeResult = "";

        if (sText != null && sText.length() > 0) {
            char[] charInText = sText.toCharArray();
            char c = key;
            for (int i = 0; i < sText.length(); ++i) {
                charInText[i] = (char) (sText.charAt(i) ^ (c >> 8));
                c = (char) ((charInText[i] + c) * 0xce6d + 0x58bf);
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < charInText.length; ++i) {
                char b = charInText[i];
                sb.append((char) (b / 26 + 65));
                sb.append((char) (b % 26 + 65));
            }
            encodeResult = sb.toString();
        }

        return encodeResult;
    }
}
