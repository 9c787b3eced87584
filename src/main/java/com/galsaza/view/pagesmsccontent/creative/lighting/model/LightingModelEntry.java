/*
 * Pairs a DeviceInfo with a name, both set in the constructor and read back through getters;
 * nothing in the class changes them afterwards.
 */
package com.galsaza.view.pagesmsccontent.creative.lighting.model;

import com.galsaza.model.DeviceInfo;

public class LightingModelEntry {
    DeviceInfo model;
    String name;

    public LightingModelEntry(DeviceInfo aModel, String aName) {
        model=aModel;
        name=aName;
    }

    public DeviceInfo getModel() {
        return model;
    }

    public String getName() {
        return name;
    }
}
