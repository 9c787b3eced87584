package org.teleal.cling.support.c.a.b.e;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of queue headers (entries of a source, e.g. the Douban FM channels), or one group of them.
 */
public class f {
    public final List<PlaylistHeader> c = new ArrayList<PlaylistHeader>();
}
