/*
 * Fragment form of the speaker list: it shows the devices from DeviceManager2 in the same layout
 * but changes no application state itself. onCreateView inflates the layout and runs initViews,
 * bindListeners and applyHeaderColor in that order, since the listeners attach to views found by
 * initViews. A row tap hands the chosen DeviceInfo to the DeviceSelectListener registered through
 * setOnDeviceSelectListener. Cancel pops the back stack through FragmentUtils.
 */
package com.galsaza.view.pagesmsccontent.creative;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.galsaza.Creative.R;
import com.galsaza.model.DeviceInfo;
import com.galsaza.service.DeviceManager2;
import com.galsaza.view.pagesmsccontent.FragmentUtils;

import java.util.List;

public class DevicesFragment extends Fragment {
    private View rootView;

    private Button
            backButton,
            cancelButton;

    private TextView titleView;
    private ListView deviceList;
    private DeviceAdapter adapter;

    /**
     * Read when a row is tapped, so it may be set before or after the view is created; while it is
     * null a row tap does nothing.
     */
    DeviceSelectListener listener = null;

    /**
     * Receives the tapped device; what to do with it is left entirely to the implementer.
     */
    public interface DeviceSelectListener {
        void onDeviceSelected(DeviceInfo device);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent and kept in rootView, which every later findViewById call in
        // this class goes through.
        rootView = inflater.inflate(R.layout.frag_music_play_on, null);

        initViews();
        bindListeners();
        applyHeaderColor();

        return rootView;
    }

    /**
     * Same header setup as the activity version, except that the Cancel button gets one fixed
     * color resource instead of a color selector.
     */
    public void initViews() {
        backButton = (Button) rootView.findViewById(R.id.vback);
        backButton.setVisibility(View.GONE);

        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        titleView.setText(getResources().getString(R.string.speakers));

        cancelButton = (Button) rootView.findViewById(R.id.vmore);
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setBackground(null);
        cancelButton.setText(getResources().getString(R.string.cancel));
        cancelButton.setTextColor(getResources().getColor(R.color.color_00ACC1));

        deviceList = (ListView) rootView.findViewById(R.id.vlist);
        loadDevices();
    }

    /**
     * Loads the device list once, when the view is created; nothing here reloads it.
     */
    private void loadDevices() {
        List<DeviceInfo> mList = DeviceManager2.getInstance().getDevices();
        adapter = new DeviceAdapter();
        adapter.setDevices(mList);
        deviceList.setAdapter(adapter);
    }

    public void bindListeners() {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentUtils.popBackStack(getActivity());
            }
        });

        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item must be non-null before it is passed on, so the listener never receives
                // a null device from here.
                if (adapter != null && adapter.getItem(position) != null) {
                    DeviceInfo device = (DeviceInfo) adapter.getItem(position);
                    if (listener != null)
                        listener.onDeviceSelected(device);
                }
            }
        });
    }

    public void applyHeaderColor() {
        View headerView = rootView.findViewById(R.id.vheader);
        // The header color comes from a fixed color resource rather than from the theme colors.
        headerView.setBackgroundColor(getResources().getColor(R.color.color_25252F));
    }

    public void setOnDeviceSelectListener(DeviceSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Shows plain device names only; unlike the activity's adapter, it ignores group names and
     * never marks a current device.
     */
    class DeviceAdapter extends BaseAdapter {
        private List<DeviceInfo> devices;

        public void setDevices(List<DeviceInfo> devices) {
            this.devices = devices;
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
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView tv;
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.creative_source_item, null);
                tv = (TextView) convertView.findViewById(R.id.source_title);
                convertView.findViewById(R.id.source_icon).setVisibility(View.GONE);
                // The selection tick is hidden when a row is first inflated, and no code here
                // shows it again, so recycled rows stay without it too.
                convertView.findViewById(R.id.isSelected).setVisibility(View.GONE);
                convertView.findViewById(R.id.line).setVisibility(View.GONE);
                convertView.setTag(tv);
            } else {
                tv = (TextView) convertView.getTag();
            }
            DeviceInfo device = devices.get(position);
            tv.setText(device.name);
            // Full width and the px60 height, applied on every bind.
            convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.px60)));
            return convertView;
        }
    }
}
