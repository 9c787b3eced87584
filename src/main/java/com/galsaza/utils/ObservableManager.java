package com.galsaza.utils;

import android.graphics.Bitmap;

import java.util.Observable;

/**
 * Tells its observers when the blurred background behind the player changes.
 */
public class ObservableManager extends Observable {
    private static final ObservableManager instance = new ObservableManager();

    public static ObservableManager getInstance() {
        return instance;
    }

    public enum BackgroundType {
        FULL_BACKGROUD
    }

    public static class BackgroundChangeEvent {
        public BackgroundType type;
        public Bitmap bitmap;

        public BackgroundChangeEvent(BackgroundType type, Bitmap bitmap) {
            this.type = type;
            this.bitmap = bitmap;
        }
    }

    /** Sets the changed flag first, without which Observable tells no observer. */
    @Override
    public void notifyObservers(Object data) {
        setChanged();
        super.notifyObservers(data);
    }

}
