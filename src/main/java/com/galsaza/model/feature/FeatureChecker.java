package com.galsaza.model.feature;

/**
 * Tests of a speaker's feature bits, and which music services its region offers.
 */
public class FeatureChecker {

    /** The region id of speakers sold in China. */
    public static final int REGION_CHINA = 1;

    /** QQ Music, Douban, Qingting and Ximalaya: services only offered in China. */
    private static final int[] CHINA_SOURCES = {3, 11, 14, 15};

    public static boolean isSupported(FeatureFlags flags, int feature) {
        return flags != null && flags.has(feature);
    }

    public static boolean hasFeature(FeatureFlags flags, int feature) { return isSupported(flags, feature); }
    public static boolean isEnabled(FeatureFlags flags, int feature) { return isSupported(flags, feature); }

    /**
     * Whether a music service (by its source id) is offered for a speaker, given as
     * FeatureFlags(regionId, vendorId, productId): the Chinese services only in China, the others
     * everywhere else.
     */
    public static boolean isAllowed(FeatureFlags flags, int sourceId) {
        boolean chinaSource = false;
        for (int id : CHINA_SOURCES) {
            if (id == sourceId) {
                chinaSource = true;
            }
        }
        boolean inChina = flags != null && flags.region() == REGION_CHINA;
        return chinaSource == inChina;
    }
}
