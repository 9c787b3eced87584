/*
 * Takes an alarm from a stream, stores it as the edit fragment's alarmItem and redraws the
 * fragment. The value is cast to AlarmItem, so any other type throws ClassCastException before the
 * field changes.
 */
package com.galsaza.view.alarm;

import com.galsaza.model.creative.alarm.AlarmItem;

import io.reactivex.functions.Consumer;

/**
 * Implementation of {@link io.reactivex.functions.Consumer}.
 */
final class AlarmUpdateConsumer implements Consumer  {
  private final AlarmEditFragment target;

  private AlarmUpdateConsumer(AlarmEditFragment target) {
    this.target = target;
  }

  public static Consumer create(AlarmEditFragment target) {
    return new AlarmUpdateConsumer(target);
  }

  @Override public void accept(Object alarm) {
    target.alarmItem = (AlarmItem) alarm;
    target.refreshViews();
  }
}
