package com.galsaza.adapter.rhapsody;

import com.galsaza.model.rhapsody.CatalogItem;

import java.util.ArrayList;
import java.util.List;

/** An album's tracks as rows (the track-row adapter); more tracks are appended as they load. */
public class TrackAdapter extends RhapsodyTrackListAdapter {

    public TrackAdapter() {
        super(null);
    }

    public void appendItems(List<CatalogItem> tracks) {
        List<CatalogItem> all = new ArrayList<CatalogItem>(getList());
        all.addAll(tracks);
        setTracks(all);
    }
}
