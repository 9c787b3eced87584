/*
 * Turns a list item click into a call to CreativeController.playFavoritesFrom. It passes the
 * owning controller first, then the adapter view, clicked view, position and row id unchanged.
 * Instances come only from create.
 */
package com.galsaza.view.pagesmsccontent.creative;

import android.view.View;
import android.widget.AdapterView;

final class ItemClickForwarder implements AdapterView.OnItemClickListener {
    private final CreativeController owner;

    private ItemClickForwarder(CreativeController owner) {
        this.owner = owner;
    }

    public static AdapterView.OnItemClickListener create(CreativeController owner) {
        return new ItemClickForwarder(owner);
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position,
            long id) {
        CreativeController.playFavoritesFrom(owner, parent, view, position, id);
    }
}
