/*
 * Represents one lighting effect as fields that mirror a fixed-layout MCU command. The string
 * constructor parses a command and toMcu rebuilds one using the same character positions, so the
 * two round-trip. Several setters normalize their value from Pattern, which is why Pattern is set
 * first in both the constructor and copyToNew. Colors are seven four-byte RGBA rows, filled from
 * raw bytes, parsed hex or ARGB ints. The name is stored trimmed and padded back to 20 bytes with
 * \r when encoded, and lgtAction marks the item as new, changed or deleted.
 */
package com.galsaza.model.creative.lighting;

import android.text.TextUtils;

import com.galsaza.utils.mcu.McuCommands;

public class LightingItem {
    /**
     * Written as the final character of the MCU command and read back from it by the parsing
     * constructor.
     */
    public static final int LIGHTING_NEW = 1;
    public static final int LIGHTING_CHANGE = 2;
    public static final int LIGHTING_DELETE = 3;

    int AppMasterMode;// 1
    /**
     * 模式，部分setter的取值依赖它
     */
    int Pattern;// 2
    /**
     * 1 表示选中
     *
     * @see #isSelected()
     */
    int AppSlaveMode;// 3
    /**
     * 方向
     */
    int MotionDirection;// 4
    /**
     * Pattern为3时为-1
     */
    int PulseMusic;// 5
    /**
     * 亮度
     */
    int AppLiangDu;// 6
    /**
     * 速度，Pattern为1或4时为-1
     */
    int AppSuDu;// 7
    /**
     * 开关
     *
     * @see #isLightOn()
     */
    int SetParameter1;// 8
    /**
     * 颜色数
     */
    int Colour_Shu;// 9
    byte[][] ColorValue = new byte[7][4];// 7个颜色，每个4字节
    String name;// 最多20字节

    /**
     * 状态__新增/修改/删除 -->  {@link #LIGHTING_NEW}{@link #LIGHTING_CHANGE}{@link #LIGHTING_DELETE}
     */
    int lgtAction;
    /**
     * 是否被选中删除
     */
    private boolean isDeleteSelected;

    public LightingItem() {
    }

    /**
     * 由MCU命令解析
     */
    public LightingItem(String mcuCommand) {
        // Layout: char 0 master mode, 1 pattern, 2 slave mode, 3 direction, 4 pulse music, 5-6
        // brightness, 7-8 speed, 9-10 on/off, 11 color count, 12-67 seven colors of eight hex
        // characters each, 68 onward the name, and the last char the action.
        String masterMode = mcuCommand.substring(0, 1);
        // Master mode is encoded as a single hex character, so 10 is the character a.
        setAppMasterMode(Integer.parseInt(masterMode, 16));
        setPattern(Integer.parseInt(mcuCommand.substring(1, 2)));
        setAppSlaveMode(Integer.parseInt(mcuCommand.substring(2, 3)));
        setMotionDirection(Integer.parseInt(mcuCommand.substring(3, 4)));
        setPulseMusic(Integer.parseInt(mcuCommand.substring(4, 5)));
        setAppLiangDu(Integer.parseInt(mcuCommand.substring(5, 7), 16));
        setAppSuDu(Integer.parseInt(mcuCommand.substring(7, 9), 16));
        setSetParameter1(Integer.parseInt(mcuCommand.substring(9, 11), 16));
        setColour_Shu(Integer.parseInt(mcuCommand.substring(11, 12)));
        // For a delete action, colors and name are not parsed and keep their defaults: all-zero
        // colors and a null name.
        int action = Integer.parseInt(mcuCommand.substring(mcuCommand.length() - 1));
        setLgtAction(action);
        if (action != LIGHTING_DELETE) {
            byte[][] colorValue = new byte[7][4];
            for (int i = 0; i < 7; i++) {
                colorValue[i] = McuCommands.hexToBytes(mcuCommand.substring(i * 8 + 12, i * 8 + 20));
            }
            // The name runs from 68 to the last \r, and setName trims the remaining padding. For
            // example, "Red" plus seventeen \r and action 1 cuts at 87, leaving "Red" and sixteen
            // \r, which trim removes.
            setColorValue(colorValue);
            // 名称以\r补齐，去掉末尾的状态位
            setName(mcuCommand.contains("\r")
                    ? mcuCommand.substring(68, mcuCommand.lastIndexOf("\r"))
                    : mcuCommand.substring(68, mcuCommand.length() - 1));
        }
    }

    public int getAppMasterMode() {
        return AppMasterMode;
    }

    public void setAppMasterMode(int value) {
        this.AppMasterMode = value;
    }

    public int getPattern() {
        return Pattern;
    }

    /**
     * {@link #setMotionDirection(int)} {@link #setPulseMusic(int)} {@link #setAppSuDu(int)}
     * 和 {@link #setColour_Shu(int)} 的取值依赖Pattern，需先设置
     */
    public void setPattern(int value) {
        this.Pattern = value;
    }

