package com.galsaza.model.feature;

/**
 * Feature bits a speaker reports, as one bit set: feature n is bit n-1. Given several words, the
 * last is the lowest (bits 0-31), the one before it bits 32-63 and the first bits 64-95.
 */
public class FeatureFlags {

    final long low;
    final long mid;
    final long high;

    public FeatureFlags(long mask) {
        this(0, 0, mask);
    }

    public FeatureFlags(long high, long mid, long low) {
        this.high = high;
        this.mid = mid;
        this.low = low;
    }

    /** The speaker's region, vendor and product ids when used for source checks. */
    public int region() {
        return (int) high;
    }

    public boolean has(int feature) {
        if (feature < 1 || feature > 96) {
            return false;
        }
        int bit = feature - 1;
        long word = bit < 32 ? low : (bit < 64 ? mid : high);
        return ((word >>> (bit % 32)) & 1) != 0;
    }
}
