/*
 * Callback for the device's current queue. It pulls the list name out of the reply, stores it as
 * the fragment's current queue, and posts to the UI handler an update telling the preset adapter
 * which queue is active and whether playback is running. An empty reply changes nothing, and a
 * failure is only logged.
 */
package com.galsaza.view.pagesmsccontent.creative;

import android.text.TextUtils;
import android.util.Log;

import com.wiimu.util.Logger;
import com.galsaza.service.PlaybackService;
import com.galsaza.utils.ParseUtils;

import java.util.Map;

class LoadingUpdater implements PlaybackService.QueueCallback {
    final AlbumListFragment albumListFragment;

    LoadingUpdater(AlbumListFragment albumListFragment) {
        this.albumListFragment = albumListFragment;
    }

    @Override
    public void onSuccess(String queueName) {
        if (!TextUtils.isEmpty(queueName)) {
            Map container = ParseUtils.parse(queueName, "ListName");
            // Keeps only the text before the first underscore; for example, a ListName of Jazz_2
            // becomes Jazz, and a name without an underscore is kept whole.
            queueName = ((String) container.get("ListName")).split("_")[0];

            albumListFragment.currentQueue = queueName;
            // The playing state is read once here and captured, so the posted update uses this
            // value even if playback changes before the update runs.
            final boolean isPlaying = albumListFragment.isPlaying();
            Log.d("FragCreativePreset", "onSuccess: currentQueue:" + albumListFragment.currentQueue + "  isPlaying:" + isPlaying);

            albumListFragment.uiHandler.post(() -> albumListFragment.presetAdapter.setPlayState(albumListFragment.currentQueue, isPlaying));
        }
    }

    @Override
    public void onFailure(Throwable e)        {
        e.printStackTrace();
        Logger.log("queueName browseQueue onFailed  CurrentQueue, e: " + e.getMessage());
    }
}
