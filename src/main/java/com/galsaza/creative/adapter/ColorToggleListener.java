/*
 * Flips a palette item's selected flag on click and updates that row's checkbox image to match, so
 * the item and its icon change together without rebinding the list.
 */
package com.galsaza.creative.adapter;

import android.view.View;
import android.widget.ImageView;

import com.galsaza.Creative.R;
import com.galsaza.model.creative.lighting.ColorPaletteItem;

final class ColorToggleListener implements View.OnClickListener {

    private final ColorPaletteItem color;
    private final ImageView imageView;

    private ColorToggleListener(ColorPaletteItem color, ImageView imageView) {
        this.color = color;
        this.imageView = imageView;
    }

    public static View.OnClickListener create(ColorPaletteItem color, ImageView imageView) {
        return new ColorToggleListener(color, imageView);
    }

    @Override
    public void onClick(View v) {
        // The old value is kept so the image can be chosen from its negation; for example, false
        // becomes true and shows the 020 drawable.
        boolean selected = this.color.isSelected();
        this.color.setSelected(!selected);
        // Show the icon for the new (toggled) state
        this.imageView.setImageResource(!selected ? R.drawable.devicemanage_color_020 : R.drawable.devicemanage_color_021);
    }
}
