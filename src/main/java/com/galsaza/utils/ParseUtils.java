package com.galsaza.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads values out of the XML the speaker sends back (e.g. a queue's PlayList metadata).
 */
public class ParseUtils {

    /**
     * The text of the first element with each of the given names, unescaped; names not found are
     * left out of the map.
     */
    public static Map<String, String> parse(String xml, String... names) {
        Map<String, String> values = new HashMap<String, String>();
        if (xml == null) {
            return values;
        }
        for (String name : names) {
            Matcher m = Pattern.compile("<" + Pattern.quote(name) + "(?:\\s[^>]*)?>(.*?)</" + Pattern.quote(name) + ">", Pattern.DOTALL).matcher(xml);
            if (m.find()) {
                values.put(name, m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                        .replace("&apos;", "'").replace("&amp;", "&"));
            }
        }
        return values;
    }
}
