package org.teleal.cling.support.c.a.c;

import java.io.Serializable;

/**
 * One preset slot of a speaker: its name, the URL or list it plays and where that comes from.
 */
public class b_2 implements Serializable {
    /** Name shown for the slot. */
    public String a = "";
    /** Tag (the list or station key). */
    public String b = "";
    /** URL or value played. */
    public String c = "";
    /** Detail (cover or metadata). */
    public String d = "";
    /** Source name. */
    public String e = "";
    /** The slot holds something playable. */
    public boolean f = false;

    public b_2() {
    }
}
