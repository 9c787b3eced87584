package com.galsaza.adapter.rhapsody;

import android.support.v4.app.Fragment;

import com.galsaza.model.rhapsody.ArtistItem;

/** Napster artists as grid cells: picture and name. */
public class RhapsodyArtistGridAdapter extends ItemAdapter<ArtistItem> {

    public RhapsodyArtistGridAdapter(Fragment fragment) {
        super(fragment);
        gridStyle = true;
    }

    @Override
    String title(ArtistItem item) {
        return item.name;
    }

    @Override
    String imageUrl(ArtistItem item) {
        return ArtistListAdapter.artistImage(item);
    }
}
