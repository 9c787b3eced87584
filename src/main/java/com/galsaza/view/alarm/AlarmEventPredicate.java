/*
 * Shared, stateless predicate that passes an EventMessage only when it carries data, so a later
 * step that extracts getData, as EventMapper does, gets no null payload.
 */
package com.galsaza.view.alarm;

import com.galsaza.utils.event.EventMessage;

import io.reactivex.functions.Predicate;

/**
 * Implementation of {@link Predicate}.
 */
final class AlarmEventPredicate implements Predicate  {
  private static final AlarmEventPredicate instance = new AlarmEventPredicate();

  private AlarmEventPredicate() {
  }

  public static Predicate getInstance() {
    return instance;
  }

  @Override public boolean test(Object event) {
    return ((EventMessage) event).getData() != null;
  }
}
