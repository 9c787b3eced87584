package com.galsaza.adapter.rhapsody;

import android.support.v4.app.Fragment;

import com.galsaza.model.rhapsody.AlbumItem;

/** Napster albums as rows: cover, name and artist. */
public class AlbumListAdapter extends ItemAdapter<AlbumItem> {

    public AlbumListAdapter(Fragment fragment) {
        super(fragment);
    }

    @Override
    String title(AlbumItem item) {
        return item.title;
    }

    @Override
    String subtitle(AlbumItem item) {
        return item.artist == null ? "" : item.artist.name;
    }

    @Override
    String imageUrl(AlbumItem item) {
        return imageBase() + "/albums/" + item.id + "/images/300x300.jpg";
    }
}
