/*
 * Handles the add button on the alarm list page. It first folds any open rows. If the adapter
 * already holds four or more alarms, it shows a localized failure message; otherwise it opens an
 * alarm editor for a free slot, with the list fragment as the editor's callback.
 */
package com.galsaza.view.alarm;

import android.view.View;

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.creative.alarm.AlarmItem;
import com.galsaza.model.creative.lighting.AlarmStore;
import com.galsaza.view.pagesmsccontent.FragmentUtils;

/**
 * Implementation of {@link android.view.View.OnClickListener}.
 */
final class AddAlarmClickListener implements View.OnClickListener  {
  private final AlarmFragment target;

  private AddAlarmClickListener(AlarmFragment target) {
    this.target = target;
  }

  public static View.OnClickListener create(AlarmFragment target) {
    return new AddAlarmClickListener(target);
  }

  @Override public void onClick(View view) {
    target.adapter.closeAllItems();
    if (target.adapter.getCount() >= 4) {
      String fail = StringResources.getString("alarm_Set_fail");
      WAApplication.instance.showMessage(target.getActivity(), true, fail);
    } else {
      // start add alarm page
      AlarmEditFragment frag = new AlarmEditFragment();
      int index = AlarmStore.findFreeIndex();
      // Passes 1 as the first argument, where AlarmItemClickListener passes 0 when editing an
      // existing alarm; the free slot index is both the slot and the value handed to
      // AlarmItem.fromMode.
      frag.setAlarmArgs(1, index, AlarmItem.fromMode((byte) index));
      frag.setCallback(target);

      FragmentUtils.addFragment(target.getActivity(), R.id.vfrag, frag, true);
    }
  }
}
