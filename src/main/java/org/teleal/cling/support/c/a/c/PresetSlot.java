package org.teleal.cling.support.c.a.c;

import java.io.Serializable;

/**
 * One preset slot of a speaker: its name, the URL or list it plays and where that comes from.
 */
public class PresetSlot implements Serializable {
    /** Name shown for the slot. */
    public String name = "";
    /** Tag (the list or station key). */
    public String tag = "";
    /** URL or value played. */
    public String url = "";
    /** Detail (cover or metadata). */
    public String detail = "";
    /** Source name. */
    public String sourceName = "";
    /** The slot holds something playable. */
    public boolean playable = false;

    public PresetSlot() {
    }
}
