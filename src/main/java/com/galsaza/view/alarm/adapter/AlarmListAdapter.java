/*
 * Shows alarms as swipeable list rows and turns taps on a row into changes to that alarm.
 * createItemView inflates a row and hooks its swipe layout, so the controls behind it are enabled
 * only while the row is open. bindItemView fills a row from the AlarmItem at that position and
 * attaches a ToggleClickListener and a DeleteClickListener. A toggle tap comes back through
 * updateAlarmState, while a delete tap is only forwarded to the listener given to
 * setOnDeleteListener.
 */
package com.galsaza.view.alarm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.skin.StringResources;
import com.views.view.swipelayout.SwipeAdapter;
import com.views.view.swipelayout.SwipeLayout;
import com.views.view.swipelayout.SwipeListenerAdapter;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.creative.alarm.AlarmItem;
import com.galsaza.model.creative.lighting.AlarmStore;
import com.galsaza.utils.mcu.McuCommands;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AlarmListAdapter extends SwipeAdapter {
    /**
     * The list is kept by reference, so rows show whatever the caller's list holds when they are
     * drawn, and updateAlarmState changes its items in place.
     */
    List<AlarmItem> alarms = new ArrayList<>();
    /**
     * DeleteClickListener reads this directly; while it is null, delete taps do nothing.
     */
    OnDeleteListener deleteListener;
    private Context context;

    public AlarmListAdapter(Context context) {
        this.context = context;
    }

    /**
     * The list must not be null, because getCount calls size on it.
     */
    public void setAlarms(List<AlarmItem> alarms) {
        this.alarms = alarms;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return alarms.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself, not the AlarmItem.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getSwipeViewId(int position) {
        return R.id.swipe;
    }

    @Override
    public View createItemView(int i, ViewGroup viewGroup) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_allalarms_swipelayout, null);
        SwipeLayout swipeView = (SwipeLayout) view.findViewById(getSwipeViewId(i));

        // The swipe listener only sets the controls after a row is first opened or closed; until
        // then they keep the enabled state they were inflated with.
        swipeView.addSwipeListener(new SwipeListenerAdapter() {
            @Override
            public void onOpen(SwipeLayout layout) {
                super.onOpen(layout);
                setLayoutChildrenEnabled(layout, true);
            }

            @Override
            public void onClose(SwipeLayout layout) {
                super.onClose(layout);
                setLayoutChildrenEnabled(layout, false);
            }

            private void setLayoutChildrenEnabled(SwipeLayout layout, boolean enabled) {
                // Only the layout's second child is switched
                setChildrenEnabled(layout.getChildAt(1), enabled);
            }
        });
        return view;
    }

    @Override
    public void bindItemView(int i, View view) {
        TextView timeText = (TextView) view.findViewById(R.id.valarm_time);
        TextView ampmText = (TextView) view.findViewById(R.id.valarm_time_ampm);
        TextView triggerText = (TextView) view.findViewById(R.id.valarm_trigger);
        ToggleButton enableToggle = (ToggleButton) view.findViewById(R.id.valarm_enable);
        Button deleteButton = (Button) view.findViewById(R.id.valarm_delete);

        final AlarmItem alarm = alarms.get(i);

        deleteButton.setText(StringResources.getString("alarm_Delete"));

        // Two-digit 12-hour time: getHour12() 7 and minute 5 give "07:05", and isAm() picks the
        // suffix.
        timeText.setText(String.format(Locale.getDefault(), "%02d:%02d", alarm.getHour12(), alarm.getMinute()));
        ampmText.setText(alarm.isAm() ? "AM" : "PM");
        triggerText.setText(alarm.getRepeatText());
        // The toggle shows as selected for every mode except 0x04, which matches the two values
        // updateAlarmState writes.
        enableToggle.setSelected(alarm.getMode() != 0x04);

        timeText.setTextColor(WAApplication.instance.getResources().getColor(R.color.white));
        triggerText.setTextColor(WAApplication.instance.getResources().getColor(R.color.dark_gray));

        // Listeners are made again on every bind, so a recycled view acts on its new alarm and not
        // on the one it showed before.
        enableToggle.setOnClickListener(ToggleClickListener.create(this, i, alarm));

        deleteButton.setOnClickListener(DeleteClickListener.create(this, alarm));
    }

    /**
     * Depth-first walk that sets the enabled flag on the view and on all its descendants; a null
     * view, such as getChildAt returns for a missing index, is skipped.
     */
    private void setChildrenEnabled(View view, boolean enabled) {
        if (view == null) return;
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setChildrenEnabled(group.getChildAt(i), enabled);
            }
        }
    }

    /**
     * The mode is set first, so the same changed object goes to McuCommands and is saved by
     * AlarmStore under the current device and its slot. Redrawing comes last, so the toggle shows
     * the new mode.
     */
    final void updateAlarmState(int position, AlarmItem itemAlarm, boolean enable) {
        itemAlarm.setMode(enable ? 0x02 : 0x04);
        McuCommands.sendCreativeValue(itemAlarm);
        AlarmStore.replaceAlarmAndSave(WAApplication.instance.currentDevice, itemAlarm.getSlot(), itemAlarm);
        notifyDataSetChanged();
    }

    public void setOnDeleteListener(OnDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public interface OnDeleteListener {
        void onAlarmDelete(AlarmItem alarm);
    }
}
