/*
 * Builds per-screen copies of the active lighting items, plus string lists for lighting motions,
 * alarm songs and sound-spa songs. Selection maps a zero-based master mode to items whose app
 * master mode is one higher, so mode 0 matches an item reporting 1. copyItemsWithSelection marks
 * selection on copies made by copyToNew, and findItemByMode returns the first copy that matches.
 */
package com.galsaza.utils.lighting;

import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.creative.lighting.LightingItem;
import com.galsaza.model.creative.lighting.LightingOption;
import com.galsaza.utils.LightingManager;

import java.util.ArrayList;
import java.util.List;

public class LightingUtils {
    /**
     * Returns a copy, not the item held by LightingManager, or null when no item matches.
     */
    public static LightingItem findItemByMode(int masterMode) {
        List<LightingItem> items = copyItemsWithSelection(masterMode);
        if (items == null || items.size() <= 0) {
            return null;
        }

        for(LightingItem item : items) {
            int appMasterMode = item.getAppMasterMode();
            if (masterMode == (appMasterMode - 1)) {
                return item;
            }
        } //endfor

        return null;
    }

    public static ArrayList<LightingItem> copyItemsWithSelection(int masterMode) {
        // Get active list
        List<LightingItem> activeItems = LightingManager.getActiveItems();

        // Copy items
        ArrayList<LightingItem> newItems = new ArrayList<LightingItem>();
        for(LightingItem item : activeItems) {
            LightingItem newItem = item.copyToNew();

            // setSelected
            int appMasterMode = newItem.getAppMasterMode();
            // Every item matching masterMode is marked selected and all others are cleared; with
            // no match, none is selected.
            newItem.setSelected(masterMode == (appMasterMode - 1));

            // Add to list
            newItems.add(newItem);
        } //endfor

        return newItems;
    }


    public static String[] getLightingMotionNames() {
        String[] names = WAApplication.instance.getResources().getStringArray(R.array.creative_lighting_motion_name);
        return names;
    }

    public static String[] getAlarmSongs() {
        String[] names = WAApplication.instance.getResources().getStringArray(R.array.alarm_song_list);
        return names;
    }

    public static String[] getSoundSpaSongs() {
        String[] names = WAApplication.instance.getResources().getStringArray(R.array.soundspa_song_list);
        return names;
    }

    /**
     * The option at index masterMode is marked selected, and out-of-range values fall back to the
     * first song. For example, -3 or songs.length both select index 0.
     */
    public static ArrayList<LightingOption> buildSongList(int masterMode) {
        final ArrayList<LightingOption> list = new ArrayList<LightingOption>();

        // Get list string
        String[] songs = getSoundSpaSongs();

        // Calculate index
        int selIndex = masterMode;
        selIndex = selIndex >= 0 ? selIndex : 0;
        // With an empty song array this also gives 0, and the loop below adds nothing.
        selIndex = selIndex <= songs.length - 1 ? selIndex : 0;

        // Build
        for(int i = 0; i < songs.length; ++i) {
            LightingOption item = new LightingOption(songs[i], i == selIndex);
            list.add(item);
        } //endfor

        return list;
    }
}
