/*
 * Models one device alarm as a byte record parsed from, and written back to, an MCU command string
 * made of two-character pairs. Getters and setters address the bytes by position: [0] mode, [1]
 * slot, [2] hour, [3] minute, [4] week mask, [5] volume, [6] preset index plus one, [7] sound
 * mode, [8] lighting index plus one. Week-mask helpers convert between the byte and an
 * eight-element bit array. In that array, index 0 is the once flag and indexes 1 to 7 are Monday
 * to Sunday. Resolving the lighting name can rewrite the alarm and persist it through AlarmStore.
 */
package com.galsaza.model.creative.alarm;

import android.text.TextUtils;

import com.skin.StringResources;
import com.galsaza.app.WAApplication;
import com.galsaza.model.creative.lighting.AlarmStore;
import com.galsaza.model.creative.lighting.LightingItem;
import com.galsaza.utils.lighting.LightingUtils;
import com.galsaza.utils.mcu.McuCommands;

public class AlarmItem {
    /**
     * Resource keys looked up through StringResources, indexed like the week-mask bits: 0 is the
     * once flag and 1 to 7 are Monday through Sunday.
     */
    public static final String[] DAY_NAMES = {
            "alarm_Once",
            "alarm_Monday",
            "alarm_Tuesday",
            "alarm_Wednesday",
            "alarm_Thursday",
            "alarm_Friday",
            "alarm_Saturday",
            "alarm_Sunday",
    };

    /**
     * [0] 为模式，3 表示删除该闹钟
     */
    private final byte[] data;
    private String remark;

    /**
     * The argument fills the second pair, which getSlot reads back. With a two-digit argument, the
     * other pairs decode to mode 1, 08:00, week mask 0xFE (every day), volume 1, preset index 11,
     * sound mode 0x32 and lighting index 0.
     */
    public static AlarmItem fromMode(byte mode) {
        return new AlarmItem(String.format("01%s0800FE01123201", McuCommands.byteToDecimal(mode)));
    }

    /**
     * Splits the string into two-character pairs, one byte each, so an odd trailing character is
     * ignored. A pair that is not a valid number in its radix throws NumberFormatException. An
     * empty or null string gives an empty array, on which every byte accessor throws
     * ArrayIndexOutOfBoundsException.
     */
    public AlarmItem(String mcuCommand) {
        if (TextUtils.isEmpty(mcuCommand)) {
            this.data = new byte[0];
        } else {
            this.data = new byte[mcuCommand.length() / 2];
            for (int i = 0; i < mcuCommand.length() / 2; i++) {
                // Pairs 4 (week mask) and 7 (sound mode) are hex, so a full eight-bit value such
                // as FE fits in two characters; the rest are decimal, 00 to 99. Hex values above
                // 7F wrap to negative bytes, e.g. FE becomes -2.
                int radix = i == 4 || i == 7 ? 16 : 10;
                data[i] = (byte) Integer.parseInt(mcuCommand.substring(i * 2, i * 2 + 2), radix);
            }
        }
    }

    /**
     * Round-trips the bytes through toHexString and the constructor, so the copy owns a new array.
     * The remark is copied separately because the encoding drops it. An empty item copies to an
     * empty one, since toHexString returns null for it.
     */
    public AlarmItem copy() {
        AlarmItem item = new AlarmItem(toHexString());
        item.setRemark(getRemark());
        return item;
    }

