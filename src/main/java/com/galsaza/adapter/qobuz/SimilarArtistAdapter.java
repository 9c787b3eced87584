package com.galsaza.adapter.qobuz;

import android.content.Context;
import android.support.v4.app.Fragment;

/** Artist tiles (similar artists); taps go to the listener as in AlbumListAdapter. */
public class SimilarArtistAdapter extends AlbumListAdapter {

    public SimilarArtistAdapter(Context context) {
        super(context);
    }

    public SimilarArtistAdapter(Context context, Fragment fragment) {
        super(context);
    }
}
