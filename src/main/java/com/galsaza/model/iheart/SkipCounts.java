package com.galsaza.model.iheart;

/**
 * Skips left for an iHeartRadio custom station: today in all, and on this station.
 */
public class SkipCounts {
    public int dailySkipsLeft;
    public int stationSkipsLeft;
}
