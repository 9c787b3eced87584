/*
 * Handles a color-count choice from the mode popup: the host's preset array for that count becomes
 * the strip's colors and the item's colors, its first color is shown for editing, and the item is
 * saved, sent and the popup closed.
 */
package com.galsaza.view.devsetting.creative.lighting;

import com.galsaza.view.custom_view.ColorPopup;

import java.util.Locale;

final class ColorModeListener implements ColorPopup.ColorSelectListener {
    private final LightingColorFragment host;

    private ColorModeListener(LightingColorFragment host) {
        this.host = host;
    }

    public static ColorPopup.ColorSelectListener create(LightingColorFragment host) {
        return new ColorModeListener(host);
    }

    @Override
    public void onSelect(int count) {
        host.colorCount = count;
        int[] colors;
        // Count 1 keeps only the first preset color, 2 uses the two-color set, and any other count
        // uses the seven-color set.
        switch (count) {
            case 1: colors = new int[] { host.presetColors[0] }; break;
            case 2: colors = host.presetColorsTwo;break;
            default: colors = host.presetColorsSeven;
        }

        host.showRgb(colors[0]);
        host.colorLayout.setColors(colors);
        host.modeText.setText(String.format(Locale.getDefault(), "%d-Color", count));
        host.lightingItem.setColorValue(colors);
        host.lightingItem.setColour_Shu(count);
        host.saveItem(host.lightingItem);
        host.modePopup.dismiss();
    }
}
