package com.galsaza.service.volume;

/**
 * Told what the user does with a volume slider (through SeekBarChangeAdapter): the drag starts,
 * moves, sets a value, and stops. Each event goes by several names; override whichever, they chain.
 */
public interface PlayerEventListener {

    /** The slider now stands at this value (0..max). */
    default void onVolumeChanged(int value) { onValueChanged(value); }
    default void onValueChanged(int value) { onProgressChanged(value); }
    default void onProgressChanged(int value) { }

    /** The finger went down on the slider. */
    default void onSeekStart() { onStartTracking(); }
    default void onStartTracking() { onTrackingStart(); }
    default void onTrackingStart() { onTrackingStarted(); }
    default void onTrackingStarted() { onTouchDown(); }
    default void onTouchDown() { onTouched(); }
    default void onTouched() { }

    /** The finger moves the slider (before the new value is told). */
    default void onSeekChanged() { onSeekIdle(); }
    default void onSeekIdle() { onTrackingHold(); }
    default void onTrackingHold() { onUpdatesLocked(); }
    default void onUpdatesLocked() { }

    /** The finger let go. */
    default void onSeekStop() { onStopTracking(); }
    default void onStopTracking() { onTrackingStop(); }
    default void onTrackingStop() { onTrackingStopped(); }
    default void onTrackingStopped() { onCancel(); }
    default void onCancel() { }
}
