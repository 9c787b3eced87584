/*
 * Album tiles that pass row taps to the page's listener by position. When item type 4 is set, the
 * second line shows the release date instead of the base text.
 */
package com.galsaza.adapter.qobuz;

import android.content.Context;
import android.support.v4.app.Fragment;

/** Album tiles of the similar albums. */
public class AlbumsAdapter extends QobuzItemAdapter {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private OnItemClickListener listener;
    /**
     * Defaults to 0, which keeps the base second line, an AlbumInfo's artist name.
     */
    private int itemType = 0;

    public AlbumsAdapter(Context context) {
        super(context);
    }

    public AlbumsAdapter(Context context, Fragment fragment) {
        super(context);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
        // Rows now take their own taps, replacing the list's item click.
        rowClicks = true;
    }

    /** 4: the album page's similar albums, whose second line is the release date. */
    public void setItemType(int type) {
        itemType = type;
    }

    @Override
    protected String subtitle(Object item) {
        // Only type 4 together with an AlbumInfo item gives the release date. Example: type 4 with
        // another item type, or type 0 with an AlbumInfo, falls through to the base subtitle.
        if (itemType == 4 && item instanceof com.galsaza.model.qobuz.album.AlbumInfo) {
            return ((com.galsaza.model.qobuz.album.AlbumInfo) item).releaseDate;
        }
        return super.subtitle(item);
    }

    @Override
    protected void onRowClick(int position) {
        if (listener != null) {
            listener.onItemClick(position);
        }
    }
}

