/*
 * Keeps the lighting presets and each device's saved lighting list, stored in preferences under
 * "light_current_items" plus the current device's uuid. loadPresets fills an in-memory preset
 * cache and seeds or normalizes the saved list. saveItems and upsertItem write the list back
 * sorted by master mode, which serves as each item's identity, and they refresh the shared
 * visibleItems list. The per-device light on/off flag lives only in memory. Every method that
 * reads WAApplication.instance.currentDevice, except loadPresets, uses it without a null check, so
 * a device must be set first.
 */
package com.galsaza.utils;

import com.google.gson.reflect.TypeToken;
import android.text.TextUtils;

import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.creative.lighting.LightingItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class LightingManager {
    static String TAG = "LightingSaveHelper";
    private static boolean initialized = false;
    /**
     * Presets are keyed by Pattern minus one, so Pattern 1 is key 0. They are filled by
     * loadPresets and read only through copies.
     */
    private static HashMap<Integer, LightingItem> cachedByPattern = new HashMap<>();
    /**
     * Holds the current device's saved items that are not marked deleted. saveItems,
     * loadSelectedItem and upsertItem rebuild it, and getActiveItems hands it out live.
     */
    private static List<LightingItem> visibleItems = new ArrayList<>();

    static {
        loadPresets();
        selectionByDevice = new HashMap<>();
        initialized = true;
    }

    /**
     * Holds per-device light on/off flags keyed by uuid, in memory only. isLightOn2 treats a
     * device with no entry as on.
     */
    static HashMap<String, Boolean> selectionByDevice;

    public static LightingItem getCopyByPattern(int i) {
        // Retries loading when the cache is empty, which happens when the class was first used
        // before a device was set.
        if (cachedByPattern.size() <= 0) {
            loadPresets();
        }
        LightingItem item = cachedByPattern.get(i);
        // Returns a copy so callers can edit it without changing the cached preset. An unknown key
        // gives null.
        return item == null ? null : item.copyToNew();
    }

    public static void loadPresets() {
        DeviceInfo device = WAApplication.instance.currentDevice;
        if (device == null) return;
        String key = device.uuid;
        cachedByPattern.clear();
        // The seven presets, with Patterns 1 to 7, fill keys 0 to 6. A later preset with the same
        // Pattern would replace an earlier one.
        for (LightingItem item : JsonUtils.<List<LightingItem>>fromJson("[{\"AppLiangDu\":90,\"AppMasterMode\":1,\"AppSlaveMode\":1,\"AppSuDu\":-1,\"ColorValue\":[[255,240,225,0],[0,0,0,0],[0,0,0,0],[0,0,0,0],[0,0,0,0],[0,0,0,0],[0,0,0,0]], \"Colour_Shu\":1,\"MotionDirection\":0,\"Pattern\":1,\"PulseMusic\":0,\"SetParameter1\":1,\"lgtAction\":2,\"name\":\"Solo Sunlight\"},{\"AppLiangDu\":80,\"AppMasterMode\":2,\"AppSlaveMode\":0,\"AppSuDu\":130,\"ColorValue\":[[0,0,0,0],[0,0,0,0],[0,0,0,0],[0,0,0,0],[0,0,0,0],[0,0,0,0],[0,0,0,0]], \"Colour_Shu\":0,\"MotionDirection\":2,\"Pattern\":5,\"PulseMusic\":0,\"SetParameter1\":1,\"lgtAction\":2,\"name\":\"Rainbow Cycle\"},{\"AppLiangDu\":80,\"AppMasterMode\":3,\"AppSlaveMode\":0,\"AppSuDu\":50,\"ColorValue\":[[125,0,255,0],[0,0,0,0],[0,0,0,0],[0,0,0,0],[0,0,0,0],[0,0,0,0],[0,0,0,0]], \"Colour_Shu\":1,\"MotionDirection\":0,\"Pattern\":3,\"PulseMusic\":-1,\"SetParameter1\":1,\"lgtAction\":2,\"name\":\"Purple Pulsate\"},{\"AppLiangDu\":80,\"AppMasterMode\":4,\"AppSlaveMode\":0,\"AppSuDu\":-1,\"ColorValue\":[[250,220,180,0],[250,200,50,0],[0,0,0,0],[0,0,0,0],[0,0,0,0],[0,0,0,0],[0,0,0,0]], \"Colour_Shu\":2,\"MotionDirection\":0,\"Pattern\":4,\"PulseMusic\":0,\"SetParameter1\":1,\"lgtAction\":2,\"name\":\"Candle Light Mood\"},{\"AppLiangDu\":80,\"AppMasterMode\":5,\"AppSlaveMode\":0,\"AppSuDu\":60,\"ColorValue\":[[0,255,255,0],[0,255,0,0],[255,255,0,0],[255,125,0,0],[255,0,0,0],[255,0,255,0],[0,0,255,0]], \"Colour_Shu\":7,\"MotionDirection\":0,\"Pattern\":7,\"PulseMusic\":0,\"SetParameter1\":1,\"lgtAction\":2,\"name\":\"RGB Morph\"},{\"AppLiangDu\":100,\"AppMasterMode\":6,\"AppSlaveMode\":0,\"AppSuDu\":40,\"ColorValue\":[[0,0,0,0],[0,0,0,0],[0,0,0,0],[0,0,0,0],[0,0,0,0],[0,0,0,0],[0,0,0,0]], \"Colour_Shu\":0,\"MotionDirection\":0,\"Pattern\":6,\"PulseMusic\":0,\"SetParameter1\":1,\"lgtAction\":2,\"name\":\"Aurora\"},{\"AppLiangDu\":80,\"AppMasterMode\":7,\"AppSlaveMode\":0,\"AppSuDu\":180,\"ColorValue\":[[0,0,0,0],[0,0,0,0],[0,0,255,0],[0,125,255,0],[0,0,255,0],[0,0,0,0],[0,0,0,0]], \"Colour_Shu\":7,\"MotionDirection\":1,\"Pattern\":2,\"PulseMusic\":0,\"SetParameter1\":1,\"lgtAction\":2,\"name\":\"Ocean Wave\"}]", new TypeToken<List<LightingItem>>() {
        }.getType())) {
            int pattern = item.getPattern();
            cachedByPattern.put(pattern - 1, item);

        }

        // An empty stored value counts as a fresh start and seeds the defaults. The value is empty
        // either when the key is absent or when saveItems(null) wrote it.
        String listJson = PreferencesHelper.loadString("light_current_items" + key, "");
        if (TextUtils.isEmpty(listJson)) {
            //add default items for a fresh new start
            String json = "[{\"AppLiangDu\":90,\"AppMasterMode\":1,\"AppSlaveMode\":1,\"AppSuDu\":-1,\"ColorValue\":[[255,240,225,0],[0,0,0,0],[0,0,0,0],[0,0,0,0],[0,0,0,0],[0,0,0,0],[0,0,0,0]], \"Colour_Shu\":1,\"MotionDirection\":0,\"Pattern\":1,\"PulseMusic\":0,\"SetParameter1\":1,\"lgtAction\":2,\"name\":\"Solo Sunlight\"},{\"AppLiangDu\":80,\"AppMasterMode\":2,\"AppSlaveMode\":0,\"AppSuDu\":130,\"ColorValue\":[[0,0,0,0],[0,0,0,0],[0,0,0,0],[0,0,0,0],[0,0,0,0],[0,0,0,0],[0,0,0,0]], \"Colour_Shu\":0,\"MotionDirection\":2,\"Pattern\":5,\"PulseMusic\":0,\"SetParameter1\":1,\"lgtAction\":2,\"name\":\"Rainbow Cycle\"},{\"AppLiangDu\":80,\"AppMasterMode\":3,\"AppSlaveMode\":0,\"AppSuDu\":50,\"ColorValue\":[[125,0,255,0],[0,0,0,0],[0,0,0,0],[0,0,0,0],[0,0,0,0],[0,0,0,0],[0,0,0,0]], \"Colour_Shu\":1,\"MotionDirection\":0,\"Pattern\":3,\"PulseMusic\":-1,\"SetParameter1\":1,\"lgtAction\":2,\"name\":\"Purple Pulsate\"},{\"AppLiangDu\":80,\"AppMasterMode\":4,\"AppSlaveMode\":0,\"AppSuDu\":-1,\"ColorValue\":[[250,220,180,0],[250,200,50,0],[0,0,0,0],[0,0,0,0],[0,0,0,0],[0,0,0,0],[0,0,0,0]], \"Colour_Shu\":2,\"MotionDirection\":0,\"Pattern\":4,\"PulseMusic\":1,\"SetParameter1\":1,\"lgtAction\":2,\"name\":\"Candle Light Mood\"},{\"AppLiangDu\":80,\"AppMasterMode\":5,\"AppSlaveMode\":0,\"AppSuDu\":60,\"ColorValue\":[[0,255,255,0],[0,255,0,0],[255,255,0,0],[255,125,0,0],[255,0,0,0],[255,0,255,0],[0,0,255,0]], \"Colour_Shu\":7,\"MotionDirection\":0,\"Pattern\":7,\"PulseMusic\":0,\"SetParameter1\":1,\"lgtAction\":2,\"name\":\"RGB Morph\"},{\"AppLiangDu\":100,\"AppMasterMode\":6,\"AppSlaveMode\":0,\"AppSuDu\":40,\"ColorValue\":[[0,0,0,0],[0,0,0,0],[0,0,0,0],[0,0,0,0],[0,0,0,0],[0,0,0,0],[0,0,0,0]], \"Colour_Shu\":0,\"MotionDirection\":0,\"Pattern\":6,\"PulseMusic\":0,\"SetParameter1\":1,\"lgtAction\":2,\"name\":\"Aurora\"},{\"AppLiangDu\":80,\"AppMasterMode\":7,\"AppSlaveMode\":0,\"AppSuDu\":180,\"ColorValue\":[[0,0,55,0],[0,0,155,0],[0,0,255,0],[0,125,255,0],[0,0,255,0],[0,0,155,0],[0,0,55,0]], \"Colour_Shu\":7,\"MotionDirection\":1,\"Pattern\":2,\"PulseMusic\":0,\"SetParameter1\":1,\"lgtAction\":2,\"name\":\"Ocean Wave\"}]";
            // The default list is not the same as the preset list: some color and pulse values
            // differ, so an edit to one does not carry over to the other.
            List<LightingItem> defaultItems = JsonUtils.fromJson(json, new TypeToken<List<LightingItem>>() {
            }.getType());
            // Both branches go through saveItems, so the stored list is rewritten without deleted
            // items and sorted by master mode.
            saveItems(defaultItems);
        } else {
            saveItems(JsonUtils.fromJson(listJson, new TypeToken<List<LightingItem>>() {
            }.getType()));
        }
    }

    public static void saveItems(List<LightingItem> data) {
        DeviceInfo device = WAApplication.instance.currentDevice;
        String key = device.uuid;
        visibleItems.clear();
        // A null list clears the stored value to an empty string, which makes the next loadPresets
        // seed the defaults again.
        if (data == null) {
            PreferencesHelper.saveString("light_current_items" + key, "");
            return;
        }
        for (LightingItem item : data) {
            if (!item.isDelete()) {
                visibleItems.add(item);
            }
        }
        // Sorting ascending by master mode keeps the order that getNextMasterMode relies on when
        // it scans for the first free mode.
        Collections.sort(visibleItems, MasterModeComparator.getInstance());
        PreferencesHelper.saveString("light_current_items" + key, JsonUtils.toJson(visibleItems));
    }

    public static List<LightingItem> getActiveItems() {
        // Walks backwards so that remove(i) shifts only entries that were already checked. The
        // returned list is the shared field itself, so a caller that changes it also changes the
        // manager's state.
        for (int i = visibleItems.size() - 1; i >= 0; i--) {
            LightingItem item = visibleItems.get(i);
            if (item.isDelete()) {
                visibleItems.remove(i);
            }
        }
        return visibleItems;
    }

    public static boolean hasName(String name) {
        for (LightingItem item : getActiveItems()) {
            if (TextUtils.equals(name, item.getName())) return true;
        }
        return false;
    }

    public static LightingItem loadSelectedItem() {
        DeviceInfo device = WAApplication.instance.currentDevice;
        String key = device.uuid;

        // A missing key reads as an empty JSON array, so a device with no saved list gets null.
        String listJson = PreferencesHelper.loadString("light_current_items" + key, "[]");
        List<LightingItem> allItems = JsonUtils.fromJson(listJson, new TypeToken<List<LightingItem>>() {
        }.getType());
        if (allItems == null || allItems.size() <= 0) {
            return null;
        } else {
            // Rebuilds visibleItems from storage in stored order, which the writers keep sorted by
            // master mode.
            visibleItems.clear();
            for (LightingItem i : allItems) {
                if (!i.isDelete()) visibleItems.add(i);
            }

            // When the light is off for this device, nothing is returned even if items exist.
            if (visibleItems.size() <= 0 || !isLightOn2()) {
                return null;
            }
            // first selected item, or the first item when none is selected
            int selectedIndex = 0;
            for (int index = 0; index < visibleItems.size(); index++) {
                if (visibleItems.get(index).isSelected()) {
                    selectedIndex = index;
                    break;
                }
            }
            // Example: saved items A, B (selected) and C give index 1, so a copy of B becomes
            // currentItem. With nothing selected, A is used, and its copy is marked selected even
            // though the stored A is not.
            currentItem = visibleItems.get(selectedIndex).copyToNew();
            currentItem.setSelected(true);
            return currentItem;
        }
    }

    public static void updateLightState() {
        if (visibleItems != null && visibleItems.size() > 0) {
            // the light state follows the first saved item
            setLightOn(visibleItems.get(0).isLightOn());
        } else {
            // With no visible items, the light is recorded as off for this device.
            setLightOn(false);
        }
    }

    public static void setLightOn(boolean value) {
        String key = WAApplication.instance.currentDevice.uuid;

        // The flag is not persisted, so after a process restart it falls back to the default of
        // on.
        selectionByDevice.put(key, value);
    }

    public static boolean isLightOn2() {
        String key = WAApplication.instance.currentDevice.uuid;

        return selectionByDevice.containsKey(key) ? selectionByDevice.get(key) : true;
    }

    public static void selectItem(LightingItem item) {
        // The caller's own instance becomes currentItem, not a copy, so later edits to that object
        // are seen through getCurrentItem.
        item.setSelected(true);
        currentItem = item;
        upsertItem(item);
    }

    public static void upsertItem(LightingItem lightingItem) {
        DeviceInfo device = WAApplication.instance.currentDevice;
        String key = device.uuid;
        boolean exists = false;
        int index = 0;
        // Works on the full stored list. Deleted items are kept on this path, and
        // getNextMasterMode returns the master mode of the first deleted item it meets.
        String listSavedJson = PreferencesHelper.loadString("light_current_items" + key, "[]");
        List<LightingItem> items = JsonUtils.fromJson(listSavedJson, new TypeToken<List<LightingItem>>() {
        }.getType());
        if (items == null) {
            items = new ArrayList<>();
        }
        // deselect others when upserting one to be selected
        if (lightingItem.isSelected()) {
            for (LightingItem item : items) {
                item.setSelected(false);
            }
        }
        for (int i = 0; i < items.size(); i++) {
            // Master mode is the identity: an item with the same mode is replaced in place, and
            // otherwise the new item is appended. Example: with stored modes 1, 2 and 3, an item
            // with mode 2 replaces index 1.
            if (items.get(i).getAppMasterMode() == lightingItem.getAppMasterMode()) {
                exists = true;
                index = i;
                break;
            }
        }
        if (exists) {
            items.set(index, lightingItem);
        } else {
            items.add(lightingItem);
        }
        // visibleItems is rebuilt before the sort below, so it keeps the pre-sort order. An
        // appended item stays last there until the list is next loaded from storage.
        visibleItems.clear();
        for (LightingItem item : items) {
            if (!item.isDelete()) visibleItems.add(item);
        }
        Collections.sort(items, MasterModeSortComparator.getInstance());
        PreferencesHelper.saveString("light_current_items" + key, JsonUtils.toJson(items));
    }

    private static LightingItem currentItem;

    /**
     * On first use, builds a default from the Pattern 1 preset (key 0), gives it the next free
     * master mode and marks it selected. That preset must be in the cache for this to work.
     */
    public static LightingItem getCurrentItem() {
        if (currentItem == null) {
            currentItem = getCopyByPattern(0);
            currentItem.setAppMasterMode(getNextMasterMode());
            currentItem.setSelected(true);
        }
        return currentItem;
    }

    /**
     * Scans the stored list in its saved ascending order, counting up from 1 while the modes run
     * without a gap. Example: modes 1, 2, 4 give 3; modes 1, 2, 3 give 4; an empty or missing list
     * gives 1. A deleted item ends the scan at once and its own mode is returned. For example,
     * mode 1 followed by a deleted mode 2 gives 2.
     */
    public static int getNextMasterMode() {
        DeviceInfo device = WAApplication.instance.currentDevice;
        String key = device.uuid;
        String listJson = PreferencesHelper.loadString("light_current_items" + key, "[]");
        List<LightingItem> items = JsonUtils.fromJson(listJson, new TypeToken<List<LightingItem>>() {
        }.getType());
        if (items == null || items.size() == 0) {
            return 1;
        }
        int mode = 1;
        for (int i = 0; i < items.size(); i++) {
            LightingItem item = items.get(i);
            if (item.isDelete()) {
                return item.getAppMasterMode();
            }
            if (mode == item.getAppMasterMode()) {
                mode++;
            }
        }
        return mode;
    }
}
