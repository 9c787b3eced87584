/*
 * Opens the alarm editor for a tapped row, unless some row is open, in which case the tap only
 * folds the open rows. The editor receives copy() of the tapped item with mode set to 2, its own
 * slot and a first argument of 0, and the list fragment is its callback.
 */
package com.galsaza.view.alarm;

import android.view.View;
import android.widget.AdapterView;

import com.galsaza.Creative.R;
import com.galsaza.model.creative.alarm.AlarmItem;
import com.galsaza.view.pagesmsccontent.FragmentUtils;

/**
 * Implementation of {@link android.widget.AdapterView.OnItemClickListener}.
 */
final class AlarmItemClickListener implements AdapterView.OnItemClickListener  {
  private final AlarmFragment target;

  private AlarmItemClickListener(AlarmFragment target) {
    this.target = target;
  }

  public static AdapterView.OnItemClickListener create(AlarmFragment target) {
    return new AlarmItemClickListener(target);
  }

  @Override public void onItemClick(AdapterView parent, View view, int position, long id) {
    if (target.adapter.hasOpenItems()) {
      // if some item is open, close it
      target.adapter.closeAllItems();
    } else {
      // edit alarm schedule page
      AlarmEditFragment frag = new AlarmEditFragment();
      AlarmItem r = target.alarms.get(position).copy();
      // setMode is applied to the copy rather than to the entry held in target.alarms.
      r.setMode(2);

      frag.setAlarmArgs(0, r.getSlot(), r);
      frag.setCallback(target);

      FragmentUtils.addFragment(target.getActivity(), R.id.vfrag, frag, true);
    }
  }
}
