/*
 * Handles a tap on an alarm row's toggle. It flips the view's selected state and passes the new
 * value, with the captured position and alarm, to AlarmListAdapter.updateAlarmState, which stores
 * the change and redraws the list.
 */
package com.galsaza.view.alarm.adapter;

import android.view.View;

import com.galsaza.model.creative.alarm.AlarmItem;

final class ToggleClickListener implements View.OnClickListener {
    private final AlarmListAdapter adapter;
    private final int position;
    private final AlarmItem alarm;

    private ToggleClickListener(AlarmListAdapter adapter, int position, AlarmItem alarm) {
        this.adapter = adapter;
        this.position = position;
        this.alarm = alarm;
    }

    public static View.OnClickListener create(AlarmListAdapter adapter, int position, AlarmItem alarm) {
        return new ToggleClickListener(adapter, position, alarm);
    }

    @Override
    public void onClick(View view) {
        boolean selected = !view.isSelected();
        view.setSelected(selected);
        adapter.updateAlarmState(position, alarm, selected);
    }
}
