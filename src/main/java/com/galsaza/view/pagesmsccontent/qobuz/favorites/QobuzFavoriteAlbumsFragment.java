/*
 * Favourite albums tab: the shared list fragment loads favourites of type "albums", reloads on the
 * add-album and delete-album events, and opens an AlbumDetailFragment for a tapped item.
 */
package com.galsaza.view.pagesmsccontent.qobuz.favorites;

import com.galsaza.Creative.R;
import com.galsaza.adapter.qobuz.AlbumListAdapter;
import com.galsaza.model.qobuz.QobuzItem;
import com.galsaza.model.qobuz.event.QobuzEventType;
import com.galsaza.model.qobuz.album.AlbumInfo;
import com.galsaza.view.pagesmsccontent.qobuz.album.AlbumDetailFragment;

/** The favourites' albums tab: the user's favourite albums; a tap opens the album. */
public class QobuzFavoriteAlbumsFragment extends QobuzFavoriteListFragment {

    public QobuzFavoriteAlbumsFragment() {
        super("albums", QobuzEventType.Type_Add_Albums, QobuzEventType.Type_Delete_Albums);
    }

    @Override
    AlbumListAdapter newAdapter() {
        return new AlbumListAdapter(getActivity(), this);
    }

    @Override
    void open(QobuzItem item) {
        AlbumDetailFragment fragment = new AlbumDetailFragment();
        fragment.setAlbum((AlbumInfo) item);
        // The detail page replaces what the vfrag container shows, through the base fragment's
        // replaceFragment.
        replaceFragment(getActivity(), R.id.vfrag, fragment, true);
    }
}
