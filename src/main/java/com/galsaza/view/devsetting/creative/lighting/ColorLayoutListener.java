/*
 * Turns a tap on a swatch of the color strip into an edit of the host page's absolute slot
 * baseIndex + index (e.g. base 2, tap 1 edits slot 3), and shows that swatch's color in the RGB
 * fields.
 */
package com.galsaza.view.devsetting.creative.lighting;

import com.galsaza.view.custom_view.ColorLayout;

final class ColorLayoutListener implements ColorLayout.ColorClickListener {
    private final LightingColorFragment host;

    private ColorLayoutListener(LightingColorFragment host) {
        this.host = host;
    }

    public static ColorLayout.ColorClickListener create(LightingColorFragment host) {
        return new ColorLayoutListener(host);
    }

    @Override
    public void onColorSelected(int index, int color) {
        host.colorIndex = host.baseIndex + index;
        host.showRgb(color);
    }
}
