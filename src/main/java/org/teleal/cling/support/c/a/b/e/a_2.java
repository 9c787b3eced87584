package org.teleal.cling.support.c.a.b.e;

import java.io.Serializable;

/**
 * The header of a queue sent to the speaker with a play request (the ListName / ListInfo part of
 * its PlayList document).
 */
public class a_2 implements Serializable {
    /** ListName. */
    public String b = "";
    /** SourceName. */
    public String c = "";
    /** SearchUrl. */
    public String d = "";
    /** PicUrl (cover). */
    public String e = "";
    /** Quality. */
    public String f = "0";
    /** CurrentPage. */
    public String g = "1";
    /** LastPlayIndex (1-based). */
    public String h = "1";
    /** TotalPages. */
    public String i = "1";
    /** Radio: a station rather than a list of tracks. */
    public boolean j = false;
    /** Whether the tracks are listed in the document. */
    public boolean k = true;
    /** SrcParent. */
    public String l = "";

    public a_2() {
    }

    /** Takes every field of another header. */
    public void a(a_2 other) {
        if (other == null || other == this) {
            return;
        }
        b = other.b;
        c = other.c;
        d = other.d;
        e = other.e;
        f = other.f;
        g = other.g;
        h = other.h;
        i = other.i;
        j = other.j;
        k = other.k;
        l = other.l;
    }
}
