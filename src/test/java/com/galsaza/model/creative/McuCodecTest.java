/*
 * Checks the text formats exchanged with the speaker's MCU: AlarmItem's hex strings,
 * LightingItem's toMcu text and its parsing constructor, and LightingCommand's sound-spa entries.
 * Each test builds an item either from a reply string or through setters and reads it back through
 * getters. Where both directions exist, the test also compares the re-encoded text with the input.
 * No speaker is involved, only the codec classes.
 */
package com.galsaza.model.creative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galsaza.model.creative.alarm.AlarmItem;
import com.galsaza.model.creative.lighting.LightingCommand;
import com.galsaza.model.creative.lighting.LightingItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The MCU text codecs the alarm, lighting and sound-spa pages read the speaker's replies with and
 * store their items as.
 */
@RunWith(RobolectricTestRunner.class)
public class McuCodecTest {

    @Test
    public void alarmReplyParsesAndRoundTrips() {
        // mode 02, slot 01, 19:05, days 0x0E (Mon-Wed), music 1, song 2, volume 0x32, lighting 3
        AlarmItem alarm = new AlarmItem("02011905" + "0E" + "0102" + "32" + "04");
        assertEquals(2, alarm.getMode());
        assertEquals(1, alarm.getSlot());
        assertEquals(7, alarm.getHour12());
        assertFalse(alarm.isAm());
        assertEquals(5, alarm.getMinute());
        assertTrue(alarm.isDaySelected(1) && alarm.isDaySelected(3) && !alarm.isDaySelected(4));
        assertEquals(1, alarm.getPresetIndex());
        assertEquals(50, alarm.getSoundMode());
        assertEquals(3, alarm.getLightingIndex());
        assertEquals("020119050E01023204", alarm.toHexString());
        // Each selected day is followed by a space, hence the trailing space.
        assertEquals("Mon Tue Wed ", alarm.getRepeatText());
    }

    @Test
    public void repeatTextForEverydayOnceAndNoon() {
        // These two day bytes give fixed words rather than a list of days.
        assertEquals("Everyday", AlarmItem.toRepeatText((byte) 0xFE));
        assertEquals("Once", AlarmItem.toRepeatText((byte) 0x01));
        // A fresh item's slot equals the byte passed to fromMode, and its hour starts at 8.
        AlarmItem fresh = AlarmItem.fromMode((byte) 3);
        assertEquals(3, fresh.getSlot());
        assertEquals(8, fresh.getHour());
        // Noon shows as 12 pm and midnight as 12 am, the two edges of the 12-hour conversion.
        fresh.setHour(12);
        assertEquals(12, fresh.getHour12());
        assertFalse(fresh.isAm());
        fresh.setHour(0);
        assertEquals(12, fresh.getHour12());
        assertTrue(fresh.isAm());
        // Mode 3 is reported invalid, while mode 2 parsed in the first test was accepted.
        fresh.setMode(3);
        assertTrue(fresh.isInvalid());
    }

    @Test
    public void lightingItemRoundTripsThroughTheMcuText() {
        LightingItem item = new LightingItem();
        item.setAppMasterMode(10);
        item.setPattern(2);
        item.setSelected(true);
        item.setMotionDirection(1);
        item.setPulseMusic(0);
        item.setAppLiangDu(80);
        item.setAppSuDu(130);
        item.setSetParameter1(1);
        item.setColour_Shu(2);
        item.setColorValue(new int[]{0xFF0080FF, 0xFFFF8000});
        item.setName("Lamp");
        item.setLgtAction(LightingItem.LIGHTING_CHANGE);
        String mcu = item.toMcu();
        // The expected length is 12 + 56 + 20 + 1 = 89. The 12-character prefix checked next and
        // the 20-character name padded by handleName account for two of those terms.
        assertEquals(12 + 56 + 20 + 1, mcu.length());
        assertTrue(mcu.startsWith("a21105082012"));

        // The speaker writes master mode 10 as "A".
        LightingItem back = new LightingItem("A" + mcu.substring(1));
        assertEquals(10, back.getAppMasterMode());
        assertEquals(130, back.getAppSuDu());
        assertEquals("Lamp", back.getName());
        assertTrue(back.isSelected() && back.isLightOn());
        // Colours come back in their stored form, and rgba2Color turns them back into the int that
        // setColorValue took, here 0xFFFF8000.
        assertEquals(0xFFFF8000, LightingItem.rgba2Color(back.getColorValue()[1]));
    }

    @Test
    public void lightingItemParsesItsOwnLowercaseMasterMode() {
        LightingItem item = new LightingItem();
        item.setAppMasterMode(11);
        item.setPattern(2);
        item.setName("Lamp");
        item.setLgtAction(LightingItem.LIGHTING_CHANGE);
        // Parsing the unedited text shows that the lower-case form toMcu writes for mode 11 is
        // read back as 11.
        assertEquals(11, new LightingItem(item.toMcu()).getAppMasterMode());
    }

    @Test
    public void lightingRulesFollowThePattern() {
        LightingItem pulse = new LightingItem();
        // The pattern overrides these settings: pattern 3 makes pulse read -1 and direction 0
        // whatever was set, and pattern 1 makes speed read -1.
        pulse.setPattern(3);
        pulse.setPulseMusic(1);
        pulse.setMotionDirection(2);
        assertEquals(-1, pulse.getPulseMusic());
        assertEquals(0, pulse.getMotionDirection());
        LightingItem solid = new LightingItem();
        solid.setPattern(1);
        solid.setAppSuDu(99);
        assertEquals(-1, solid.getAppSuDu());
        // Names are padded with \r to 20 bytes.
        assertEquals("Lamp\r\r\r\r\r\r\r\r\r\r\r\r\r\r\r\r", LightingItem.handleName("Lamp"));
        // A delete carries no colours or name.
        assertTrue(new LightingItem("3100000000000" + "3").isDelete());
    }

    @Test
    public void nameOfTwentyOneBytesIsCutToTwenty() {
        // The cut is by bytes; in ASCII each character is one byte, so 21 characters become the
        // first 20.
        assertEquals("abcdefghijklmnopqrst", LightingItem.handleName("abcdefghijklmnopqrstu"));
    }

    @Test
    public void soundSpaEntryParsesDecimalPairs() {
        // group 1, song 2, 30 minutes, lighting preset 0, effect 1
        LightingCommand spa = new LightingCommand("0103300101");
        assertEquals(1, spa.getGroup());
        assertEquals(2, spa.getIndex());
        assertEquals(30, spa.getMode());
        assertEquals(0, spa.getPosition());
        assertFalse(spa.isSteady());
        // forChannel uses the byte as the group and starts with mode 15 and position -1.
        LightingCommand fresh = LightingCommand.forChannel((byte) 4);
        assertEquals(4, fresh.getGroup());
        assertEquals(15, fresh.getMode());
        assertEquals(-1, fresh.getPosition());
    }

    @Test
    public void soundSpaEntryWithoutSongShowsTheFirstSong() {
        // song byte 0 means index -1
        LightingCommand spa = new LightingCommand("0100300101");
        assertEquals("Rain", spa.getChannelName());
    }
}
