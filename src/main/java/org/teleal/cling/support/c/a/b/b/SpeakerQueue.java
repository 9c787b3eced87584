package org.teleal.cling.support.c.a.b.b;

import com.galsaza.model.AlbumInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A queue of the speaker as browsed: its tracks, its name (e.g. "CurrentQueue") and the index
 * playing in it.
 */
public class SpeakerQueue {
    public List<AlbumInfo> tracks = new ArrayList<AlbumInfo>();
    public String queueName = "";
    public String playingIndex = "0";

    public SpeakerQueue() {
    }
}
