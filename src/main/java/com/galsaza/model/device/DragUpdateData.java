package com.galsaza.model.device;

/**
 * The payload of a drag-list update: the speaker's uuid and the new value for its row.
 */
public class DragUpdateData {
    public String uuid;
    public Object value;

    public DragUpdateData(String uuid, Object value) {
        this.uuid = uuid;
        this.value = value;
    }
}
