package com.galsaza.model.qobuz.search;

import com.galsaza.model.qobuz.QobuzItem;
import com.galsaza.model.qobuz.params.TrackParams;

import java.util.ArrayList;
import java.util.List;

/** The tracks section of a search answer, or a page of track search results. */
public class TracksResult extends QobuzItem {
    public int total = 0;
    public List<TrackParams> items = new ArrayList<TrackParams>();
}

