/*
 * Touch handler for the alarm ListView. Any touch event folds every open row in the fragment's
 * adapter and returns true, which marks the event as consumed.
 */
package com.galsaza.view.alarm;

import android.view.MotionEvent;
import android.view.View;

/**
 * Implementation of {@link android.view.View.OnTouchListener}.
 */
final class AlarmListTouchListener implements View.OnTouchListener  {
  private final AlarmFragment target;

  private AlarmListTouchListener(AlarmFragment target) {
    this.target = target;
  }

  public static View.OnTouchListener create(AlarmFragment target) {
    return new AlarmListTouchListener(target);
  }

  @Override public boolean onTouch(View view, MotionEvent event) {
    target.adapter.closeAllItems();
    return true;
  }
}
