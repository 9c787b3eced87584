package org.teleal.cling.support.c.a.b.b;

import com.galsaza.model.AlbumInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A queue of the speaker as browsed: its tracks (a), its name (b, e.g. "CurrentQueue") and the
 * index playing in it (h).
 */
public class c_2 {
    public List<AlbumInfo> a = new ArrayList<AlbumInfo>();
    public String b = "";
    public String h = "0";

    public c_2() {
    }
}
