/*
 * Builds wide banner images from a cover bitmap. The picture is scaled to a height of two fifths
 * of the screen width and drawn in the middle. The space on both sides is filled with blurred,
 * darkened stretches of its outermost pixel columns. Both setBlurredImage overloads do the bitmap
 * work on the calling thread and then post the result to the ImageView on the UI thread. When
 * building or showing the banner fails, they fall back to the global_banner drawable through
 * DefaultImageHelper; the overloads differ only in the scale type applied.
 */
package com.galsaza.view.pagesmsccontent.images;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.ImageView;

import com.views.view.images.BitmapBlur;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;

public class BlurBannerHelper {

    /* 创建banner模糊背景图 */
    public static Bitmap createBlurredBanner(final Bitmap bitmap, int fWidth, int fHeight)
    {
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();

        // 左右两边赋值
        int halfColWidth = 1;
        // With a banner width of at least 1, the edge columns taken below are one pixel wide.
        if (1 <= fWidth)
            halfColWidth = 1;
        else
            halfColWidth = fWidth;

        // Source rows are capped at 500, so the edge columns cover at most the top 500 rows of the
        // image.
        if (height > 500)
            height = 500;

        // The left column starts at x 0 and the right one at the last pixel column, so each one
        // holds the image's outermost pixels.
        Bitmap leftBitmap = Bitmap.createBitmap(bitmap, 0, 0, halfColWidth, height);
        Bitmap rightBitmap = Bitmap.createBitmap(bitmap, bitmap.getWidth() - 1, 0, halfColWidth, height);

        // 创建 bitmap
        if (fHeight > 500)
            fHeight = 500;
        // The banner is fWidth wide and at most 500 pixels high; the caller owns this bitmap, and
        // each intermediate bitmap made here is recycled before the method returns.
        Bitmap bmpTemp = Bitmap.createBitmap(fWidth, fHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bmpTemp);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);

        // Width of each side strip, rounded to the nearest pixel; for example, fWidth 1080 and an
        // image 576 wide give 504 / 2.0 + 0.5 = 252.5, so 252.
        int sideSpace = (int) ((fWidth - width) / 2.0 + 0.5);
        RectF rectLet = new RectF(0, 0, sideSpace, fHeight);
        RectF rectRight = new RectF(fWidth - sideSpace, 0, fWidth, fHeight);

        // Each one-pixel column is passed to BitmapBlur.blur with 40 and then stretched across its
        // strip by drawBitmap's destination rectangle.
        Bitmap blurLetBitmap = BitmapBlur.blur(leftBitmap, 40, false);
        Bitmap blurRightBitmap = BitmapBlur.blur(rightBitmap, 40, false);
        canvas.drawBitmap(blurLetBitmap, null, rectLet, null);
        canvas.drawBitmap(blurRightBitmap, null, rectRight, null);
        // Two translucent black fills, with alpha 160 and then 10 out of 255, darken the whole
        // canvas; they come before the image is drawn, so only the side strips end up darker.
        canvas.drawARGB(0xA0, 0x00, 0x00, 0x00);
        canvas.drawARGB(0x0A, 0x00, 0x00, 0x00);

        // The unblurred image is drawn at x sideSpace, y 0, between the two strips.
        canvas.drawBitmap(bitmap, sideSpace, 0, null);

        if (!leftBitmap.isRecycled())
            leftBitmap.recycle();
        if (!rightBitmap.isRecycled())
            rightBitmap.recycle();
        if (!blurLetBitmap.isRecycled())
            blurLetBitmap.recycle();
        if (!blurRightBitmap.isRecycled())
            blurRightBitmap.recycle();

        return bmpTemp;
    }

    /* 设置模糊图片 */
    public static void setBlurredImage(final ImageView v, final Bitmap bitmap)        {
        // banner stays null if anything in the try block throws, and the finally block then shows
        // the default image instead.
        Bitmap banner = null;
        try {
            int videoWidth = WAApplication.instance.screenWidth;
            // The banner height is two fifths of the screen width; for example, 1080 gives 432.
            int videoHeight = (WAApplication.instance.screenWidth * 2) / 5;

            int bannerWidth = WAApplication.instance.screenWidth;
            // Width that keeps the aspect ratio at that height; for example, an 800 by 600 bitmap
            // gives 800 * 432 / 600 = 576.
            int newWidth = bitmap.getWidth() * videoHeight / bitmap.getHeight();
            Bitmap blurredBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, videoHeight, true);

            banner = createBlurredBanner(blurredBitmap, bannerWidth, videoHeight);

            // createScaledBitmap can return the source bitmap itself when no scaling is needed, so
            // only a separate scaled copy is recycled, never the caller's bitmap.
            if (blurredBitmap != bitmap && !blurredBitmap.isRecycled()) {
                blurredBitmap.recycle();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            // The finally block runs whether or not building succeeded, and without a view there
            // is nothing to update. The view's context must be an Activity, because it is cast to
            // reach runOnUiThread.
            if (v == null) {
                return;
            }
            final Bitmap banner_f = banner;

            ((Activity) v.getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (banner_f != null)
                        {
                            v.setScaleType(ImageView.ScaleType.CENTER);
                            v.setImageBitmap(banner_f);
                        }
                        else
                        {
                            DefaultImageHelper.displayImage(v, null, R.drawable.global_banner);
                        }

                    } catch (Throwable t) {
                        t.printStackTrace();
                        DefaultImageHelper.displayImage(v, null, R.drawable.global_banner);
                    }
                }
            });
        }
    }

    /* 设置模糊图片-支持不同的图片填充方式 */
    public static void setBlurredImage(final ImageView v, final Bitmap bitmap, final ImageView.ScaleType scaleType) {
        // Same steps as the two-argument form; only the scale type set on the view for the
        // finished banner differs.
        Bitmap banner = null;
        try {
            int videoWidth = WAApplication.instance.screenWidth;
            int videoHeight = (WAApplication.instance.screenWidth * 2) / 5;

            int bannerWidth = WAApplication.instance.screenWidth;
            int newWidth = bitmap.getWidth() * videoHeight / bitmap.getHeight();
            Bitmap blurredBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, videoHeight, true);
            banner = createBlurredBanner(blurredBitmap, bannerWidth, videoHeight);

            if (blurredBitmap != bitmap && !blurredBitmap.isRecycled()) {
                blurredBitmap.recycle();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (v == null) {
                return;
            }
            final Bitmap banner_f = banner;

            ((Activity) v.getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (banner_f != null) {
                            v.setScaleType(scaleType);
                            v.setImageBitmap(banner_f);
                        } else {
                            DefaultImageHelper.displayImage(v, null, R.drawable.global_banner);
                        }

                    } catch (Throwable t) {
                        t.printStackTrace();
                        // An error while showing the banner also falls back to the default
                        // drawable.
                        DefaultImageHelper.displayImage(v, null, R.drawable.global_banner);
                    }
                }
            });
        }
    }

}
