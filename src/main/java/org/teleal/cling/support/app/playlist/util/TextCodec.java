/*
 * Null-safe helpers for text written into XML. null becomes an empty string, escape covers the
 * five predefined entities, and unescape reverses them.
 */
package org.teleal.cling.support.app.playlist.util;

/**
 * Text written into PlayList documents: null as empty, and XML escaping.
 */
public class TextCodec {

    public static String normalize(String text) {
        return text == null ? "" : text;
    }

    /** Escapes the five XML special characters. */
    public static String escape(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * &amp; is replaced last so that an escaped entity stays one level escaped: &amp;lt; becomes
     * &lt;, not <. Only these five named entities are decoded, and numeric references are left as
     * they are.
     */
    public static String unescape(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }
}
