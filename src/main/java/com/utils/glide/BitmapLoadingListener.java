package com.utils.glide;

import android.graphics.Bitmap;

/** Told the picture GlideMgtUtil loaded, or that it could not load it. */
public interface BitmapLoadingListener {

    void onSuccess(Bitmap bitmap);

    void onError();
}
