/*
 * Defers a call to AlarmEditFragment.applyItems with the list and position captured at creation,
 * so it can run later. The list is held by reference, so applyItems sees any changes made to it
 * before run.
 */
package com.galsaza.view.alarm;

import java.util.List;

/**
 * Implementation of {@link Runnable}.
 */
final class AlarmListRunnable implements Runnable  {
  private final AlarmEditFragment owner;

  private final List items;

  private final int position;

  private AlarmListRunnable(AlarmEditFragment owner, List items, int position) {
    this.owner = owner;
    this.items = items;
    this.position = position;
  }

  public static Runnable create(AlarmEditFragment owner, List items, int position) {
    return new AlarmListRunnable(owner, items, position);
  }

  @Override public void run() {
    owner.applyItems(items, position);
  }
}
