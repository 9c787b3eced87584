/*
 * Shared base of the Qobuz list adapters: it holds the items, caps the row count, and fills each
 * item_qobuz_row with a title, a second line, an icon and a more button. Subclasses change the
 * content through title, subtitle and isMoreShown, and tap handling through onRowClick and
 * onMoreClick. They switch rowClicks on when their page sets a listener. Every getView rebinds
 * both click handlers, so a change to moreShown, rowClicks or an overridden rule reaches a row
 * only when that row is next bound.
 */
package com.galsaza.adapter.qobuz;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsaza.Creative.R;
import com.galsaza.model.qobuz.MenuItem;
import com.galsaza.model.qobuz.QobuzItem;
import com.galsaza.model.qobuz.QobuzTrack;
import com.galsaza.model.qobuz.QualityItem;
import com.galsaza.model.qobuz.album.AlbumInfo;
import com.galsaza.model.qobuz.params.TrackParams;
import com.galsaza.model.qobuz.search.SimilarArtistItem;
import com.utils.glide.GlideMgtUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the Qobuz pages (item_qobuz_row): picture, title, a second line (artist, owner,
 * album count) and a "more" button. A tap on the row goes to onRowClick, on "more" to onMoreClick;
 * each adapter hands them to the listeners its page sets.
 */
public abstract class QobuzItemAdapter extends BaseAdapter {
    protected final Context context;
    /**
     * Holds any item type; title, subtitle and the icon choice decide by runtime class.
     */
    protected List<?> items = new ArrayList<Object>();
    /**
     * A negative value means no cap.
     */
    protected int maxCount = -1;
    /**
     * Default answer of isMoreShown; subclasses that always show the button set it in their
     * constructor.
     */
    protected boolean moreShown = false;
    /** Rows take taps themselves only when the page listens to the adapter (else the list's own item click works). */
    protected boolean rowClicks = false;

    protected QobuzItemAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<?> items) {
        // Null becomes an empty list; a given list is kept by reference, not copied.
        this.items = items == null ? new ArrayList<Object>() : items;
    }

    /** Shows at most count rows. */
    public void setMaxCount(int count) {
        maxCount = count;
    }

    @Override
    public int getCount() {
        // Example: a cap of 3 with 10 items gives 3 rows, a cap of 20 gives 10, a cap of 0 gives
        // none, and a cap of -1 gives all 10.
        return maxCount >= 0 ? Math.min(maxCount, items.size()) : items.size();
    }

    @Override
    public Object getItem(int position) {
        // Reads the full list, so it does not check the cap.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item that moves gets a new id.
        return position;
    }

    /**
     * Receives the tapped row's position only when rowClicks was true at bind time; does nothing
     * unless overridden.
     */
    protected void onRowClick(int position) {
    }

    /**
     * Called by the more button, whose handler is always attached; without an override a tap does
     * nothing.
     */
    protected void onMoreClick(int position) {
    }

    protected boolean isMoreShown(Object item) {
        return moreShown;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when one is given; otherwise it inflates a new row without
        // attaching it to the parent.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_qobuz_row, parent, false);
        Object item = items.get(position);
        ((TextView) view.findViewById(R.id.vtitle)).setText(title(item));
        ((TextView) view.findViewById(R.id.vsubtitle)).setText(subtitle(item));
        ImageView icon = (ImageView) view.findViewById(R.id.vicon);
        // Only QobuzItems carry an image URL; other types get null here.
        String image = item instanceof QobuzItem ? ((QobuzItem) item).imageUrl : null;
        // Icons are chosen in this order: menu items use their default icon, and quality items use
        // their icon only when checked, with resource 0 clearing the image otherwise. Items with a
        // non-empty URL load it through GlideMgtUtil, and everything else shows the global_images
        // drawable.
        if (item instanceof MenuItem) {
            icon.setImageResource(((MenuItem) item).defaultIconRes);
        } else if (item instanceof QualityItem) {
            icon.setImageResource(((QualityItem) item).checked ? ((QualityItem) item).iconResId : 0);
        } else if (image != null && image.length() > 0) {
            GlideMgtUtil.loadStringRes(context, icon, image, GlideMgtUtil.defConfig, null);
        } else {
            icon.setImageResource(R.drawable.global_images);
        }
        Button more = (Button) view.findViewById(R.id.vmore);
        more.setVisibility(isMoreShown(item) ? View.VISIBLE : View.GONE);
        // The handler is attached even while the button is hidden, with the position fixed at bind
        // time.
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMoreClick(position);
            }
        });
        if (rowClicks) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRowClick(position);
                }
            });
        } else {
            // A reused view may still carry a handler from a bind made while rowClicks was true,
            // so that handler is removed and the view made non-clickable.
            view.setOnClickListener(null);
            view.setClickable(false);
        }
        return view;
    }

    protected String title(Object item) {
        if (item instanceof MenuItem) {
            return ((MenuItem) item).title;
        } else if (item instanceof QualityItem) {
            return ((QualityItem) item).title;
        }
        // Anything that is not a menu or quality item must be a QobuzItem, or this cast throws.
        QobuzItem qobuzItem = (QobuzItem) item;
        // Example: a section header with kind 1 and header text shows the header text; a result
        // with kind -1 shows its title, or its name when the title is empty.
        if (qobuzItem.kind != -1 && qobuzItem.headerText.length() > 0) {
            return qobuzItem.headerText;
        }
        return qobuzItem.title.length() > 0 ? qobuzItem.title : qobuzItem.name;
    }

    protected String subtitle(Object item) {
        // Types are checked in order and the first match wins; unmatched types get an empty second
        // line.
        if (item instanceof AlbumInfo) {
            return ((AlbumInfo) item).artistName;
        } else if (item instanceof TrackParams) {
            return ((TrackParams) item).artistName;
        } else if (item instanceof QobuzTrack) {
            return ((QobuzTrack) item).ownerName;
        } else if (item instanceof SimilarArtistItem && ((SimilarArtistItem) item).albumsCount > 0) {
            // Example: an artist with 12 albums shows "12"; one with 0 albums falls through to an
            // empty line.
            return "" + ((SimilarArtistItem) item).albumsCount;
        }
        return "";
    }
}
