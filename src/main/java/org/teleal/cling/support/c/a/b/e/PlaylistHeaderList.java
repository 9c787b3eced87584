package org.teleal.cling.support.c.a.b.e;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of queue headers (entries of a source, e.g. the Douban FM channels), or one group of them.
 */
public class PlaylistHeaderList {
    public final List<PlaylistHeader> headers = new ArrayList<PlaylistHeader>();
}
