/*
 * Favourite artists tab: the shared list fragment loads favourites of type "artists" into a
 * SimilarArtistAdapter and, for a tapped item, opens an ArtistFragment built from it. Both reload
 * events given to the base class are Type_Delete_Artist, so that event alone triggers a reload.
 */
package com.galsaza.view.pagesmsccontent.qobuz.favorites;

import com.galsaza.Creative.R;
import com.galsaza.adapter.qobuz.AlbumListAdapter;
import com.galsaza.adapter.qobuz.SimilarArtistAdapter;
import com.galsaza.model.qobuz.QobuzItem;
import com.galsaza.model.qobuz.event.QobuzEventType;
import com.galsaza.model.qobuz.search.SimilarArtistItem;
import com.galsaza.view.pagesmsccontent.qobuz.artist.ArtistFragment;

/** The favourites' artists tab: the user's favourite artists; a tap opens the artist. */
public class QobuzFavoriteArtistsFragment extends QobuzFavoriteListFragment {

    public QobuzFavoriteArtistsFragment() {
        super("artists", QobuzEventType.Type_Delete_Artist, QobuzEventType.Type_Delete_Artist);
    }

    @Override
    AlbumListAdapter newAdapter() {
        return new SimilarArtistAdapter(getActivity(), this);
    }

    @Override
    void open(QobuzItem item) {
        SimilarArtistItem artist = (SimilarArtistItem) item;
        ArtistFragment fragment = new ArtistFragment();
        // The tapped item is taken as a SimilarArtistItem and turned into the album-info form that
        // ArtistFragment takes.
        fragment.setArtist(artist.toAlbumInfo(artist));
        replaceFragment(getActivity(), R.id.vfrag, fragment, true);
    }
}
