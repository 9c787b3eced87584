/*
 * Renders each ContentItem of the Qingting main list as a catalogue row that shows only its name.
 * Disabled categories are dimmed, but only when the level is 0. The page sets the level and the
 * list, and the list view then calls getView for each row.
 */
package com.galsaza.adapter.qingting;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galsaza.Creative.R;
import com.galsaza.adapter.ItemListAdapter;
import com.galsaza.model.qingting.CategoryItem;
import com.galsaza.model.qingting.ContentItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The Qingting main page's list: station categories (level 0) or favourite channels (level 1),
 * one name per row; a disabled category is dimmed. The page handles the taps.
 */
public class ContentAdapter extends ItemListAdapter<ContentItem> {

    /**
     * Level 0 shows categories and any other value shows favourite channels; only level 0 lets a
     * CategoryItem's disabled flag dim its row.
     */
    private int level = 0;

    public ContentAdapter(Context context) {
        super(context);
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setItems(List<ContentItem> items) {
        // A null list becomes an empty one so getView never sees null; any other list is kept by
        // reference, not copied.
        this.items = items == null ? new ArrayList<ContentItem>() : items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        convertView = row(convertView, parent, R.layout.item_catalogue_row);
        ContentItem item = items.get(position);
        ((TextView) convertView.findViewById(R.id.vtitle)).setText(item.name);
        convertView.findViewById(R.id.vsubtitle).setVisibility(View.GONE);
        convertView.findViewById(R.id.vmore).setVisibility(View.GONE);
        // Example: at level 1 a disabled CategoryItem still gets alpha 1, while at level 0 the
        // same item gets alpha 0.4.
        boolean disabled = level == 0 && item instanceof CategoryItem && ((CategoryItem) item).disabled;
        convertView.setAlpha(disabled ? 0.4f : 1f);
        return convertView;
    }
}
