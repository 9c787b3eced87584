package com.galsaza.model.vtuner;

/**
 * A radio station in a vTuner list.
 */
public class VtunerStation extends VtunerItem {
    public long stationId;
}
