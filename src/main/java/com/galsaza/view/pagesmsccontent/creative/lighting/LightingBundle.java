/*
 * Holds a device together with its list of alarm schedules in two public fields, set directly or
 * through the two-argument constructor.
 */
package com.galsaza.view.pagesmsccontent.creative.lighting;

import com.galsaza.model.DeviceInfo;
import com.galsaza.model.creative.alarm.AlarmItem;

import java.util.List;

public class LightingBundle {
    public DeviceInfo device;
    public List<AlarmItem> schedules;

    public LightingBundle() {
    }

    public LightingBundle(DeviceInfo device, List<AlarmItem> schedules) {
        this.device = device;
        this.schedules = schedules;
    }
}
