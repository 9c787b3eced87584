/*
 * Click handler for a sound-spa row's Start button that carries the row's command and hands it to
 * the adapter's SoundSpaClickListener.
 */
package com.galsaza.creative.adapter;

import android.view.View;

import com.galsaza.model.creative.lighting.LightingCommand;

final class SoundSpaStartListener implements View.OnClickListener {

    private final SoundSpaAdapter adapter;
    private final LightingCommand item;

    private SoundSpaStartListener(SoundSpaAdapter adapter, LightingCommand item) {
        this.adapter = adapter;
        this.item = item;
    }

    public static View.OnClickListener create(SoundSpaAdapter adapter, LightingCommand item) {
        return new SoundSpaStartListener(adapter, item);
    }

    @Override
    public void onClick(View v) {
        // Read from the adapter at click time; the adapter's constructor is where it is set.
        adapter.listener.onStartClicked(item);
    }
}
