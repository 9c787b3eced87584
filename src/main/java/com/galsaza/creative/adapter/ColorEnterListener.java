/*
 * Click handler for a palette row's enter arrow that reports its bound item through the same
 * ColorSelectListener callback that ColorChangeListener fires.
 */
package com.galsaza.creative.adapter;

import android.view.View;

import com.galsaza.model.creative.lighting.ColorPaletteItem;

final class ColorEnterListener implements View.OnClickListener {

    private final ColorPaletteAdapter adapter;
    private final ColorPaletteItem color;

    private ColorEnterListener(ColorPaletteAdapter adapter, ColorPaletteItem color) {
        this.adapter = adapter;
        this.color = color;
    }

    public static View.OnClickListener create(ColorPaletteAdapter adapter, ColorPaletteItem color) {
        return new ColorEnterListener(adapter, color);
    }

    @Override
    public void onClick(View v) {
        // Read at click time; while no listener is set, clicks do nothing.
        if (adapter.listener != null) {
            adapter.listener.onColorSelected(color);
        }
    }
}
