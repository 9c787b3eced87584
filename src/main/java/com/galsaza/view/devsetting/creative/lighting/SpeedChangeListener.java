/*
 * Relays arch slider moves to LightingSpeedFragment: each progress value is shown as text and
 * stored as the current item's speed at once, then handed to the fragment's throttled sender,
 * which may skip the device send.
 */
package com.galsaza.view.devsetting.creative.lighting;

import com.galsaza.view.custom_view.ArchProgressBar;

final class SpeedChangeListener implements ArchProgressBar.SeekChangeListener {
    private final LightingSpeedFragment owner;

    private SpeedChangeListener(LightingSpeedFragment owner) {
        this.owner = owner;
    }

    public static ArchProgressBar.SeekChangeListener create(LightingSpeedFragment owner) {
        return new SpeedChangeListener(owner);
    }

    @Override
    public void onProgressChanged(ArchProgressBar bar, int progress) {
        owner.speedValue.setText(String.valueOf(progress));
        owner.lightingItem.setAppSuDu(progress);
        owner.sendThrottled(owner.lightingItem);
    }
}
