/*
 * Draws the Qobuz slide menu with the base row binding, then sets each icon to the selected or the
 * default one, depending on whether the item's title equals the selected title. Once a listener is
 * set, taps go to it by position.
 */
package com.galsaza.adapter.qobuz;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galsaza.Creative.R;
import com.galsaza.model.qobuz.MenuItem;

/** The Qobuz slide menu; the entry whose title is the selected one shows its selected icon. */
public class MenuAdapter extends QobuzItemAdapter {

    public interface OnMenuItemClickListener {
        void onMenuItemClick(int position);
    }

    private OnMenuItemClickListener listener;
    /**
     * A title that no item matches leaves every entry unselected; the match uses equals on the
     * item's title.
     */
    private String selectedTitle = "";

    public MenuAdapter(Context context) {
        super(context);
    }

    public void setSelectedTitle(String title) {
        selectedTitle = title;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.listener = listener;
        rowClicks = true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // Every item must be a MenuItem, or this cast throws.
        MenuItem item = (MenuItem) items.get(position);
        boolean selected = item.title.equals(selectedTitle);
        ((ImageView) view.findViewById(R.id.vicon)).setImageResource(selected ? item.selectedIconRes : item.defaultIconRes);
        // Keeps the view's selected state in step with the icon.
        view.setSelected(selected);
        return view;
    }

    @Override
    protected void onRowClick(int position) {
        if (listener != null) {
            listener.onMenuItemClick(position);
        }
    }
}
