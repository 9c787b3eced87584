/*
 * Bridges a ColorLayout click back to the owning ColorPaletteAdapter, forwarding the palette item
 * bound when the row was built rather than the clicked colour ids.
 */
package com.galsaza.creative.adapter;

import com.galsaza.model.creative.lighting.ColorPaletteItem;
import com.galsaza.view.custom_view.ColorLayout;

final class ColorChangeListener implements ColorLayout.ColorClickListener {

    private final ColorPaletteAdapter adapter;
    private final ColorPaletteItem color;

    private ColorChangeListener(ColorPaletteAdapter adapter, ColorPaletteItem color) {
        this.adapter = adapter;
        this.color = color;
    }

    public static ColorLayout.ColorClickListener create(ColorPaletteAdapter adapter, ColorPaletteItem color) {
        return new ColorChangeListener(adapter, color);
    }

    @Override
    public void onColorSelected(int colorBgId, int colorId) {
        // The listener is read at click time, so one set after binding still gets clicks; with
        // none set the click is dropped.
        if (adapter.listener != null) {
            adapter.listener.onColorSelected(color);
        }
    }
}
