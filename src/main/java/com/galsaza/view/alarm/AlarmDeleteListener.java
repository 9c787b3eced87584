/*
 * Forwards each delete request from an alarm list row to AlarmFragment.deleteAlarm with the same
 * AlarmItem. Instances come only from the static factory, since the constructor is private.
 */
package com.galsaza.view.alarm;

import com.galsaza.model.creative.alarm.AlarmItem;
import com.galsaza.view.alarm.adapter.AlarmListAdapter;

final class AlarmDeleteListener implements AlarmListAdapter.OnDeleteListener {
    private final AlarmFragment fragment;

    private AlarmDeleteListener(AlarmFragment fragment) {
        this.fragment = fragment;
    }

    public static AlarmListAdapter.OnDeleteListener create(AlarmFragment fragment) {
        return new AlarmDeleteListener(fragment);
    }

    @Override
    public void onAlarmDelete(AlarmItem alarm) {
        fragment.deleteAlarm(alarm);
    }
}
