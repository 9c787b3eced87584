package com.galsaza.view.alarm;

/**
 * Implementation of {@link Runnable}.
 */
final class AlarmRefreshTask implements Runnable  {
  /**
   * Bound to one fragment; run hands it to AlarmEditFragment.refreshViews.
   */
  private final AlarmEditFragment target;

  private AlarmRefreshTask(AlarmEditFragment target) {
    this.target = target;
  }

  public static Runnable create(AlarmEditFragment target) {
    return new AlarmRefreshTask(target);
  }

  @Override public void run() {
    target.refreshViews();
  }
}
