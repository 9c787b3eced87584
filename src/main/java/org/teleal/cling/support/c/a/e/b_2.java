package org.teleal.cling.support.c.a.e;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a preset slot or an alarm plays: a list by name and source, the URL it is read from and
 * the track to start at, with the metadata pairs the speaker keeps for it.
 */
public class b_2 implements Serializable {
    /** Name of the list (ListName). */
    public String b = "";
    /** URL the list is read from (SearchUrl). */
    public String c = "";
    /** Source name (SourceName). */
    public String d = "";
    /** The media type / resource description given with it. */
    public Object e;
    /** The track to start at, 1-based. */
    public int f = 1;
    /** Metadata pairs set with a(key, value). */
    public final Map<String, String> g = new LinkedHashMap<String, String>();
    /** The name of the preset this one replaces. */
    public String h = "";
    /** Key of the resource. */
    public String k = "";
    /** Extra data of the resource. */
    public String l = "";

    public b_2() {
    }

    public b_2(String name, String source, Object resourceInfo) {
        this.b = name;
        this.d = source;
        this.e = resourceInfo;
    }

    /** Adds a metadata pair. */
    public void a(String key, String value) {
        if (key != null) {
            g.put(key, value == null ? "" : value);
        }
    }

    /** Sets the name of the preset this one replaces. */
    public void a(String previousName) {
        this.h = previousName == null ? "" : previousName;
    }
}
