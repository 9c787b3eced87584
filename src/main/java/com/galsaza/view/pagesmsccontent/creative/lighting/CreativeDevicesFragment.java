/*
 * Lists the alarms of each device that passes WifiUtils.isCustomProject, and opens the alarm
 * settings screen for a tapped device. createView binds the views, attaches the listeners and
 * styles the header, in that order. Binding the views also gives the adapter one empty row per
 * device, subscribes to the event bus and sends each device a command. Alarm responses then arrive
 * as bus events. They are merged per device in alarmsByDevice, saved through AlarmStore and pushed
 * into DeviceAlarmAdapter, which copies each list into a row and renders it as a time summary.
 * onDestroyView clears the subscriptions.
 */
package com.galsaza.view.pagesmsccontent.creative.lighting;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.DebugLog;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.creative.alarm.AlarmItem;
import com.galsaza.model.creative.lighting.AlarmStore;
import com.galsaza.service.DeviceManager2;
import com.galsaza.utils.WifiUtils;
import com.galsaza.utils.event.EventBus;
import com.galsaza.utils.event.EventMessage;
import com.galsaza.utils.mcu.McuCommands;
import com.galsaza.view.alarm.AlarmSettingMainActivity;
import com.galsaza.view.countdownview.CountdownView;
import com.galsaza.view.pagesmsccontent.PresetPageFragment;
import com.galsaza.view.pagesmsccontent.creative.lighting.model.LightingModelEntry;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class CreativeDevicesFragment extends PresetPageFragment {
    DeviceAlarmAdapter adapter;
    private ListView listView;
    private Button backButton;
    private TextView titleView;
    private Resources resources;

    /**
     * Per-device alarm lists keyed by DeviceInfo.uuid. loadDevices seeds them empty, and single
     * alarm responses update them in place. The adapter rows hold copies of these lists, not the
     * lists themselves.
     */
    HashMap<String, ArrayList<AlarmItem>> alarmsByDevice = new HashMap<>();
    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageContentView = inflater.inflate(R.layout.frag_creative_devices, null);
        resources = WAApplication.instance.getResources();
        initPageViews();
        bindPageListeners();
        finishPageSetup();
        return pageContentView;
    }

    @Override
    public void onDestroyView() {
        // clear() disposes both subscriptions, so no later event touches the adapter after the
        // view is gone. It also leaves the container usable, so a later createView can subscribe
        // again.
        disposables.clear();
        super.onDestroyView();
    }

    @Override
    public void finishPageSetup() {
        backButton.setBackground(null);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) backButton.getLayoutParams();
        lp.leftMargin = getAppResources().getDimensionPixelSize(R.dimen.px5);
        backButton.setLayoutParams(lp);
        // setCompoundDrawables needs bounds already set on the drawable, so they are set to its
        // minimum width and height first.
        Drawable drawable = resources.getDrawable(R.drawable.select_icon_menu_back);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        backButton.setCompoundDrawables(drawable, null, null, null);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setText(StringResources.getString("devicelist_Alarm_Clock"));
        pageContentView.findViewById(R.id.vheader).setBackgroundColor(getAppResources().getColor(R.color.color_25252F));
    }

    @Override
    public void initPageViews() {
        backButton = (Button) pageContentView.findViewById(R.id.vback);
        titleView = (TextView) pageContentView.findViewById(R.id.vtitle);

        initPageView(pageContentView);
        listView = (ListView) pageContentView.findViewById(R.id.vlist);
        adapter = new DeviceAlarmAdapter();
        listView.setAdapter(adapter);
        // loadDevices runs only after the adapter is attached to the list, because it adds its
        // rows through the adapter.
        loadDevices();
    }

    private void loadDevices() {
        List<DeviceInfo> devices = DeviceManager2.getInstance().getDevices();
        if (devices == null || devices.size() == 0) {
            return;
        }

        // Iterating backward means a removal only shifts items that were already visited. For
        // example, removing index 3 of 5 leaves indexes 0 to 2 in place for the next steps. The
        // removal acts on the list object the manager returned.
        for (int i = devices.size() - 1; i >= 0; i--) {
            DeviceInfo device = devices.get(i);
            if (!WifiUtils.isCustomProject(device)) {
                devices.remove(i);
            }
        }
        // The subscriptions are in place before the loop below sends any command, so a response
        // posted on the bus after a command reaches them.
        subscribeAlarmUpdates();

        for (int i = 0; i < devices.size(); i++) {
            DeviceInfo res = devices.get(i);
            if (WifiUtils.isCustomProject(res)) {
                // Each device starts with an empty list, so its row shows the off text until a
                // response arrives for it.
                ArrayList<AlarmItem> schedules = new ArrayList<>();
                alarmsByDevice.put(res.uuid, schedules);
                adapter.updateDeviceAlarms(res, schedules);
                McuCommands.sendDeviceCommand(res);
            }
        }
    }


    /**
     * Two subscriptions on the shared event bus. The first merges single alarm responses into a
     * device's list, and the second replaces a device's whole list. Both subscribe at once, on
     * the calling thread, and deliver on the main thread because they touch the adapter.
     */
    @SuppressLint("CheckResult")
    private void subscribeAlarmUpdates() {
        disposables.add(EventBus.getInstance().toObservable()
                .filter(e -> alarmsByDevice != null)
                .filter(event -> event.getType() == EventMessage.EventType.EVENT_UPDATE_ALARM_LIST)
                .observeOn(AndroidSchedulers.mainThread())
                .filter(event -> event.getData() != null)
                .map(event -> (LightingModelEntry) event.getData())
                .filter(lightingModel -> lightingModel.getModel() != null)
                .distinctUntilChanged(lightingModel -> lightingModel.getModel().uuid + lightingModel.getName())
                .subscribe(lightingModel -> {
                    // distinctUntilChanged() drops an event only when its device id plus name
                    // equals that of the event just before it.
                    boolean found = false;
                    String infoString = lightingModel.getName();
                    DeviceInfo device = lightingModel.getModel();
                    DebugLog.debug(" tag ", "FragDevicesAlarms --> loadAlarms():" + device.uuid + "-" + infoString);
                    // drop the 12-character prefix and the trailing character of the response
                    infoString = infoString.substring(12, infoString.length() - 1);
                    // For a 20-character response, the parsed text is characters 12 to 18, seven
                    // in all. A response shorter than 13 characters makes the substring call above
                    // throw before this line is reached.
                    AlarmItem update = new AlarmItem(infoString);
                    // An update with mode 3 is dropped here, so it changes neither the stored list
                    // nor the row.
                    if (update.getMode() == 3) {
                        return;
                    }

                    ArrayList<AlarmItem> list = alarmsByDevice.get(device.uuid);
                    // A device missing from the map gets a fresh list here, and that list is not
                    // put back into the map. So only this one update is saved and shown for that
                    // device.
                    if (list == null) {
                        list = new ArrayList<>();
                    }

                    int index = -1;
                    // The first existing entry whose getSlot value equals the update's is
                    // replaced. With no such entry, the update is appended.
                    for (int j = 0; j < list.size(); j++) {
                        AlarmItem item = list.get(j);
                        if (item.getSlot() == update.getSlot()) {
                            index = j;
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        list.set(index, update);
                    } else {
                        list.add(update);
                    }
                    // The merged list is saved first and then handed to the adapter, which copies
                    // it. Later in-place removals by summarizeAlarms therefore never reach this
                    // list or what was saved.
                    AlarmStore.saveAlarms(device, list);
                    adapter.updateDeviceAlarms(device, list);
                }));

        disposables.add(EventBus.getInstance().toObservable()
                .filter(e -> alarmsByDevice != null)
                .filter(event -> event.getType() == EventMessage.EventType.EVENT_UPDATE_DEVICE_ALARM)
                .observeOn(AndroidSchedulers.mainThread())
                .filter(event -> event.getData() != null && adapter != null)
                .map(event -> (LightingBundle) event.getData())
                .subscribe(bundle -> {
                    // Replaces the row's list with the bundle's list as a whole. alarmsByDevice is
                    // left unchanged, so a later single response merges into the older map list
                    // instead.
                    adapter.updateDeviceAlarms(bundle.device, bundle.schedules);
                }));
    }

    @Override
    public void bindPageListeners() {
        backButton.setOnClickListener(v -> getHostActivity().finish());

        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (adapter != null) {
                LightingBundle res = (LightingBundle) adapter.getItem(position);

                // The row's device is looked up again by uuid, and if the manager no longer has
                // it, the tap does nothing. Otherwise both application-wide device fields are set
                // before AlarmSettingMainActivity is started.
                DeviceInfo deviceInfo = DeviceManager2.getInstance().getDeviceById(res.device.uuid);
                if (deviceInfo != null) {
                    WAApplication.instance.currentDevice = deviceInfo;
                    WAApplication.instance.selectedDevice = deviceInfo;
                    launchIntent(new Intent(getHostActivity(), AlarmSettingMainActivity.class));
                }
            }
        });
    }

    /**
     * Rows are LightingBundle objects, at most one per device uuid, kept in the order in which
     * each device was first added.
     */
    class DeviceAlarmAdapter extends BaseAdapter {
        private List<LightingBundle> devices;

        /**
         * Ignores a device with an empty uuid. Otherwise it copies the schedules, puts them into
         * the first row with the same uuid or appends a new row, and redraws. Example: updates for
         * A, then B, then A again leave two rows, A then B, with A holding the third list.
         */
        public void updateDeviceAlarms(DeviceInfo device, List<AlarmItem> schedules) {
            boolean found = false;
            String deviceId = device.uuid;
            if (!TextUtils.isEmpty(deviceId)) {
                schedules = new ArrayList<>(schedules);
                if (devices != null) {
                    for (int i = 0; i < devices.size(); i++) {
                        LightingBundle bundle = devices.get(i);
                        if (bundle.device.uuid.equals(deviceId)) {
                            found = true;
                            bundle.schedules = schedules;
                            break;
                        }
                    }
                    if (!found) {
                        devices.add(new LightingBundle(device, schedules));
                    }
                    notifyDataSetChanged();
                } else {
                    devices = new ArrayList<>();
                    devices.add(new LightingBundle(device, schedules));
                    notifyDataSetChanged();
                }
            }
        }

        @Override
        public int getCount() {
            return devices == null ? 0 : devices.size();
        }

        @Override
        public Object getItem(int position) {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports the same id, 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AlarmItemHolder holder;
            // A new row view is inflated only when no view is passed in for recycling, and its
            // holder is kept in the view's tag so reuse skips the findViewById lookups.
            if (convertView == null) {
                convertView = LayoutInflater.from(getHostActivity()).inflate(R.layout.item_sleep_time, null);
                holder = new AlarmItemHolder();
                holder.bindViews(convertView);
                convertView.setTag(holder);
            } else {
                holder = (AlarmItemHolder) convertView.getTag();
            }

            LightingBundle schedules = devices.get(position);
            holder.bindItem(schedules);

            return convertView;
        }

        /**
         * Entries with mode 4 are removed from the passed list itself, which is the row's copy, so
         * they stay removed on later binds. A null list, or one left empty after removal, gives
         * the off text.
         */
        private String summarizeAlarms(List<AlarmItem> schedules) {
            if (schedules == null) {
                return StringResources.getString("creative_off");
            }

            for (int i = schedules.size() - 1; i >= 0; i--) {
                AlarmItem schedule = schedules.get(i);
                if (schedule.getMode() == 4) {
                    schedules.remove(i);
                }
            }

            if (schedules.size() == 0) {
                return StringResources.getString("creative_off");
            }

            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < schedules.size(); i++) {
                AlarmItem schedule = schedules.get(i);
                if (schedule == null || schedule.getMode() == 4) {
                    continue;
                }

                // %02d pads single digits. Hour 7, minute 5 with isAm true gives "07:05AM", and
                // two entries are joined as "07:05AM, 09:30PM".
                String time = String.format(Locale.getDefault(), "%02d:%02d", schedule.getHour12(), schedule.getMinute());
                String amPm = schedule.isAm() ? "AM" : "PM";
                builder.append(time).append(amPm);

                if (i < schedules.size() - 1) {
                    builder.append(", ");
                }
            }
            String timeStr = builder.toString();
            if (TextUtils.isEmpty(timeStr)) {
                timeStr = StringResources.getString("creative_off");
            }
            return timeStr;
        }

        class AlarmItemHolder {
            CountdownView countdownView;
            TextView deviceNameView;
            TextView offLabel;
            LightingBundle device;

            public void bindViews(View itemView) {
                countdownView = (CountdownView) itemView.findViewById(R.id.countdownView);
                deviceNameView = (TextView) itemView.findViewById(R.id.device_name);
                offLabel = (TextView) itemView.findViewById(R.id.tv_off);
            }

            public void bindItem(LightingBundle device) {
                this.device = device;
                deviceNameView.setText(device.device.name);
                offLabel.setText(summarizeAlarms(device.schedules));
                offLabel.setVisibility(View.VISIBLE);
                // The countdown view is set INVISIBLE rather than GONE, so it still takes up its
                // layout space while the summary label is shown.
                countdownView.setVisibility(View.INVISIBLE);
            }
        }
    }
}
