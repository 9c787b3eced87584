/*
 * Binds Qingting search hits to catalogue rows, with the title on the first line and the
 * description on the second. On search type 0 the description is prefixed by a localized kind
 * label. The page sets the search type, the data and the click listener. Each row's click handler
 * reads the listener and the list when the tap happens, so later calls to setData or
 * setItemClickListener also affect rows already on screen.
 */
package com.galsaza.adapter.qingting;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galsaza.Creative.R;
import com.galsaza.adapter.ItemListAdapter;
import com.galsaza.model.qingting.search.AlbumItem;
import com.galsaza.model.qingting.search.QingtingAlbumResult;
import com.galsaza.model.qingting.search.QingtingRadioResult;

import com.skin.StringResources;

import java.util.ArrayList;
import java.util.List;

/**
 * The Qingting search hits of one tab (search type 0 all, 1 stations, 2 albums, 3 programmes):
 * title over description; on the "all" tab the description says what kind of hit it is. A tap
 * hands the position and the list to the item click listener.
 */
public class SearchResultAdapter extends ItemListAdapter<AlbumItem> {

    public interface ItemClickListener {
        void onItemClick(int position, List<AlbumItem> data);
    }

    public interface SelectionListener {
    }

    /**
     * 0 is the mixed tab, where each description gets its kind label; other values show the
     * description alone.
     */
    private int searchType = 0;
    private ItemClickListener itemClickListener;
    private SelectionListener selectionListener;

    public SearchResultAdapter(Context context) {
        super(context);
    }

    public void setSearchType(int type) {
        searchType = type;
    }

    /**
     * Returns the held list itself, the same object that the click listener receives.
     */
    public List<AlbumItem> getData() {
        return items;
    }

    public void setData(List<AlbumItem> list) {
        // Null becomes an empty list; a non-null list is kept by reference.
        items = list == null ? new ArrayList<AlbumItem>() : list;
    }

    public void setItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setSelectionListener(SelectionListener listener) {
        selectionListener = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        convertView = row(convertView, parent, R.layout.item_catalogue_row);
        AlbumItem item = items.get(position);
        ((TextView) convertView.findViewById(R.id.vtitle)).setText(item.title);
        // The runtime class picks the label key: a radio result gives the station label, an album
        // result the album label, and any other AlbumItem the programme label. Example: on tab 0
        // an album hit reads as the album label, two spaces, then its description; on tab 2 it
        // shows just the description.
        String kind = item instanceof QingtingRadioResult ? "qingtingfm_Radio_Station"
                : item instanceof QingtingAlbumResult ? "qingtingfm_Album" : "qingtingfm_Programme";
        ((TextView) convertView.findViewById(R.id.vsubtitle)).setText(searchType == 0
                ? StringResources.getString(kind) + "  " + item.description : item.description);
        convertView.findViewById(R.id.vmore).setVisibility(View.GONE);
        // The position is fixed when the row is bound; each later getView for this row replaces
        // the handler with one for the new position.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(position, items);
                }
            }
        });
        return convertView;
    }
}
