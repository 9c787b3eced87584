package com.galsaza.adapter.rhapsody;

import com.galsaza.model.rhapsody.ArtistInfo;

import java.util.List;

/** The first genres of Napster's home as named cells; at most the count given show. */
public class BrowseGenresAdapter extends ItemAdapter<ArtistInfo> {

    public BrowseGenresAdapter(List<ArtistInfo> genres, int maxCount) {
        super(null);
        gridStyle = true;
        setItems(genres);
        setMaxCount(maxCount);
    }

    @Override
    String title(ArtistInfo item) {
        return item.name;
    }
}
