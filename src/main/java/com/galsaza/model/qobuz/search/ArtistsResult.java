package com.galsaza.model.qobuz.search;

import com.galsaza.model.qobuz.QobuzItem;

import java.util.ArrayList;
import java.util.List;

/** The artists section of a search answer, or a page of artist search results. */
public class ArtistsResult extends QobuzItem {
    public int total = 0;
    public List<SimilarArtistItem> items = new ArrayList<SimilarArtistItem>();
}

