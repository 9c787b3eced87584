/*
 * Touch handler on the alarm page's root view. Any touch event folds every open row in the list
 * fragment's adapter and is reported as consumed by returning true.
 */
package com.galsaza.view.alarm;

import android.view.MotionEvent;
import android.view.View;

/**
 * Implementation of {@link android.view.View.OnTouchListener}.
 */
final class AlarmTouchListener implements View.OnTouchListener  {
  private final AlarmFragment target;

  private AlarmTouchListener(AlarmFragment target) {
    this.target = target;
  }

  public static View.OnTouchListener create(AlarmFragment target) {
    return new AlarmTouchListener(target);
  }

  @Override public boolean onTouch(View view, MotionEvent event) {
    target.adapter.closeAllItems();
    return true;
  }
}
