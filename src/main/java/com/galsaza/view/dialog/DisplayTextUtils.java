package com.galsaza.view.dialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Names as they come from the speaker (UPnP XML, so with entities such as "&amp;amp;") made fit to
 * show, and lists cut to a size.
 */
public class DisplayTextUtils {

    /** The text with XML/HTML entities decoded and the ends trimmed; "" for null. */
    public static String getDisplayText(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int end = c == '&' ? text.indexOf(';', i) : -1;
            String decoded = end > i ? entity(text.substring(i + 1, end)) : null;
            if (decoded != null) {
                out.append(decoded);
                i = end + 1;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString().trim();
    }

    private static String entity(String name) {
        switch (name) {
            case "amp": return "&";
            case "lt": return "<";
            case "gt": return ">";
            case "quot": return "\"";
            case "apos": return "'";
            case "nbsp": return " ";
        }
        try {
            if (name.startsWith("#x") || name.startsWith("#X")) {
                return new String(Character.toChars(Integer.parseInt(name.substring(2), 16)));
            }
            if (name.startsWith("#")) {
                return new String(Character.toChars(Integer.parseInt(name.substring(1))));
            }
        } catch (IllegalArgumentException e) {
            // not an entity: the text stays as it is
        }
        return null;
    }

    public static String formatText(String text) { return getDisplayText(text); }
    public static String formatName(String text) { return getDisplayText(text); }
    public static String formatDisplayText(String text) { return getDisplayText(text); }

    /** The first max items (all when there are fewer), as a new list. */
    public static <T> List<T> limit(List<T> items, int max) {
        List<T> out = new ArrayList<T>();
        if (items != null) {
            out.addAll(items.subList(0, Math.max(0, Math.min(max, items.size()))));
        }
        return out;
    }

    public static <T> List<T> trimList(List<T> items, int max) { return limit(items, max); }
    public static <T> List<T> truncate(List<T> items, int max) { return limit(items, max); }
}
