/*
 * Shows a header titled with the Soundspa string and a list of the devices from DeviceManager2
 * that WifiUtils.isCustomProject accepts. Tapping a device opens a SoundspaFragment for it. The
 * flow matches the sleep-timer device list: createView runs initPageViews, which styles the
 * header, loads devices and attaches a SoundSpaDeviceListAdapter, and then bindPageListeners. A
 * tap writes the device to WAApplication.instance.selectedDevice. Back finishes the hosting
 * activity.
 */
package com.galsaza.view.pagesmsccontent.creative.lighting;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galsaza.Creative.R;
import com.galsaza.creative.adapter.SoundSpaDeviceListAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfo;
import com.galsaza.service.DeviceManager2;
import com.galsaza.utils.WifiUtils;
import com.galsaza.view.pagesmsccontent.ContainerActivity;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.PresetPageFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the devices that pass WifiUtils.isCustomProject. Tapping one opens SoundspaFragment for
 * that device.
 */
public class SoundspaDeviceFragment extends PresetPageFragment{

    private ContainerActivity activity;
    private Button backButton;
    private TextView titleView;
    private Resources resources;
    private ListView listView;
    private SoundSpaDeviceListAdapter adapter;
    /**
     * Shared with the adapter. Entries are only ever appended here.
     */
    private ArrayList<DeviceInfo> devices = new ArrayList<>();

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.frag_creative_soundspa_devices, null);
        // Cached because the item click handler passes this activity to FragmentUtils.addFragment.
        activity = (ContainerActivity) getActivity();
        resources = WAApplication.instance.getResources();
        // The order is fixed: bindPageListeners uses backButton and listView, which initPageViews
        // assigns.
        initPageViews();
        bindPageListeners();

        return contentView;
    }

    /**
     * backButton and titleView must be assigned before this runs. The icon gets explicit bounds
     * because setCompoundDrawables draws nothing without them.
     */
    public void initHeader() {
        backButton.setBackground(null);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) backButton.getLayoutParams();
        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.px5);
        backButton.setLayoutParams(params);
        Drawable left = resources.getDrawable(R.drawable.select_icon_menu_back);
        left.setBounds(0, 0, left.getMinimumWidth(), left.getMinimumHeight());
        backButton.setCompoundDrawables(left, null, null, null);

        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setText(resources.getString(R.string.Soundspa));
        contentView.findViewById(R.id.vheader).setBackgroundColor(getResources().getColor(R.color.color_25252F));
    }

    @Override
    public void initPageViews() {
        backButton = (Button) contentView.findViewById(R.id.vback);
        titleView = (TextView) contentView.findViewById(R.id.vtitle);
        initPageView(contentView);
        initHeader();
        // The adapter does not exist yet, so no change notification is sent. The adapter created
        // two lines below sees the filled list directly.
        loadDevices();
        listView = (ListView) contentView.findViewById(R.id.vlist);
        adapter = new SoundSpaDeviceListAdapter(activity, devices);
        listView.setAdapter(adapter);
    }

    private void loadDevices(){
        List<DeviceInfo> deviceInfoList = DeviceManager2.getInstance().getDevices();
        // With no devices, or a null list, nothing is added and the list stays empty.
        if (deviceInfoList != null && deviceInfoList.size() != 0) {
            // Walks backwards while removing rejected devices from the returned list, so the
            // indices still to visit do not move.
            for (int i = deviceInfoList.size() - 1; i >= 0; i--) {
                DeviceInfo info = deviceInfoList.get(i);
                if (!WifiUtils.isCustomProject(info))
                    deviceInfoList.remove(i);
            }
            devices.addAll(deviceInfoList);
            if(adapter!=null)
                adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void bindPageListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v == backButton){
                    getActivity().finish();
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Re-fetches the device by uuid. A device the manager has dropped is ignored.
                DeviceInfo info = (DeviceInfo) parent.getItemAtPosition(position);
                if (info != null) {
                    DeviceInfo mSelectedDev = DeviceManager2.getInstance().getDevice(info.uuid);
                    if(mSelectedDev != null){
                        WAApplication.instance.selectedDevice = mSelectedDev;
                        SoundspaFragment fragment = new SoundspaFragment();
                        // The device is handed over before the fragment is added, so it is set
                        // before that fragment builds its view.
                        fragment.setDevice(mSelectedDev);
                        FragmentUtils.addFragment(activity, R.id.activity_container, fragment, true);
                    }
                }
            }
        });
    }
}
