/*
 * Callback that receives preset slots for AlbumListFragment: it hides the loading indicator, trims
 * the list to the allowed count and posts it to the fragment's preset adapter on the UI handler.
 * Both success and failure hide the indicator first. When the fragment has a UI handler, both also
 * drop every callback and message still pending on it before anything new is posted.
 */
package com.galsaza.view.pagesmsccontent.creative;

import com.galsaza.app.WAApplication;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.dialog.DisplayTextUtils;

import app.core.AppConfig;

import org.teleal.cling.support.c.a.c.PresetSlot;

import java.util.List;

class ItemsLoader implements PlaybackService.PlaylistCallback {
    final AlbumListFragment albumListFragment;

    ItemsLoader(AlbumListFragment albumListFragment) {

        this.albumListFragment = albumListFragment;
    }

    @Override
    public void onSuccess(List<PresetSlot> items) {
        WAApplication.instance.showLoading(albumListFragment.activity, false, null);
        // With no handler there is nowhere to post, so the reply is dropped after the indicator is
        // hidden.
        if (albumListFragment.uiHandler == null) {
            return;
        }

        albumListFragment.uiHandler.removeCallbacksAndMessages(null);
        int modeCount = albumListFragment.deviceItem.status.presetCount;
        int limicount = AppConfig.maxPresetCount;
        // The limit is the smaller of the device's preset count and the app-wide maximum; for
        // example, 10 and 6 give 6.
        int limit = modeCount > limicount ? limicount : modeCount;
        final List<PresetSlot> shownItems = DisplayTextUtils.truncate(items, limit);

        albumListFragment.uiHandler.post(() -> albumListFragment.presetAdapter.setPresets(shownItems));

        // This runs straight away on the callback's thread, so the posted adapter update may not
        // have run yet.
        albumListFragment.onItemsLoaded();
    }

    @Override
    public void onFailure(Throwable e) {
        WAApplication.instance.showLoading(albumListFragment.activity, false, null);
        if (albumListFragment.uiHandler == null) {
            return;
        }
        albumListFragment.uiHandler.removeCallbacksAndMessages(null);
    }
}
