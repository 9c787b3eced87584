/*
 * Wraps a raw lighting command byte array and reads or writes its fields at fixed offsets: byte 0
 * group, 1 index, 2 mode, 3 position, 4 effect. Index and position are stored plus one, so -1 is
 * kept as 0. getName resolves the position through LightingUtils and, if that item is gone, clears
 * the position and saves the command through LightingStore for the selected device.
 */
package com.galsaza.model.creative.lighting;

import com.skin.StringResources;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.lighting.LightingUtils;
import com.galsaza.utils.mcu.McuCommands;

public class LightingCommand {
    private byte[] data;
    
    public LightingCommand(String s) {
        this.data = McuCommands.decimalToBytes(s);
    }
    
    public LightingCommand(byte[] data) {
        this.data = data;
    }
    
    /**
     * Prefixes the channel's decimal form to a fixed suffix and decodes the result into bytes
     * through McuCommands.
     */
    public static LightingCommand forChannel(byte channel) {
        return new LightingCommand(String.format("%s02150001", new Object[]{McuCommands.byteToDecimal(channel)}));
    }
    
    /**
     * Copies the array so edits to the copy leave this command unchanged; getData, by contrast,
     * hands out the live array.
     */
    public LightingCommand copy() {
        byte[] bytes = new byte[this.data.length];
        System.arraycopy(this.data, 0, bytes, 0, this.data.length);
        return new LightingCommand(bytes);
    }
    
    public byte[] getData() {
        return this.data;
    }
    
    /**
     * Reads a signed byte, so a stored value above 127 comes back negative; the other getters
     * behave the same way.
     */
    public int getEffect() {
        return this.data[4];
    }
    
    public void setEffect(byte effect) {
        this.data[4] = effect;
    }
    
    public int getGroup() {
        return this.data[0];
    }
    
    public int getIndex() {
        return this.data[1] - 1;
    }
    
    public void setIndex(byte index) {
        this.data[1] = (byte) (index + 1);
    }
    
    public int getMode() {
        return this.data[2];
    }
    
    public void setMode(byte mode) {
        this.data[2] = mode;
    }
    
    public String getName() {
        int position = this.getPosition();
        // Position -1 (stored 0) keeps this off label without any lookup or save.
        String name = StringResources.getString("devicelist_Lighting_Off");
        if (position != -1) {
            LightingItem item = LightingUtils.findItemByMode(position);
            if (item != null && !item.isDelete()) {
                name = item.getName();
            } else {
                // The referenced lighting item is gone: switch this command off and persist it
                this.setPosition((byte) -1);
                LightingStore.replaceItemAndSave(WAApplication.instance.selectedDevice, this.getGroup(), this);
            }
        }
        
        return name;
    }
    
    public int getPosition() {
        return this.data[3] - 1;
    }
    
    public void setPosition(byte position) {
        this.data[3] = (byte) (position + 1);
    }
    
    public String getChannelName() {
        String[] names = LightingUtils.getSoundSpaSongs();
        // An index past the end of the list falls back to the last name, and -1 (stored 0) to the
        // first.
        return names[Math.max(0, Math.min(this.getIndex(), names.length - 1))];
    }
    
    public boolean isSteady() {
        return this.getEffect() == 3;
    }
}
