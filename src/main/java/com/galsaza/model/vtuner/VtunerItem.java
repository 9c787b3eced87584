package com.galsaza.model.vtuner;

/**
 * One entry of a vTuner list: its ItemType ("Station", "Dir", ...) and title.
 */
public class VtunerItem {
    public String type = "";
    public String title = "";
}
