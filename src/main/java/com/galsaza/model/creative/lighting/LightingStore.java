/*
 * Keeps lighting commands in the shared static items list, keyed by each command's group byte.
 * loadItems fills it from JSON saved in preferences under the device uuid plus a fixed suffix,
 * saveItems writes a list back and makes it the shared one, and putItem edits memory only. Because
 * items is not tied to a device, a save writes whatever list is in memory under the given device's
 * key.
 */
package com.galsaza.model.creative.lighting;

import com.google.gson.reflect.TypeToken;
import com.galsaza.model.DeviceInfo;
import com.galsaza.utils.JsonUtils;
import com.galsaza.utils.PreferencesHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class LightingStore {
    public static List<LightingCommand> items = new ArrayList<>();

    public static List<LightingCommand> getItems() {
        return items;
    }

    /**
     * Sorts items by group in place, then counts up from 1 while consecutive groups are present,
     * stopping early at a steady one. Example: groups 1, 2, 4, none steady, give 3; a steady group
     * 1 gives 1.
     */
    public static int firstFreeIndex() {
        int index = 1;
        if (items != null && items.size() > 0) {
            Collections.sort(items, PositionComparator.getInstance());

            for (int i = 0; i < items.size(); ++i) {
                if (index == items.get(i).getGroup()) {
                    if (items.get(i).isSteady()) {
                        break;
                    }

                    ++index;
                }
            }
        }

        return index;
    }

    /**
     * Returns null when device is null (items untouched) or when the JSON parses to null (items
     * reset to empty); a missing key parses as an empty list.
     */
    public static List<LightingCommand> loadItems(DeviceInfo device) {
        List<LightingCommand> list = null;
        if (device != null) {
            list = JsonUtils.fromJson(PreferencesHelper.loadString(device.uuid + "sound_spa_item", "[]"),
                    (new TypeToken<List<LightingCommand>>() {

                    }).getType());
            if (list == null) {
                items = new ArrayList<>();
            } else {
                items = list;
            }
        }

        return list;
    }
    
    public static boolean containsIndex(int group) {
        if (items != null && items.size() > 0) {
            Iterator<LightingCommand> iterator = items.iterator();
            
            LightingCommand item;
            do {
                if (!iterator.hasNext()) {
                    return false;
                }
                
                item = iterator.next();
            } while (item.getGroup() != group);
            
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Scans from the end: a null command removes one matching entry; otherwise one match is
     * replaced or the command is appended. A null items list makes this a no-op.
     */
    public static void putItem(int group, LightingCommand command) {
        if (items != null) {
            int i;
            if (command == null) {
                for (i = items.size() - 1; i >= 0; --i) {
                    if (items.get(i).getGroup() == group) {
                        items.remove(i);
                        return;
                    }
                }
            } else if (containsIndex(group)) {
                for (i = items.size() - 1; i >= 0; --i) {
                    if (items.get(i).getGroup() == group) {
                        items.set(i, command);
                        return;
                    }
                }
            } else {
                items.add(command);
            }
        }
    }
    
    /**
     * device must be non-null; items then becomes the passed list object itself.
     */
    public static void saveItems(DeviceInfo device, List<LightingCommand> list) {
        String json = JsonUtils.toJson(list);
        PreferencesHelper.saveString(device.uuid + "sound_spa_item", json);
        items = list;
    }
    
    /**
     * Unlike putItem, this scans from the start, so with duplicate groups it replaces the first
     * match.
     */
    public static void saveItem(DeviceInfo device, LightingCommand command) {
        boolean found = false;

        if (items == null) {
            items = new ArrayList<>();
        }

        int i = 0;

        while (true) {
            if (i >= items.size()) {
                if (!found) {
                    items.add(command);
                }
                break;
            }

            if (items.get(i).getGroup() == command.getGroup()) {
                items.set(i, command);
                found = true;
                break;
            }

            ++i;
        }
        saveItems(device, items);
    }
    
    public static void replaceItemAndSave(DeviceInfo device, int group, LightingCommand command) {
        putItem(group, command);
        saveItems(device, items);
    }
}
