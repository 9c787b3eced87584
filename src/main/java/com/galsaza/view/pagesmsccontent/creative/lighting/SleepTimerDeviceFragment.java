/*
 * Shows a header and a list of the devices from DeviceManager2 that WifiUtils.isCustomProject
 * accepts, and opens a SleepTimerEditFragment for the device the user taps. createView inflates
 * the layout, then calls initPageViews, which builds the header, fills the devices list and
 * attaches the adapter, and then bindPageListeners. A tap also stores the chosen device in
 * WAApplication.instance.selectedDevice, which is application-wide state. The back button finishes
 * the whole hosting activity; it does not pop a fragment.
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

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.creative.adapter.SoundSpaDeviceAdapter;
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
 * Lists the devices for which WifiUtils.isCustomProject holds. Tapping one opens
 * SleepTimerEditFragment for that device.
 */
public class SleepTimerDeviceFragment extends PresetPageFragment {

    private ContainerActivity activity;
    private Button backButton;
    private TextView titleView;
    private Resources resources;
    private ListView listView;
    private SoundSpaDeviceAdapter adapter;
    /**
     * Backing list shared with the adapter. loadDevices only appends to it and never clears it.
     */
    private ArrayList<DeviceInfo> devices = new ArrayList<>();
    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.frag_creative_devices, null);
        // The cast throws ClassCastException if the fragment is hosted by any other activity type.
        activity = (ContainerActivity) getActivity();
        resources = WAApplication.instance.getResources();
        // initPageViews must run first because it assigns backButton and listView, which
        // bindPageListeners uses when attaching listeners.
        initPageViews();
        bindPageListeners();

        return contentView;
    }

    /**
     * Needs backButton and titleView to be assigned already. It removes the button's default
     * background, sets its left margin from the px5 dimension and puts the back icon on its left
     * side.
     */
    public void initHeader() {
        backButton.setBackground(null);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) backButton.getLayoutParams();
        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.px5);
        backButton.setLayoutParams(params);
        Drawable left = resources.getDrawable(R.drawable.select_icon_menu_back);
        // setCompoundDrawables draws nothing for a drawable without bounds, so the bounds are set
        // to the icon's minimum size first.
        left.setBounds(0, 0, left.getMinimumWidth(), left.getMinimumHeight());
        backButton.setCompoundDrawables(left, null, null, null);

        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setText(StringResources.getString("devicelist_Sleep_Timer"));
        contentView.findViewById(R.id.vheader).setBackgroundColor(getResources().getColor(R.color.color_25252F));
    }

    @Override
    public void initPageViews() {
        backButton = (Button) contentView.findViewById(R.id.vback);
        titleView = (TextView) contentView.findViewById(R.id.vtitle);
        initPageView(contentView);
        initHeader();
        // On this first call adapter is still null, so loadDevices skips notifyDataSetChanged, and
        // the adapter built below reads the list already filled.
        loadDevices();
        listView = (ListView) contentView.findViewById(R.id.vlist);
        adapter = new SoundSpaDeviceAdapter(activity, devices);
        listView.setAdapter(adapter);
    }

    private void loadDevices(){
        // Entries that fail the check are removed from the returned list itself. The scan runs
        // from the end so each removal shifts only indices already visited. For example, with size
        // 3, removing index 2 and then index 0 never skips index 1.
        List<DeviceInfo> deviceInfoList = DeviceManager2.getInstance().getDevices();
        // A null or empty result leaves devices empty, which gives an empty list on screen.
        if (deviceInfoList != null && deviceInfoList.size() != 0) {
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
                // The tapped entry is looked up again by uuid, so the edit screen gets the
                // manager's current instance. If the manager no longer knows the device, the tap
                // does nothing.
                DeviceInfo info = (DeviceInfo) parent.getItemAtPosition(position);
                if (info != null) {
                    DeviceInfo mSelectedDev = DeviceManager2.getInstance().getDevice(info.uuid);
                    if(mSelectedDev != null){
                        WAApplication.instance.selectedDevice = mSelectedDev;
                        SleepTimerEditFragment fragment = new SleepTimerEditFragment();
                        // setDevice has to run before addFragment, because the edit screen reads
                        // the device for its title while its view is built.
                        fragment.setDevice(mSelectedDev);
                        FragmentUtils.addFragment(getActivity(), R.id.activity_container, fragment, true);
                    }
                }
            }
        });
    }
}
