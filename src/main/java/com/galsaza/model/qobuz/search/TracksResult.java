package com.galsaza.model.qobuz.search;

import com.galsaza.model.qobuz.QobuzItem;
import com.galsaza.model.qobuz.track.QobuzTrack;

import java.util.ArrayList;
import java.util.List;

/** The tracks section of a search answer (or a page of "see all tracks"). */
public class TracksResult extends QobuzItem {
    public int total = 0;
    public List<QobuzTrack> items = new ArrayList<QobuzTrack>();
}

