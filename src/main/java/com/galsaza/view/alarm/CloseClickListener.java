package com.galsaza.view.alarm;

import android.view.View;

/**
 * Implementation of {@link android.view.View.OnClickListener}.
 */
final class CloseClickListener implements View.OnClickListener  {
  private final AlarmFragment target;

  private CloseClickListener(AlarmFragment target) {
    this.target = target;
  }

  public static View.OnClickListener create(AlarmFragment target) {
    return new CloseClickListener(target);
  }

  /**
   * Back button handler; it holds the fragment only to reach getActivity() when clicked.
   */
  @Override public void onClick(View view) {
    target.getActivity().finish();
  }
}
