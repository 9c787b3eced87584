package com.galsaza.adapter.rhapsody;

import android.support.v4.app.Fragment;

import com.galsaza.model.rhapsody.ArtistItem;

/** Napster artists as rows: picture, name and genre. */
public class ArtistListAdapter extends ItemAdapter<ArtistItem> {

    public ArtistListAdapter(Fragment fragment) {
        super(fragment);
    }

    static String artistImage(ArtistItem artist) {
        return imageBase() + "/artists/" + artist.id + "/images/150x100.jpg";
    }

    @Override
    String title(ArtistItem item) {
        return item.name;
    }

    @Override
    String subtitle(ArtistItem item) {
        return item.genre == null ? "" : item.genre.name;
    }

    @Override
    String imageUrl(ArtistItem item) {
        return artistImage(item);
    }
}
