/*
 * Holds the settings of one picture load, which GlideMgtUtil reads straight from these
 * package-private fields. A Builder fills a fresh instance, and parseBuilder copies a base config
 * into it first. The defaults mean no change: no placeholder, error art, size, crop, blur or
 * rounding, with the source cached on disk.
 */
package com.utils.glide;

/**
 * How GlideMgtUtil loads one picture: caching, placeholder and error art, size and shape.
 * Made with {@code ImageLoadConfig.parseBuilder(base).setX(..)...build()}; the base is copied.
 */
public class ImageLoadConfig {

    /** Centre-crop the picture into the view; the other crop type fits it in whole. */
    public static final int CENTER_CROP = 0;
    /**
     * Any other cropType, including the default -1, makes GlideMgtUtil add no crop.
     */
    public static final int FIT_CENTER = 1;

    /** What Glide keeps on disk (Glide's DiskCacheStrategy of the same name). */
    public enum DiskCache {
        NONE, SOURCE, RESULT, ALL
    }

    /** The size the picture is scaled to, in pixels. */
    public static class OverrideSize {
        public final int width;
        public final int height;

        public OverrideSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * An id of 0 in the two resource fields, a null size, a cropType of -1 or a radius of 0 leaves
     * that step out of the request.
     */
    boolean skipMemoryCache;
    boolean asBitmap;
    int placeHolderResId;
    int errorResId;
    DiskCache diskCacheStrategy = DiskCache.SOURCE;
    OverrideSize size;
    int cropType = -1;
    boolean blur;
    /**
     * When cropCircle is set, radius is not used.
     */
    boolean cropCircle;
    int radius;

    public static Builder parseBuilder(ImageLoadConfig config) {
        Builder builder = new Builder();
        if (config != null) {
            builder.config.skipMemoryCache = config.skipMemoryCache;
            builder.config.asBitmap = config.asBitmap;
            builder.config.placeHolderResId = config.placeHolderResId;
            builder.config.errorResId = config.errorResId;
            builder.config.diskCacheStrategy = config.diskCacheStrategy;
            // The size object is shared, not copied; its fields are final, so sharing it is
            // harmless.
            builder.config.size = config.size;
            builder.config.cropType = config.cropType;
            builder.config.blur = config.blur;
            builder.config.cropCircle = config.cropCircle;
            builder.config.radius = config.radius;
        }
        return builder;
    }

    public static class Builder {
        /**
         * The builder holds this one instance and keeps no copy of its own.
         */
        private final ImageLoadConfig config = new ImageLoadConfig();

        public Builder setSkipMemoryCache(boolean skip) { config.skipMemoryCache = skip; return this; }
        public Builder setAsBitmap(boolean asBitmap) { config.asBitmap = asBitmap; return this; }
        public Builder setPlaceHolderResId(int resId) { config.placeHolderResId = resId; return this; }
        public Builder setErrorResId(int resId) { config.errorResId = resId; return this; }
        public Builder setDiskCacheStrategy(DiskCache strategy) { config.diskCacheStrategy = strategy; return this; }
        public Builder setSize(OverrideSize size) { config.size = size; return this; }
        public Builder setCropType(int cropType) { config.cropType = cropType; return this; }
        public Builder setBlur(boolean blur) { config.blur = blur; return this; }
        public Builder setCropCircle(boolean cropCircle) { config.cropCircle = cropCircle; return this; }
        public Builder setRadius(int radius) { config.radius = radius; return this; }

        public ImageLoadConfig build() {
            // The same instance is returned, so a setter called after build() still changes that
            // config; use one builder per config.
            return config;
        }
    }
}