    public int getAppSlaveMode() {
        return AppSlaveMode;
    }

    public void setAppSlaveMode(int value) {
        this.AppSlaveMode = value;
    }

    public int getMotionDirection() {
        return MotionDirection;
    }

    public void setMotionDirection(int value) {
        // Patterns 1, 3, 4, 6 and 7 force the direction to 0 whatever value is passed.
        if (this.Pattern == 1 || this.Pattern == 3
                || this.Pattern == 4 || this.Pattern == 6
                || this.Pattern == 7) {
            this.MotionDirection = 0;
        } else {
            this.MotionDirection = value;
        }
    }

    public int getPulseMusic() {
        return PulseMusic;
    }

    public void setPulseMusic(int value) {
        if (this.Pattern == 3) {
            this.PulseMusic = -1;
        } else {
            this.PulseMusic = value;
        }
    }

    public int getAppLiangDu() {
        return AppLiangDu;
    }

    public void setAppLiangDu(int value) {
        this.AppLiangDu = value;
    }

    public int getAppSuDu() {
        return AppSuDu;
    }

    /**
     * 设置模式后滑动条的速度
     */
    public void setAppSuDu(int value) {
        // toMcu encodes this -1 as 0, and parsing that 0 back with Pattern 1 or 4 turns it into -1
        // again; PulseMusic behaves the same way for Pattern 3.
        if (this.Pattern == 1 || this.Pattern == 4) {
            this.AppSuDu = -1;
        } else {
            this.AppSuDu = value;
        }
    }

    public int getSetParameter1() {
        return SetParameter1;
    }

    public boolean isLightOn() {
        return SetParameter1 == 1;
    }

    public void setSetParameter1(int value) {
        this.SetParameter1 = value;
    }

    public int getColour_Shu() {
        return Colour_Shu;
    }

    public void setColour_Shu(int value) {
        if (this.Pattern == 5 || this.Pattern == 6) {
            this.Colour_Shu = 0;
        } else {
            this.Colour_Shu = value;
        }
    }

    public String getName() {
        // Throws NullPointerException while name is unset, e.g. after parsing a delete command.
        return name.trim();
    }

    public void setName(String value) {
        this.name = value.trim();
    }

    public int getLgtAction() {
        return lgtAction;
    }

    public void setLgtAction(int lgtAction) {
        this.lgtAction = lgtAction;
    }

    public boolean isDelete() {
        return this.lgtAction == LIGHTING_DELETE;
    }

    public void setDelete(boolean delete) {
        // Clearing the flag yields LIGHTING_CHANGE, not LIGHTING_NEW.
        this.lgtAction = delete ? LIGHTING_DELETE : LIGHTING_CHANGE;
    }

    public boolean isSelected() {
        return AppSlaveMode == 1;
    }

    public void setSelected(boolean selected) {
        this.AppSlaveMode = selected ? 1 : 0;
    }

    public boolean isDeleteSelected() {
        return isDeleteSelected;
    }

    public void setDeleteSelected(boolean isDeleteSelected) {
        this.isDeleteSelected = isDeleteSelected;
    }

    /**
     * @return [7][4]，每个颜色依次为R,G,B,A
     **/
    public byte[][] getColorValue() {
        return ColorValue;
    }

    /**
     * [7][4]，每个颜色依次为R,G,B,A
     **/
    public void setColorValue(byte[][] colorValue) {
        this.ColorValue = colorValue;
    }

    /**
     * 按ARGB整数写入颜色
     */
    public void setColorValue(int[] colorValue) {
        // Each int becomes one row: red, green and blue, then alpha from the top byte, e.g.
        // 0x80FF2010 gives FF 20 10 80. Rows are written into the existing array. More than seven
        // ints throw ArrayIndexOutOfBoundsException, and fewer leave the later rows unchanged.
        for (int half = 0; half < colorValue.length; half++) {
            for (int bit = 0; bit < 4; bit++) {
                if (bit == 0x03) {
                    ColorValue[half][0x03] = (byte) ((colorValue[half] >> 24) & 0xFF);
                } else {
                    ColorValue[half][bit] = (byte) ((colorValue[half] >> ((2 - bit) * 8)) & 0xFF);
                }
            }
        }
    }

    /**
     * @param colorIndexes 颜色索引，超出时取最后一个
     * @param color        ARGB颜色
     * @see #getColorValue()
     */
    public void updateColourValue(int colorIndexes, int color) {
        // Only high indexes are clamped; a negative index throws.
        int colorIndex = Math.min(colorIndexes, ColorValue.length - 1);
        for (int bit = 0; bit < 4; bit++) {
            if (bit == 0x03) {
                ColorValue[colorIndex][0x03] = (byte) ((color >> 24) & 0xFF);
            } else {
                ColorValue[colorIndex][bit] = (byte) ((color >> ((2 - bit) * 8)) & 0xFF);
            }
        }
    }

