/*
 * Decodes a raw resource as a Movie and draws its frames in a loop, restarting the clock for each
 * new resource. setMovieResource chooses between movie playback and a plain background. onMeasure
 * sizes the view to the movie's frame. onDraw picks the frame from the time since the first draw,
 * then schedules the next one.
 */
package com.galsaza.view.custom_view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.InputStream;

/**
 * Plays an animated GIF resource (setMovieResource); a resource that is not a GIF is shown as the
 * view's background instead.
 */
public class GifView extends View {

    private Movie movie;
    private long start;

    public GifView(Context context) {
        super(context);
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMovieResource(int resId) {
        movie = null;
        try (InputStream is = getResources().openRawResource(resId)) {
            movie = Movie.decodeStream(is);
        } catch (Exception e) {
            movie = null;
        }
        // A failed decode or a negative duration means there is nothing playable, so the same
        // resource becomes the background.
        if (movie == null || movie.duration() < 0) {
            movie = null;
            setBackgroundResource(resId);
        }
        start = 0;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (movie != null) {
            setMeasuredDimension(resolveSize(movie.width(), widthMeasureSpec), resolveSize(movie.height(), heightMeasureSpec));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (movie == null) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        // A start of 0 means nothing has been drawn since the last setMovieResource, so the first
        // draw sets it.
        if (start == 0) {
            start = now;
        }
        // A zero duration is treated as one second so the modulo never divides by zero. For
        // example, 2500 ms elapsed on a 1000 ms movie shows time 500.
        int duration = movie.duration() > 0 ? movie.duration() : 1000;
        movie.setTime((int) ((now - start) % duration));
        movie.draw(canvas, 0, 0);
        // Asks for another draw on the next frame, so playback continues for as long as the view
        // keeps drawing.
        postInvalidateOnAnimation();
    }
}
