/*
 * Shows up to four sound-spa lighting commands for a device and lets the user start, stop, add or
 * edit them. reloadItems fills the list from LightingStore, and an EventBus subscription parses
 * EVENT_UPDATE_SOUNDSPA strings into LightingCommand objects, merges them by group and saves each
 * one. Both paths skip commands whose effect is 3. Tapping a row opens SoundspaEditFragment in
 * mode 0 for its group, and the add button opens it in mode 1. setDevice should run before the
 * view is built, because the title and the store calls read the device.
 */
package com.galsaza.view.pagesmsccontent.creative.lighting;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.creative.adapter.SoundSpaAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.creative.lighting.LightingCommand;
import com.galsaza.model.creative.lighting.LightingStore;
import com.galsaza.utils.event.EventBus;
import com.galsaza.utils.event.EventMessage;
import com.galsaza.utils.mcu.McuCommands;
import com.galsaza.view.pagesmsccontent.ContainerActivity;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.PresetPageFragment;
import com.wiimu.util.DensityUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class SoundspaFragment extends PresetPageFragment implements View.OnClickListener {
    private Resources resources;
    private Button backButton;
    private TextView titleView;
    private ListView soundspaList;
    SoundSpaAdapter adapter;
    RelativeLayout maxTipsLayout;
    private TextView tipsView;

    Button moreButton;
    Button stopButton;
    ContainerActivity containerActivity;

    /**
     * The adapter reads this list directly. The event handler and reloadItems both change it and
     * then notify the adapter.
     */
    ArrayList<LightingCommand> soundspaItems = new ArrayList<>();
    /**
     * Kept so onDestroyView can end the EventBus subscription. A new subscription is made each
     * time the view is created.
     */
    private Disposable eventsDisposable;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters: initPageViews finds the views and builds the adapter that the later
        // steps use. subscribeEvents runs last, once the adapter exists.
        rootView = inflater.inflate(R.layout.frag_creative_soundspa_soundspas, null);
        containerActivity = (ContainerActivity) getActivity();
        resources = WAApplication.instance.getResources();
        initPageViews();
        bindPageListeners();
        initHeader();
        subscribeEvents();

        return rootView;
    }

    @Override
    public void initPageViews() {
        tipsView = rootView.findViewById(R.id.tips);
        backButton = (Button) rootView.findViewById(R.id.vback);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        moreButton = rootView.findViewById(R.id.vmore);
        stopButton = rootView.findViewById(R.id.bt_stop);
        initPageView(rootView);
        maxTipsLayout = rootView.findViewById(R.id.rl_max_tips);
        soundspaList = (ListView) rootView.findViewById(R.id.vlist);

        adapter = new SoundSpaAdapter(containerActivity, soundspaItems, adapterListener);
        soundspaList.setAdapter(adapter);

        stopButton.setVisibility(View.INVISIBLE);
        maxTipsLayout.setVisibility(View.INVISIBLE);
        stopButton.setText(StringResources.getString("devicelist_Stop_Soundspa").toUpperCase());
        tipsView.setText(StringResources.getString("devicelist_Maximum_4_soundspa_are_supported_"));
    }


    public void initHeader() {
        backButton.setOnClickListener(this);
        // The back button drops its background and shows only the back icon, shifted right by the
        // px5 dimension.
        backButton.setBackground(null);
        RelativeLayout.LayoutParams btnParams = (RelativeLayout.LayoutParams)
                backButton.getLayoutParams();
        btnParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.px5);
        backButton.setLayoutParams(btnParams);

        Drawable backBg = resources.getDrawable(R.drawable.select_icon_menu_back);
        backBg.setBounds(0, 0, backBg.getMinimumWidth(), backBg.getMinimumHeight());
        backButton.setCompoundDrawables(backBg, null, null, null);

        String title;
        // Falls back to the generic Soundspa title when no device was set before the view was
        // built.
        if (device != null) {
            title = device.name;
        } else {
            title = resources.getString(R.string.Soundspa);
        }

        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setText(title);


        Drawable drawable = getResources().getDrawable(R.drawable.selector_global_add);
        // setCompoundDrawables uses the bounds given here, so they are set from the drawable's
        // minimum size. The factor 1 leaves that size unchanged.
        drawable.setBounds(0, 0, 1 * drawable.getMinimumWidth(), 1 * drawable.getMinimumHeight());
        moreButton.setCompoundDrawables(drawable, null, null, null);
        moreButton.setBackground(null);
        RelativeLayout.LayoutParams more_RelParams = (RelativeLayout.LayoutParams) moreButton.getLayoutParams();
        more_RelParams.setMargins(0, 0, DensityUtil.dpToPx(10), 0);
        moreButton.setLayoutParams(more_RelParams);
        moreButton.setVisibility(View.VISIBLE);
        moreButton.setOnClickListener(this);
        View header = rootView.findViewById(R.id.vheader);
        header.setBackgroundColor(getResources().getColor(R.color.color_25252F));
    }

    DeviceInfo device;

    public void setDevice(DeviceInfo deviceInfo) {
        device = deviceInfo;
    }

    @Override
    public void onDestroyView() {
        if (eventsDisposable != null) {
            eventsDisposable.dispose();
            eventsDisposable = null;
        }
        super.onDestroyView();
    }

    /**
     * Must run after initPageViews, because the handler writes to the adapter and the buttons.
     * After subscribing, it asks the device to resume through McuCommands.
     */
    private void subscribeEvents() {
        // Events pass only while isAdded() holds and the adapter exists. Parsing runs after observeOn,
        // so it happens on the main thread with the UI updates.
        eventsDisposable = EventBus.getInstance().toObservable()
                .filter(o -> isAdded() && adapter != null)
                .filter(o -> o.getType() == EventMessage.EventType.EVENT_UPDATE_SOUNDSPA)
                .observeOn(AndroidSchedulers.mainThread())
                .filter(o -> o.getData() != null)
                .map(o -> (String) o.getData())
                .map(o -> {
                    // Example for the cut below: a 20-character message keeps characters 12 to 18,
                    // seven in all. A message shorter than 13 characters makes substring throw
                    // inside map, which ends this subscription with an error.
                    Log.i(" tag ", "loadSoundspaList: soundspaData " + o);
                    String length = o;
                    // drop the 12-character prefix and the trailing character
                    length = length.substring(12, length.length() - 1);
                    return length;
                })
                .map(o -> new LightingCommand(o))
                .filter(o -> o.getEffect() != 3)
                .subscribe(o -> {
                    // Merges by group. A command with the same group replaces that row in place,
                    // and any other command is appended. Example: with groups 1 and 2 listed, an
                    // update for group 2 replaces row 1, and group 5 becomes a third row.
                    boolean replaced = false;
                    for (int i = 0; i < soundspaItems.size(); i++) {
                        LightingCommand item = soundspaItems.get(i);
                        if (item.getGroup() == o.getGroup()) {
                            soundspaItems.set(i, o);
                            replaced = true;
                            break;
                        }
                    }
                    if (!replaced) {
                        soundspaItems.add(o);
                    }
                    // This path only shows the stop button and tips. Hiding them when the list is
                    // empty happens only in reloadItems.
                    if (soundspaItems.size() > 0) {
                        stopButton.setVisibility(View.VISIBLE);
                        maxTipsLayout.setVisibility(View.VISIBLE);
                    }
                    // Four is the limit stated in the tips text. Reaching it disables the add
                    // button, and any smaller count enables it.
                    if (soundspaItems.size() >= 4) {
                        moreButton.setEnabled(false);
                    } else {
                        moreButton.setEnabled(true);
                    }
                    adapter.notifyDataSetChanged();
                    LightingStore.saveItem(device, o);

                });

        McuCommands.sendResume();
    }

    /**
     * Rebuilds the list from LightingStore for the current device, skipping null entries and
     * effect 3. It then sets the stop button, the tips and the add button to match the new count.
     * Nothing happens when no device is set, and the adapter is null-checked before it is
     * notified.
     */
    public void reloadItems() {
        if (device != null) {
            soundspaItems.clear();
            List<LightingCommand> items = LightingStore.loadItems(device);
            for (LightingCommand item : items) {
                if (item != null && item.getEffect()!=3)
                    soundspaItems.add(item);
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            if (soundspaItems.size() > 0) {
                stopButton.setVisibility(View.VISIBLE);
                maxTipsLayout.setVisibility(View.VISIBLE);
            } else {
                stopButton.setVisibility(View.GONE);
                maxTipsLayout.setVisibility(View.GONE);
            }
            if (soundspaItems.size() >= 4) {
                moreButton.setEnabled(false);
            } else {
                moreButton.setEnabled(true);
            }
        }
    }


    @Override
    public void bindPageListeners() {
        soundspaList.setOnItemClickListener((parent, view, position, id) -> {
            // The command comes from the ListView's adapter, and a null item opens nothing.
            LightingCommand item = (LightingCommand) parent.getItemAtPosition(position);
            if (item != null) {
                SoundspaEditFragment frag = new SoundspaEditFragment();
                frag.bind(device, 0, item.getGroup());
                frag.setCallback(this);
                FragmentUtils.addFragment(containerActivity, R.id.activity_container, frag, true);
            }
        });
        stopButton.setOnClickListener(view -> {
            // Stop only sends a pause command. The list and the store stay as they are.
            McuCommands.sendPause();
        });
    }

    @Override
    public void onClick(View v) {
        if (v == moreButton) {
            // If a click arrives while the limit is reached, the button is disabled again instead
            // of opening an add page.
            if (soundspaItems.size() >= 4) {
                moreButton.setEnabled(false);
            } else {
                SoundspaEditFragment frag = new SoundspaEditFragment();
                // The store's first free index is passed in the same argument slot that the
                // row-tap path uses for the command's group, together with mode 1.
                int index = LightingStore.firstFreeIndex();
                frag.bind(device, 1, index);
                frag.setCallback(this);
                FragmentUtils.addFragment(containerActivity, R.id.activity_container, frag, true);
            }
        } else if (v == backButton) {
            FragmentUtils.popBackStack(containerActivity);
        }
    }

    /**
     * Created by a field initializer, so it is already set when initPageViews passes it to the
     * adapter.
     */
    private SoundSpaAdapter.SoundSpaClickListener adapterListener = new SoundSpaAdapter.SoundSpaClickListener() {

        @Override
        public void onStartClicked(LightingCommand item) {
            if (item != null) {
                // Sets effect 4 on the command before sending it, so the device command and the
                // copy stored under its group both carry that effect.
                item.setEffect((byte) 0x04);
                McuCommands.sendLightingSettings(item);
                LightingStore.replaceItemAndSave(device, item.getGroup(), item);
                WAApplication.instance.showToast(getActivity(), true, StringResources.getString("devicelist_Starting_Soundspa"), Gravity.CENTER);
            }
        }
    };
}
