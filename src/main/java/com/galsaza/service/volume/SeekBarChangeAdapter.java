/*
 * Adapts an Android SeekBar listener to a PlayerEventListener, one adapter per slider. The
 * listener may be null, in which case every callback does nothing.
 */
package com.galsaza.service.volume;

import android.widget.SeekBar;

/** Turns a volume SeekBar's callbacks into PlayerEventListener events; only the user's moves count. */
public class SeekBarChangeAdapter implements SeekBar.OnSeekBarChangeListener {

    private final PlayerEventListener listener;

    public SeekBarChangeAdapter(PlayerEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress set by code has fromUser false and raises no events.
        if (fromUser && listener != null) {
            listener.onSeekChanged();
            listener.onVolumeChanged(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (listener != null) {
            listener.onSeekStart();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (listener != null) {
            // The final position is reported once more on release, before onSeekStop.
            listener.onVolumeChanged(seekBar.getProgress());
            listener.onSeekStop();
        }
    }
}
