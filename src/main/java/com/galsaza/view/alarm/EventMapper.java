/*
 * Shared, stateless mapper that turns an EventMessage into its data payload; any other input type
 * throws ClassCastException on the cast.
 */
package com.galsaza.view.alarm;

import com.galsaza.utils.event.EventMessage;

import io.reactivex.functions.Function;

/**
 * Implementation of {@link io.reactivex.functions.Function}.
 */
final class EventMapper implements Function  {
  private static final EventMapper instance = new EventMapper();

  private EventMapper() {
  }

  public static Function getInstance() {
    return instance;
  }

  @Override public Object apply(Object event) {
    return ((EventMessage) event).getData();
  }
}
