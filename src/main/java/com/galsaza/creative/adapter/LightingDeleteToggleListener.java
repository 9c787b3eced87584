/*
 * Toggles a lighting item's delete mark on click and copies the new value onto the given view's
 * selected state, keeping the model and the checkbox in step.
 */
package com.galsaza.creative.adapter;

import android.view.View;

import com.galsaza.model.creative.lighting.LightingItem;

final class LightingDeleteToggleListener implements View.OnClickListener {

    private final LightingItem item;
    private final View view;

    private LightingDeleteToggleListener(LightingItem item, View view) {
        this.item = item;
        this.view = view;
    }

    public static View.OnClickListener create(LightingItem item, View view) {
        return new LightingDeleteToggleListener(item, view);
    }

    @Override
    public void onClick(View v) {
        // Computed once so the item and the view receive the same value.
        boolean selected = !item.isDeleteSelected();
        item.setDeleteSelected(selected);
        view.setSelected(selected);
    }
}
