/*
 * Callback that, once the device reports success, posts AlbumListFragment.updatePresets with the
 * stored list and position to the fragment's UI handler. A null handler skips the update, and a
 * failure is only logged.
 */
package com.galsaza.view.pagesmsccontent.creative;

import android.util.Log;

import com.galsaza.service.callback.DlnaCallback;

import java.util.List;
import java.util.Map;

class ItemsRefresher implements DlnaCallback {
    final AlbumListFragment albumListFragment;

    final List items;
    final int position;

    ItemsRefresher(AlbumListFragment albumListFragment, List items, int position) {
        this.albumListFragment = albumListFragment;
        this.items = items;
        this.position = position;
    }

    @Override
    public void onSuccess(Map metadata) {
        if (albumListFragment.uiHandler != null) {
            albumListFragment.uiHandler.post(() -> albumListFragment.updatePresets(items, position));
        }
    }

    @Override
    public void onFailure(Throwable e) {
        Log.e("FragCreativePreset", "onFailure: ", e);
    }
}
