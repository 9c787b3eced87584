/*
 * Receives the slot list from PlaybackService.requestPlaylist for one PresetSaver. Both outcomes
 * hide the wait indicator and, when handler is non-null, clear its pending posts; on success it
 * then posts ShowPopupTask with the list.
 */
package com.galsaza.view.pagesmsccontent.preset;

import com.galsaza.app.WAApplication;
import com.galsaza.service.PlaybackService;

import org.teleal.cling.support.c.a.c.PresetSlot;

import java.util.List;

class PresetSaverCallback implements PlaybackService.PlaylistCallback {

    final PresetSaver saver;

    PresetSaverCallback(PresetSaver saver) { this.saver = saver; }

    @Override
    public void onSuccess(List<PresetSlot> list) {
        // The indicator is hidden before the null check, so it goes away even without a handler.
        WAApplication.instance.showProgress(this.saver.info.activity, false, null);
        if (this.saver.handler == null) {
            return;
        }
        // Clears every pending post on handler, including the 10 s timeout, not just that
        // timeout.
        this.saver.handler.removeCallbacksAndMessages(null);
        this.saver.handler.post(ShowPopupTask.create(this, list));
    }

    @Override
    public void onFailure(Throwable error) {
        WAApplication.instance.showProgress(this.saver.info.activity, false, null);
        if (this.saver.handler == null) {
            return;
        }
        this.saver.handler.removeCallbacksAndMessages(null);
    }
}
