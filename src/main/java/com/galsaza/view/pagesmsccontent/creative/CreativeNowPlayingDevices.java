/*
 * Activity that lists the devices from DeviceManager2 and lets the user pick which one the app
 * controls. onCreate inflates the layout and then runs initViews, bindListeners and
 * applyHeaderColor in that order, because the listeners attach to views that initViews looks up. A
 * row tap looks up the device's channel in ConnectionManager. When a channel exists, the tap
 * stores the channel, the device and its uuid in application-wide state before closing. The
 * adapter reads that same current device to decide which row gets the selection tick.
 */
package com.galsaza.view.pagesmsccontent.creative;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.store.CurrentDeviceStore;
import com.galsaza.service.ConnectionManager;
import com.galsaza.service.DeviceChannel;
import com.galsaza.service.DeviceManager;
import com.galsaza.service.DeviceManager2;
import app.core.ThemeColors;

import java.util.List;

public class CreativeNowPlayingDevices extends Activity {
    private Button
            backButton,
            cancelButton;

    private TextView titleView;
    private ListView deviceList;
    private NowPlayingAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frag_music_play_on);

        initViews();
        bindListeners();
        applyHeaderColor();
    }

    /**
     * Looks up the shared header views and hides the back button. It turns the right-hand header
     * button into a Cancel text button whose color comes from a selector built from the two theme
     * colors, then fills the list.
     */
    public void initViews() {
        backButton = (Button) findViewById(R.id.vback);
        backButton.setVisibility(View.GONE);

        titleView = (TextView) findViewById(R.id.vtitle);
        titleView.setText(getResources().getString(R.string.speakers));

        cancelButton = (Button) findViewById(R.id.vmore);
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setBackground(null);
        cancelButton.setText(getResources().getString(R.string.cancel));
        cancelButton.setTextColor(StringResources.createColorSelector(ThemeColors.activeAccent, ThemeColors.inactiveGray));

        deviceList = (ListView) findViewById(R.id.vlist);
        loadDevices();
    }

    /**
     * Fetches the devices once, when the screen is built; nothing in this class reloads the list
     * after this call.
     */
    private void loadDevices() {
        List<DeviceInfo> mList = DeviceManager2.getInstance().getDevices();
        adapter = new NowPlayingAdapter();
        adapter.setItems(mList);
        deviceList.setAdapter(adapter);
    }

    public void bindListeners() {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tapped device with no channel only closes the screen, leaving the earlier
                // selection untouched.
                if (adapter != null && adapter.getItem(position) != null) {
                    DeviceInfo device = (DeviceInfo) adapter.getItem(position);

                    DeviceChannel currentDeivce = ConnectionManager.getInstance().getChannel(device.uuid);

                    if (currentDeivce == null) {
                        finish();
                    } else {
                        // The selection is written to three places: the application's active
                        // channel, its current device and the uuid in CurrentDeviceStore. The
                        // adapter's tick mark reads currentDevice.
                        WAApplication.instance.setDeviceChannel(currentDeivce);
                        WAApplication.instance.currentDevice = device;
                        CurrentDeviceStore.getInstance().setUuid(device.uuid);
                        finish();
                    }
                }
            }
        });
    }

    public void applyHeaderColor() {
        View headerView = findViewById(R.id.vheader);
        headerView.setBackgroundColor(ThemeColors.headerBackground);
    }

    /**
     * Row adapter backed by the list given to setItems; a null list shows zero rows.
     */
    class NowPlayingAdapter extends BaseAdapter {
        private List<DeviceInfo> items;

        public void setItems(List<DeviceInfo> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so the id argument in onItemClick carries nothing; the click
            // handler relies on the position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView tv;
            // A newly inflated row hides its icon and divider once and caches its title view in
            // the tag, so a recycled row skips these lookups.
            if (convertView == null) {
                convertView = LayoutInflater.from(CreativeNowPlayingDevices.this).inflate(R.layout.creative_source_item, null);
                tv = (TextView) convertView.findViewById(R.id.source_title);
                convertView.findViewById(R.id.source_icon).setVisibility(View.GONE);
                convertView.findViewById(R.id.line).setVisibility(View.GONE);
                convertView.setTag(tv);
            } else {
                tv = (TextView) convertView.getTag();
            }

            DeviceInfo device = items.get(position);

		    /* 显示device name */
            List<DeviceInfo> dl = DeviceManager.getInstance().getGroupDevices(device.uuid);
            // A device is treated as a group master when DeviceManager returns at least one group
            // member for its uuid and its group name is non-empty; only then is the group name
            // shown. For example, a device named Kitchen with group name Downstairs and two
            // members shows Downstairs.
            boolean isGroupMasterDev = (dl != null && !dl.isEmpty() && !TextUtils.isEmpty(device.groupName));
            String name = (isGroupMasterDev) ? device.groupName : device.name;
            tv.setText(name);

            // Each row gets full width and the px60 height, set again on every bind.
            convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.px60)));
            // The tick's visibility is set both ways on every bind, because a recycled row may
            // still show the tick from the device it displayed before.
            boolean isDefaultDevice = (WAApplication.instance.currentDevice != null) && (WAApplication.instance.currentDevice.uuid.equals(device.uuid));
            convertView.findViewById(R.id.isSelected).setVisibility(isDefaultDevice ? View.VISIBLE : View.GONE);
            return convertView;
        }
    }
}
