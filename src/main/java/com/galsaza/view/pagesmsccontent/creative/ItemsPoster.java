/*
 * Callback for a preset change sent to the device. On success it blanks the name and url of the
 * slot at the stored position in the stored list and hands the list back to the fragment's preset
 * adapter. All of this runs on the fragment's UI handler, so the list and the adapter are changed
 * on one thread. Failure is ignored.
 */
package com.galsaza.view.pagesmsccontent.creative;

import com.galsaza.service.callback.DlnaCallback;

import org.teleal.cling.support.c.a.c.PresetSlot;

import java.util.List;
import java.util.Map;

class ItemsPoster implements DlnaCallback {
    final AlbumListFragment albumListFragment;

    /**
     * Raw-typed; the success path casts the element at position to PresetSlot.
     */
    final List items;
    final int position;

    ItemsPoster(AlbumListFragment albumListFragment, List items, int position) {
        this.albumListFragment = albumListFragment;
        this.items = items;
        this.position = position;
    }

    @Override
    public void onSuccess(Map metadata) {
        albumListFragment.uiHandler.post(() -> {
            // Clear the item's fields, then refresh the list
            ((PresetSlot) items.get(position)).name = "";
            ((PresetSlot) items.get(position)).url = "";
            albumListFragment.presetAdapter.setPresets(items);
        });
    }

    @Override
    public void onFailure(Throwable e) {
    }
}
