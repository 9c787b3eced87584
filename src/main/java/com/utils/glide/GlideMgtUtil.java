/*
 * Builds one Glide bitmap request from an ImageLoadConfig and sends the result either into an
 * ImageView or to a plain callback. request() reads the config, or defConfig when it is null, and
 * maps its disk cache choice, placeholder, error art and size onto the builder. It then stacks the
 * crop, blur and rounding transformations in that fixed order. The two nested transformations do
 * the pixel work: BlurTransformation shrinks and box-blurs, and RoundTransformation clips to
 * rounded corners or a circle. Pause and resume act on all requests Glide tracks for that context.
 */
package com.utils.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.SimpleTarget;

import java.util.ArrayList;
import java.util.List;

/** Loads pictures by URL with Glide, as an ImageLoadConfig says. */
public class GlideMgtUtil {

    /** Cache the source on disk, keep it in memory, load as a bitmap. */
    public static ImageLoadConfig defConfig = ImageLoadConfig.parseBuilder(null)
            .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
            .setAsBitmap(true)
            .build();

    /** Shows the picture at url in the view; the listener (may be null) is told how it went. */
    public static void loadStringRes(Context context, ImageView view, String url, ImageLoadConfig config,
                                     final BitmapLoadingListener listener) {
        // A null context or view ends the call quietly, and the listener is not told anything.
        if (context == null || view == null) {
            return;
        }
        request(context, url, config).into(new BitmapImageViewTarget(view) {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> animation) {
                // The super call puts the bitmap into the view before the listener hears of it;
                // leaving it out would leave the view empty.
                super.onResourceReady(resource, animation);
                if (listener != null) {
                    listener.onSuccess(resource);
                }
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                // The super call shows the error drawable, if the config set one, before the
                // listener's onError runs.
                super.onLoadFailed(e, errorDrawable);
                if (listener != null) {
                    listener.onError();
                }
            }
        });
    }

    /** Loads the picture at url and hands the bitmap to the listener. */
    public static void loadBitmap(Context context, String url, ImageLoadConfig config, final BitmapLoadingListener listener) {
        if (context == null) {
            return;
        }
        // The same default as in request(), needed here too because the target size below is read
        // from the config.
        ImageLoadConfig c = config == null ? defConfig : config;
        // A SimpleTarget needs the size it should receive; SIZE_ORIGINAL asks for the picture at
        // its own size when the config sets none.
        int width = c.size == null ? SimpleTarget.SIZE_ORIGINAL : c.size.width;
        int height = c.size == null ? SimpleTarget.SIZE_ORIGINAL : c.size.height;
        request(context, url, c).into(new SimpleTarget<Bitmap>(width, height) {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> animation) {
                if (listener != null) {
                    listener.onSuccess(resource);
                }
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                if (listener != null) {
                    listener.onError();
                }
            }
        });
    }

    /** Holds back the loads of this context (while a list flings). */
    public static void cancelAllTasks(Context context) {
        // pauseRequests holds the requests of this context back without dropping them, and
        // resumeAllTasks starts them again.
        Glide.with(context).pauseRequests();
    }

    public static void resumeAllTasks(Context context) {
        Glide.with(context).resumeRequests();
    }

    private static BitmapRequestBuilder<String, Bitmap> request(Context context, String url, ImageLoadConfig config) {
        ImageLoadConfig c = config == null ? defConfig : config;
        // skipMemoryCache comes straight from the config, so the default false keeps results in
        // memory.
        BitmapRequestBuilder<String, Bitmap> builder = Glide.with(context).load(url).asBitmap()
                .skipMemoryCache(c.skipMemoryCache)
                .diskCacheStrategy(strategy(c.diskCacheStrategy));
        // A resource id of 0 means none was set, so no placeholder or error art is applied.
        if (c.placeHolderResId != 0) {
            builder = builder.placeholder(c.placeHolderResId);
        }
        if (c.errorResId != 0) {
            builder = builder.error(c.errorResId);
        }
        // override fixes the decoded size; without it Glide sizes the bitmap to the target, which
        // for an ImageView is the view's size.
        if (c.size != null) {
            builder = builder.override(c.size.width, c.size.height);
        }
        // Transformations run in list order: crop first, then blur, then the rounding, which draws
        // last over the final pixels.
        List<BitmapTransformation> transforms = new ArrayList<BitmapTransformation>();
        if (c.cropType == ImageLoadConfig.CENTER_CROP) {
            transforms.add(new CenterCrop(context));
        } else if (c.cropType == ImageLoadConfig.FIT_CENTER) {
            transforms.add(new FitCenter(context));
        }
        if (c.blur) {
            transforms.add(new BlurTransformation(context));
        }
        if (c.cropCircle) {
            // cropCircle wins over radius; -1 tells RoundTransformation to crop to a circle.
            transforms.add(new RoundTransformation(context, -1));
        } else if (c.radius > 0) {
            transforms.add(new RoundTransformation(context,
                    c.blur ? Math.max(1, c.radius / BlurTransformation.SCALE) : c.radius));
        }
        if (!transforms.isEmpty()) {
            builder = builder.transform(transforms.toArray(new BitmapTransformation[transforms.size()]));
        }
        return builder;
    }

    private static DiskCacheStrategy strategy(ImageLoadConfig.DiskCache cache) {
        // A null choice and any unmatched value both end up as SOURCE, the same as the config's
        // default.
        if (cache == null) {
            return DiskCacheStrategy.SOURCE;
        }
        switch (cache) {
            case NONE: return DiskCacheStrategy.NONE;
            case RESULT: return DiskCacheStrategy.RESULT;
            case ALL: return DiskCacheStrategy.ALL;
            default: return DiskCacheStrategy.SOURCE;
        }
    }

    /** Rounds the corners by a radius in pixels, or crops to a circle when the radius is below 0. */
    static class RoundTransformation extends BitmapTransformation {
        private final int radius;

        RoundTransformation(Context context, int radius) {
            super(context);
            this.radius = radius;
        }

        @Override
        protected Bitmap transform(BitmapPool pool, Bitmap source, int outWidth, int outHeight) {
            int w = source.getWidth();
            int h = source.getHeight();
            float r = radius;
            Bitmap src = source;
            // A negative radius first cuts the centred square: a 200x100 picture gives side 100,
            // taken from x 50, y 0, with corner radius 50, which is a full circle.
            if (radius < 0) {
                int side = Math.min(w, h);
                src = Bitmap.createBitmap(source, (w - side) / 2, (h - side) / 2, side, side);
                w = h = side;
                r = side / 2f;
            }
            // A bitmap of the right size is reused from Glide's pool when there is one, and a new
            // one is made otherwise.
            Bitmap result = pool.get(w, h, Bitmap.Config.ARGB_8888);
            if (result == null) {
                result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            }
            Canvas canvas = new Canvas(result);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The shader paints the source pixels inside the rounded rect; CLAMP only matters
            // outside the source, which the rect never reaches.
            paint.setShader(new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(new RectF(0, 0, w, h), r, r, paint);
            return result;
        }

        @Override
        public String getId() {
            // Glide uses this id in its cache key, so the radius is part of it and pictures
            // rounded by 5 and by 10 are cached apart.
            return "GlideMgtUtil.Round" + radius;
        }
    }

    /** A box blur over a copy scaled down by 4. */
    static class BlurTransformation extends BitmapTransformation {
        /**
         * SCALE is also read by request() to shrink the corner radius; RADIUS is the half-width of
         * the box, so up to 13 pixels are averaged.
         */
        private static final int SCALE = 4;
        private static final int RADIUS = 6;

        BlurTransformation(Context context) {
            super(context);
        }

        @Override
        protected Bitmap transform(BitmapPool pool, Bitmap source, int outWidth, int outHeight) {
            // A 400x300 picture is blurred at 100x75; Math.max keeps tiny pictures at least 1
            // pixel wide.
            int w = Math.max(1, source.getWidth() / SCALE);
            int h = Math.max(1, source.getHeight() / SCALE);
            // The copy gives a mutable ARGB_8888 bitmap, which setPixels below needs.
            Bitmap small = Bitmap.createScaledBitmap(source, w, h, true).copy(Bitmap.Config.ARGB_8888, true);
            int[] pixels = new int[w * h];
            small.getPixels(pixels, 0, w, 0, 0, w, h);
            // A horizontal pass then a vertical one gives a box blur over a square area at the
            // cost of two one-way passes.
            blurPass(pixels, w, h, true);
            blurPass(pixels, w, h, false);
            small.setPixels(pixels, 0, w, 0, 0, w, h);
            // The result stays at the reduced size; the blur's bounds are not scaled back up here.
            return small;
        }

        private static void blurPass(int[] pixels, int w, int h, boolean horizontal) {
            int lines = horizontal ? h : w;
            int length = horizontal ? w : h;
            // Each line is averaged into this buffer and copied back afterwards; writing in place
            // would feed already blurred values into the next pixels' averages.
            int[] out = new int[length];
            for (int line = 0; line < lines; line++) {
                for (int i = 0; i < length; i++) {
                    int a = 0, r = 0, g = 0, b = 0, n = 0;
                    // The window is cut at the edges, and n counts the pixels it really holds: at
                    // i = 0 it spans 0 to 6, so n is 7, not 13.
                    for (int k = Math.max(0, i - RADIUS); k <= Math.min(length - 1, i + RADIUS); k++) {
                        int p = pixels[horizontal ? line * w + k : k * w + line];
                        // >>> keeps the alpha byte unsigned; the other channels are shifted and
                        // masked to 0..255.
                        a += p >>> 24; r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff; n++;
                    }
                    // Each channel is averaged on its own and packed back into one ARGB int.
                    out[i] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
                }
                for (int i = 0; i < length; i++) {
                    pixels[horizontal ? line * w + i : i * w + line] = out[i];
                }
            }
        }

        @Override
        public String getId() {
            // The id is fixed, because this blur has no settings that change its output.
            return "GlideMgtUtil.Blur";
        }
    }
}