    public String toHexString() {
        String alarm = null;
        if (data != null && data.length > 0) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < data.length; i++) {
                if (i == 4 || i == 7) {
                    builder.append(McuCommands.byteToHex(data[i]));
                } else {
                    builder.append(McuCommands.byteToDecimal(data[i]));
                }
            }
            alarm = builder.toString();
        }
        return alarm;
    }

    public void setMode(int mode) {
        data[0] = (byte) mode;
    }

    public byte getMode() {
        return data[0];
    }

    public boolean isInvalid() {
        return data == null || getMode() == 0x03;
    }

    public byte getSlot() {
        return data[1];
    }

    public void setHour(int hours) {
        data[2] = (byte) hours;
    }

    /**
     * 00-23
     */
    public byte getHour() {
        return data[2];
    }

    public void setMinute(int minute) {
        data[3] = (byte) minute;
    }

    /**
     * 00-59
     */
    public byte getMinute() {
        return data[3];
    }

    public void setWeekMask(int weekMask) {
        data[4] = (byte) weekMask;
    }

    /**
     * Sunday -> Monday
     */
    public byte getWeekMask() {
        return data[4];
    }

    public void setVolume(int volume) {
        data[5] = (byte) volume;
    }

    public byte getVolume() {
        return data[5];
    }

    public void setPresetIndex(int index) {
        data[6] = (byte) (index + 1);
    }

    public int getPresetIndex() {
        return (int) data[6] - 1;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setSoundMode(int soundMode) {
        data[7] = (byte) soundMode;
    }

    public byte getSoundMode() {
        return data[7];
    }

    /**
     * index 是未处理的索引，存储时加1
     */
    public void setLightingIndex(int index) {
        data[8] = (byte) (index + 1);
    }

    /**
     * -1 表示未设置
     */
    public int getLightingIndex() {
        return (int) data[8] - 1;
    }

    /**
     * 未设置灯效时返回关闭文本；灯效不存在或已删除时重置索引并保存
     *
     * @return lighting name
     * @see #getLightingIndex()
     */
    public String getLightingName() {
        int index = getLightingIndex();
        String name = StringResources.getString("devicelist_Lighting_Off");
        if (index != -1) {
            LightingItem lightingItem = LightingUtils.findItemByMode(index);
            if (lightingItem == null || lightingItem.isDelete()) {
                // The save hands this object to AlarmStore under its own slot, replacing the
                // stored alarm with that slot and writing the whole shared list for the current
                // device.
                setLightingIndex(-1);
                AlarmStore.replaceAlarmAndSave(WAApplication.instance.currentDevice, getSlot(), this);
            } else {
                name = lightingItem.getName();
            }
        }
        return name;
    }

    /**
     * True only for hours 0 to 11; 12 and later count as PM.
     */
    public boolean isAm() {
        byte hour = getHour();
        return hour >= 12 ? (hour == 12 ? false : false) : true;
    }

    /**
     * [1,12]
     */
    public int getHour12() {
        byte hour = getHour();
        return hour >= 12 ? (hour == 12 ? 12 : hour - 12) : (hour == 0 ? 12 : hour);
    }

    public boolean isDaySelected(int index) {
        return AlarmItem.toBits(getWeekMask())[index] == 0x01;
    }

    /**
     * Values other than 0 and 1 are ignored, and index must be 0 to 7. Example: mask 0x00 with
     * index 3 set to 1 becomes 0x08.
     */
    public void setDaySelected(int index, byte b) {
        if (b == 0x00 || b == 0x01) {
            byte[] bits = AlarmItem.toBits(getWeekMask());
            bits[index] = b;
            setWeekMask(AlarmItem.fromBits(bits));
        }
    }

    /**
     * 删除所有选中的天数
     */
    public void clearDays() {
        for (int i = 0; i < 0x08; i++) {
            setDaySelected(i, (byte) 0x00);
        }
    }

    /**
     * getWeekMask() 对应的文本
     */
    public String getRepeatText() {
        return AlarmItem.toRepeatText(getWeekMask());
    }

    /**
     * 转回byte
     *
     * @param bits --byte{8}，[0]为最低位
     **/
    public static byte fromBits(byte[] bits) {
        // Builds a binary string from the last element down, so [0] becomes the lowest bit:
        // [0,1,1,1,1,1,1,1] gives 11111110, which is 254 and casts to byte -2 (0xFE). Any element
        // other than 0 or 1 makes parseInt throw.
        StringBuilder builder = new StringBuilder();
        for (int i = bits.length - 1; i >= 0; i--) {
            builder.append(bits[i]);
        }
        return (byte) Integer.parseInt(builder.toString(), 2);
    }

    /**
     * @return bits --byte{8}，[0]为最低位
     */
    public static byte[] toBits(byte b) {
        byte[] bits = new byte[0x08];
        for (int i = 0; i <= 0x07; i++) {
            // Takes the low bit, then shifts right; only eight bits are read, so sign bits shifted
            // into a negative byte never matter. 0x0A gives [0,1,0,1,0,0,0,0].
            bits[i] = (byte) (b & 0x01);
            b >>= 0x01;
        }
        return bits;
    }

    /**
     * 1.all days--Everyday
     * 2.once--Once
     * 3.otherwise--selectedDays[Mon Wed Sat Sun] eg.
     */
    public static String toRepeatText(byte weekMask) {
        String text;
        // Everyday needs bits 1 to 7 set and ignores bit 0: 0xFE is -2, -2 >> 1 is -1, and -1 &
        // 0xFF is 0xFF. 0x7F shifts to 0x3F, so it falls through.
        if (((weekMask >> 0x01) & 0xFF) == 0xFF) {
            text = StringResources.getString("alarm_Everyday");
        } else {
            byte[] bits = toBits(weekMask);
            if (bits[0] == 0x01) {
                text = StringResources.getString(DAY_NAMES[0]);
            } else {
                // Every selected day except Sunday is followed by a space. For example, 0x0A
                // yields Monday's text, a space, Wednesday's text and a trailing space, and a mask
                // of 0 yields an empty string.
                StringBuilder sb = new StringBuilder();
                for (int i = 1; i < bits.length; i++) {
                    if (bits[i] == 0x01) {
                        if (i < bits.length - 1) {
                            sb.append(StringResources.getString(DAY_NAMES[i])).append(" ");
                        } else {
                            sb.append(StringResources.getString(DAY_NAMES[i]));
                        }
                    }
                }
                text = sb.toString();
            }
        }
        return text;
    }

}
