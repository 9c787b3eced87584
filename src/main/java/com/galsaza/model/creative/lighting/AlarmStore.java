/*
 * Keeps one device's alarms in the static shared list alarms and persists it as JSON in
 * preferences under the device uuid plus "alarm_item". loadAlarms replaces the shared list from
 * storage, putAlarm edits it in memory only, and saveAlarms or replaceAlarmAndSave write it back.
 * saveAlarms adopts the caller's list as the shared one, so later changes to that list show up
 * here.
 */
package com.galsaza.model.creative.lighting;

import com.google.gson.reflect.TypeToken;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.creative.alarm.AlarmItem;
import com.galsaza.utils.JsonUtils;
import com.galsaza.utils.PreferencesHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AlarmStore {
    public static List<AlarmItem> alarms = new ArrayList<>();

    public static int findFreeIndex() {
        // Sorts the shared list in place by the slot byte, so indexes held into alarms see the
        // new order.
        Collections.sort(alarms, AlarmSlotComparator.getInstance());
        // Scans the sorted slots starting from 1. Each valid alarm on the current candidate pushes
        // the candidate up, and an invalid (mode 3) one makes its slot reusable. Slots 1, 2, 4
        // give 3; slots 1, 2 with 2 deleted give 2; an empty list gives 1.
        int freeIndex = 1;
        for (int i = 0; i < alarms.size(); i++) {
            if (freeIndex == alarms.get(i).getSlot()) {
                if (alarms.get(i).isInvalid()) {
                    break;
                }
                freeIndex++;
            }
        }
        return freeIndex;
    }

    public static void saveAlarms(DeviceInfo device, List<AlarmItem> alarmItemList) {
        String json = JsonUtils.toJson(alarmItemList);
        PreferencesHelper.saveString(device.uuid + "alarm_item", json);
        alarms = alarmItemList;
    }

    public static List<AlarmItem> loadAlarms(DeviceInfo device) {
        List<AlarmItem> savedAlarms;
        // A null device returns null and leaves the shared list untouched. Stored JSON that
        // decodes to null resets the shared list to an empty one, yet the method still returns
        // null.
        if (device == null) {
            savedAlarms = null;
        } else {
            String defaultAlarms = "[]";
            String json = PreferencesHelper.loadString(device.uuid + "alarm_item", defaultAlarms);
            savedAlarms = JsonUtils.fromJson(json, new TypeToken<List<AlarmItem>>() {
            }.getType());
            alarms = savedAlarms == null ? new ArrayList<AlarmItem>() : savedAlarms;
        }
        return savedAlarms;
    }

    /**
     * A null item removes the last alarm with that slot byte; otherwise the last match is
     * replaced or the item appended. Only memory changes here.
     */
    public static void putAlarm(int slot, AlarmItem item) {
        if (alarms != null) {
            if (item == null) {
                for (int i = alarms.size() - 1; i >= 0; i--) {
                    AlarmItem alarm = alarms.get(i);
                    if (alarm.getSlot() == slot) {
                        alarms.remove(i);
                        break;
                    }
                }
            } else if (hasAlarm(slot)) {
                for (int i = alarms.size() - 1; i >= 0; i--) {
                    AlarmItem alarm = alarms.get(i);
                    if (alarm.getSlot() == slot) {
                        alarms.set(i, item);
                        break;
                    }
                }
            } else {
                alarms.add(item);
            }
        }
    }

    public static boolean hasAlarm(int slot) {
        if (alarms != null && alarms.size() > 0) {
            for (AlarmItem item : alarms) {
                if (item.getSlot() == slot) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void replaceAlarmAndSave(DeviceInfo device, int slot, AlarmItem item) {
        AlarmStore.putAlarm(slot, item);
        AlarmStore.saveAlarms(device, AlarmStore.alarms);
    }
}
