/*
 * Exercises AlarmStore and LightingStore, which keep lists per speaker and hold a current list in
 * static state. Saving or loading for one speaker switches that current list, so findFreeIndex,
 * hasAlarm, AlarmStore.alarms and firstFreeIndex answer for whichever speaker was saved or loaded
 * last. The order of calls in each test follows from that. Each test uses its own speaker uuid so
 * that entries from other tests in the same process do not mix in.
 */
package com.galsaza.model.creative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galsaza.model.DeviceInfo;
import com.galsaza.model.creative.alarm.AlarmItem;
import com.galsaza.model.creative.lighting.AlarmStore;
import com.galsaza.model.creative.lighting.LightingCommand;
import com.galsaza.model.creative.lighting.LightingStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The per-speaker stores of alarms (at most four slots) and sound-spa entries.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmStoreTest {

    /**
     * Only the uuid is set; here it is all that tells the stores' speakers apart.
     */
    private static DeviceInfo speaker(String uuid) {
        DeviceInfo device = new DeviceInfo();
        device.setUuid(uuid);
        return device;
    }

    @Test
    public void alarmsAreKeptPerSpeakerAndSlotsAreReused() {
        DeviceInfo bedroom = speaker("FF31F0A1");
        List<AlarmItem> alarms = new ArrayList<>(Arrays.asList(
                new AlarmItem("020107300E01023202"), new AlarmItem("020208000E01023202"), new AlarmItem("020409000E01023202")));
        AlarmStore.saveAlarms(bedroom, alarms);
        // findFreeIndex answers for the bedroom list just saved.
        assertEquals(3, AlarmStore.findFreeIndex());

        // Loading another uuid replaces the current list, here with an empty one. The bedroom list
        // is then loaded back complete and in its saved order.
        AlarmStore.loadAlarms(speaker("FF31F0A2"));
        assertTrue(AlarmStore.alarms.isEmpty());
        List<AlarmItem> back = AlarmStore.loadAlarms(bedroom);
        assertEquals(3, back.size());
        assertEquals("020208000E01023202", back.get(1).toHexString());

        // A deleted alarm's slot is free again; removing takes the slot out of the store.
        AlarmItem deleted = new AlarmItem("030208000E01023202");
        // The replacement item stands for a deleted alarm. It stays in slot 2, yet findFreeIndex
        // now reports that slot as free.
        AlarmStore.replaceAlarmAndSave(bedroom, 2, deleted);
        assertEquals(2, AlarmStore.findFreeIndex());
        // Null removes the slot entirely, which leaves two alarms stored for the speaker.
        AlarmStore.replaceAlarmAndSave(bedroom, 2, null);
        assertFalse(AlarmStore.hasAlarm(2));
        assertEquals(2, AlarmStore.loadAlarms(bedroom).size());
    }

    @Test
    public void soundSpaEntriesAreReplacedByGroup() {
        DeviceInfo bedroom = speaker("FF31F0A3");
        // Saving an empty list first starts this speaker's sound-spa entries from nothing.
        LightingStore.saveItems(bedroom, new ArrayList<LightingCommand>());
        LightingStore.saveItem(bedroom, new LightingCommand("0103300101"));
        LightingStore.saveItem(bedroom, new LightingCommand("0201150101"));
        // This entry has the same group pair as the first one and replaces it. So two entries
        // remain, and the replacement, with mode 45, takes the first position.
        LightingStore.saveItem(bedroom, new LightingCommand("0104450101"));
        List<LightingCommand> back = LightingStore.loadItems(bedroom);
        assertEquals(2, back.size());
        assertEquals(45, back.get(0).getMode());
        // firstFreeIndex answers for the list just loaded.
        assertEquals(3, LightingStore.firstFreeIndex());
    }
}
