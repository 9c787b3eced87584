package com.galsaza.adapter.rhapsody;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;

import com.galsaza.model.rhapsody.ArtistItem;
import com.galsaza.model.rhapsody.RhapsodyArtistCategory;

import java.util.ArrayList;
import java.util.List;

/** An artist's related artists (primary, secondary, tertiary, then the others) as rows; a tap opens one. */
public class RhapsodyArtistListAdapter extends ItemAdapter<ArtistItem> {

    public interface ArtistClickListener {
        void onArtistClick(ArtistItem artist);
    }

    private ArtistClickListener listener;

    public RhapsodyArtistListAdapter(Fragment fragment, RhapsodyArtistCategory category) {
        super(fragment);
        List<ArtistItem> artists = new ArrayList<ArtistItem>();
        artists.addAll(category.primaryArtists);
        artists.addAll(category.secondaryArtists);
        artists.addAll(category.tertiaryArtists);
        artists.addAll(category.otherArtists);
        setItems(artists);
    }

    public void setArtistClickListener(ArtistClickListener listener) {
        this.listener = listener;
    }

    @Override
    String title(ArtistItem item) {
        return item.name;
    }

    @Override
    String imageUrl(ArtistItem item) {
        return ArtistListAdapter.artistImage(item);
    }

    @Override
    void bind(LinearLayout cell, int position, final ArtistItem item) {
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onArtistClick(item);
                }
            }
        });
    }
}
