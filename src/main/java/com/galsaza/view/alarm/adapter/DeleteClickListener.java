/*
 * Passes a delete tap on an alarm row to the adapter's delete listener, together with the alarm
 * captured at bind time. Nothing is removed from the list here, and with no listener set the tap
 * is ignored.
 */
package com.galsaza.view.alarm.adapter;

import android.view.View;

import com.galsaza.model.creative.alarm.AlarmItem;

final class DeleteClickListener implements View.OnClickListener {
    private final AlarmListAdapter adapter;
    private final AlarmItem alarm;

    private DeleteClickListener(AlarmListAdapter adapter, AlarmItem alarm) {
        this.adapter = adapter;
        this.alarm = alarm;
    }

    public static View.OnClickListener create(AlarmListAdapter adapter, AlarmItem alarm) {
        return new DeleteClickListener(adapter, alarm);
    }

    @Override
    public void onClick(View v) {
        if (adapter.deleteListener != null)
            adapter.deleteListener.onAlarmDelete(alarm);
    }
}
