package com.galsaza.adapter.rhapsody;

import android.support.v4.app.Fragment;

import com.galsaza.model.rhapsody.ArtistInfo;

import java.util.List;

/** Napster genres as grid cells: picture and name. */
public class GenresAdapter extends ItemAdapter<ArtistInfo> {

    public GenresAdapter(Fragment fragment, List<ArtistInfo> genres) {
        super(fragment);
        gridStyle = true;
        setItems(genres);
    }

    @Override
    String title(ArtistInfo item) {
        return item.name;
    }

    @Override
    String imageUrl(ArtistInfo item) {
        return imageBase() + "/genres/" + item.id + "/images/240x160.jpg";
    }
}
