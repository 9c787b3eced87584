/*
 * Shared, stateless stream filter that passes only messages whose type is EVENT_UPDATE_ALARM_ITEM.
 * Every input is cast to EventMessage, so any other object type throws ClassCastException.
 */
package com.galsaza.view.alarm;

import com.galsaza.utils.event.EventMessage;

import io.reactivex.functions.Predicate;

/**
 * Implementation of {@link Predicate}.
 */
final class AlarmEventFilter implements Predicate  {
  private static final AlarmEventFilter instance = new AlarmEventFilter();

  private AlarmEventFilter() {
  }

  public static Predicate getInstance() {
    return instance;
  }

  @Override public boolean test(Object event) {
    return ((EventMessage) event).getType() == EventMessage.EventType.EVENT_UPDATE_ALARM_ITEM;
  }
}
