/*
 * Checks LightingManager's preset list for the app's current speaker: seven presets at the start,
 * new presets taking the next master mode, only the last selected preset staying selected, and a
 * deleted preset being hidden. Before each test, a speaker whose uuid is made unique with
 * System.nanoTime becomes WAApplication's current device and presets are loaded for it, so presets
 * stored by earlier tests are not seen. After each test the current device is cleared.
 */
package com.galsaza.model.creative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.creative.lighting.LightingItem;
import com.galsaza.utils.LightingManager;
import com.galsaza.utils.lighting.LightingUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The lighting presets a speaker keeps: the seven it starts with, slots for new ones (up to ten),
 * deleted ones hidden and their slots reused, selection.
 */
@RunWith(RobolectricTestRunner.class)
public class LightingPresetsTest {

    @Before
    public void currentSpeaker() {
        DeviceInfo device = new DeviceInfo();
        // The nanoTime suffix gives a fresh uuid each run, so loadPresets starts from the
        // defaults.
        device.setUuid("FF31F0C1" + System.nanoTime());
        WAApplication.instance.currentDevice = device;
        LightingManager.loadPresets();
    }

    @After
    public void noSpeaker() {
        WAApplication.instance.currentDevice = null;
    }

    @Test
    public void newPresetsTakeFreeSlotsAndDeletedOnesAreHidden() {
        assertEquals(7, LightingManager.getActiveItems().size());
        // With the seven defaults in place, the next free master mode is 8.
        assertEquals(8, LightingManager.getNextMasterMode());

        // A copy of the first default preset is given mode 8 and a new name. selectItem stores it
        // as a new preset, so the list grows to eight and the next mode becomes 9.
        LightingItem party = LightingManager.getCopyByPattern(0);
        party.setAppMasterMode(LightingManager.getNextMasterMode());
        party.setName("Party");
        party.setSelected(true);
        LightingManager.selectItem(party);
        assertTrue(LightingManager.hasName("Party"));
        assertEquals(8, LightingManager.getActiveItems().size());
        assertEquals(9, LightingManager.getNextMasterMode());
        // Only the preset just selected stays selected.
        assertEquals("Party", LightingManager.loadSelectedItem().getName());

        LightingItem aurora = LightingUtils.findItemByMode(5);
        assertEquals("Aurora", aurora.getName());
        // A delete is sent as a copy of the preset with its delete flag set. After it is upserted,
        // hasName no longer finds Aurora and the next master mode drops from 9 to 6.
        LightingItem deleted = aurora.copyToNew();
        deleted.setDelete(true);
        LightingManager.upsertItem(deleted);
        assertFalse(LightingManager.hasName("Aurora"));
        assertEquals(6, LightingManager.getNextMasterMode());
    }
}