    /**
     * 将UI对象转成对应的MCU命令
     */
    public String toMcu() {
        // 工作模式
        StringBuilder sb = new StringBuilder();
        // Master mode is written with %x and the other single-position fields as decimal. The
        // parser reads one character for each, so positions stay aligned only for master mode 0 to
        // 15 and the other fields 0 to 9.
        sb.append(String.format("%x", AppMasterMode)).append(Pattern)
                .append(AppSlaveMode).append(MotionDirection).append(PulseMusic < 0 ? 0 : PulseMusic)
                // 光柱亮度
                .append(toHexString(AppLiangDu))
                // 速度为负时写0
                .append(toHexString(AppSuDu >= 0 ? AppSuDu : 0))
                // 开关
                .append(toHexString(SetParameter1))
                // 颜色数
                .append(Colour_Shu)
                // 颜色
                .append(toHexString(ColorValue))
                // 名称
                .append(handleName(name))
                // 动作
                .append(lgtAction);
        return sb.toString();
    }

    /**
     * 取低8位大写,长度为2
     */
    public static String toHexString(int num) {
        StringBuilder builder = new StringBuilder();
        // Masking keeps negatives to two digits: -1 gives FF and 5 gives 05.
        String hex = Integer.toHexString(num & 0xFF);
        if (hex.length() < 2) {
            builder.append(0);
        }
        builder.append(hex);
        return builder.toString().toUpperCase();
    }

    /**
     * @return 小写，为空时返回null
     */
    public static String toHexString(byte[][] color4s) {
        StringBuilder builder = new StringBuilder();
        String hex = null;
        if (color4s != null && color4s.length > 0) {
            for (byte[] color4 : color4s) {
                for (byte element : color4) {
                    builder.append(LightingItem.toHexString(element));
                }
            }
            // Each byte becomes two characters, so the standard seven-by-four array yields 56
            // characters, exactly the span 12 to 67 that the parser reads.
            hex = builder.toString().toLowerCase();
        }
        return hex;
    }

    public static int rgba2Color(byte[] rgba) {
        byte red_byte = rgba[0];
        byte green_byte = rgba[1];
        byte blue_byte = rgba[2];
        // Alpha in rgba[3] is ignored and the result is always opaque. Each shifted byte is masked
        // because a negative byte sign-extends: blue 0xFF is -1, which unmasked would set every
        // bit.
        return 0xff000000 | (red_byte << 16) & 0x00ff0000 | (green_byte << 8) & 0x0000ff00 | (blue_byte) & 0x000000ff;
    }

    public LightingItem copyToNew() {
        LightingItem newItem = new LightingItem();
        newItem.setAppMasterMode(AppMasterMode);
        newItem.setPattern(Pattern);
        newItem.setAppSlaveMode(AppSlaveMode);
        newItem.setMotionDirection(MotionDirection);
        newItem.setPulseMusic(PulseMusic);
        newItem.setAppLiangDu(AppLiangDu);
        newItem.setAppSuDu(AppSuDu);
        newItem.setSetParameter1(SetParameter1);
        newItem.setColour_Shu(Colour_Shu);
        newItem.setName(name);
        newItem.setLgtAction(lgtAction);
        // Colors are copied row by row, so the new item owns its arrays; isDeleteSelected is not
        // copied and starts false.
        byte[][] colorValue = new byte[7][4];
        for (int half = 0; half < colorValue.length; half++) {
            System.arraycopy(ColorValue[half], 0, colorValue[half], 0, 4);
        }
        newItem.setColorValue(colorValue);
        return newItem;
    }

    /**
     * 超过20字节时截断，不足20字节时用\r补齐
     */
    public static String handleName(String oldName) {
        String newName = oldName;
        if (newName == null) {
            newName = null;
        } else {
            // Lengths are counted in bytes using the platform default charset, not in characters.
            int nameLength = newName.getBytes().length;
            if (nameLength > 20) {
                // Keeps the longest prefix of at most 20 bytes; i stays at most 20 because every
                // character takes at least one byte.
                for (int i = 1; i < newName.length(); i++) {
                    if (i <= 20
                            && newName.substring(0, i).getBytes().length <= 20
                            && newName.substring(0, i + 1).getBytes().length > 20) {
                        newName = newName.substring(0, i);
                        break;
                    }
                }
            }
            // Padding uses the byte count, so "ABC" gets seventeen \r. With UTF-8, eight
            // three-byte characters (24 bytes) are cut to six (18 bytes) and get two \r.
            nameLength = newName.getBytes().length;
            StringBuilder builder = new StringBuilder(newName);
            for (int i = 0; i < 20 - nameLength; i++) {
                builder.append("\r");
            }
            newName = builder.toString();
        }
        return newName;
    }
}
