/*
 * Lets the user choose one lighting entry for an alarm schedule, or none. setSchedule must run
 * before the view is built, because loadItems reads the schedule's lighting index to fill the list
 * and find the selected row. A list tap moves the selection and writes the chosen entry's master
 * mode minus one back into the schedule. Tapping the empty layout writes -1 and clears every
 * selection. The back button posts the schedule on the EventBus as an alarm-item update, then pops
 * the fragment.
 */
package com.galsaza.view.pagesmsccontent.creative.lighting;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galsaza.Creative.R;
import com.galsaza.creative.adapter.LightingMainAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.creative.alarm.AlarmItem;
import com.galsaza.model.creative.lighting.LightingItem;
import com.galsaza.utils.event.EventBus;
import com.galsaza.utils.event.EventMessage;
import com.galsaza.utils.lighting.LightingUtils;
import com.galsaza.view.alarm.AlarmSettingMainActivity;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.PresetPageFragment;

import java.util.ArrayList;

public class LightingListFragment extends PresetPageFragment implements View.OnClickListener {
    private Resources resources;
    private Button backButton;
    private TextView titleView;
    private Button moreButton;
    private ListView listView;
    private RelativeLayout emptyLayout;
    ImageView emptyImage;
    private AlarmSettingMainActivity activity;
    LightingMainAdapter adapter;
    /**
     * Created once and given to the adapter. loadItems refills it in place, so the adapter keeps
     * reading the same list.
     */
    private ArrayList<LightingItem> items = new ArrayList<>();

    AlarmItem schedule;

    public void setSchedule(AlarmItem schedule) {
        this.schedule = schedule;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frag_creative_lighting_list, null);
        activity = (AlarmSettingMainActivity) getActivity();
        resources = WAApplication.instance.getResources();
        initPageViews();
        bindPageListeners();
        initHeader();
        return rootView;
    }

    @Override
    public void initPageViews() {
        backButton = (Button) rootView.findViewById(R.id.vback);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        emptyLayout = rootView.findViewById(R.id.rl_none_lighting_list);
        emptyImage = rootView.findViewById(R.id.iv_lighting_none);
        emptyLayout.setOnClickListener(this);
        initPageView(rootView);
        loadItems();
        listView = (ListView) rootView.findViewById(R.id.vlist);
        adapter = new LightingMainAdapter(activity, items);
        listView.setAdapter(adapter);
    }


    public void initHeader() {
        backButton.setOnClickListener(this);
        moreButton.setVisibility(View.GONE);

        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setText(R.string.lighting);
        View header = rootView.findViewById(R.id.vheader);
        header.setBackgroundColor(getResources().getColor(R.color.color_25252F));
    }

    /**
     * Row of the currently selected item, which the click listener deselects before marking the
     * new row. Tapping the empty layout leaves it unchanged.
     */
    int selectedIndex = 0;

    /**
     * Runs from initPageViews before the adapter is created, so the notify call is skipped then
     * and the adapter starts with the already filled list.
     */
    private void loadItems() {

        int index = schedule.getLightingIndex();
        ArrayList<LightingItem> items = LightingUtils.copyItemsWithSelection(index);
        this.items.clear();
        this.items.addAll(items);
        boolean isSelected = false;
        // master modes start at 1, lighting indexes at 0
        for (int i = this.items.size() - 1; i >= 0; i--) {
            // The scan starts from the end, so the last matching item wins. Example: a lighting
            // index of 2 matches the item whose master mode is 3.
            if (this.items.get(i).getAppMasterMode() == index + 1) {
                isSelected = true;
                selectedIndex = i;
                break;
            }
        }

        // The empty image stays visible only when no item's master mode equals the schedule's
        // index plus one.
        emptyImage.setVisibility(isSelected ? View.INVISIBLE : View.VISIBLE);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void bindPageListeners() {
        // Deselects the previous row before selecting the tapped one, so this path leaves at most
        // one item selected. Example: tapping a row whose master mode is 1 stores lighting index
        // 0.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            LightingItem lastItem = adapter.getItem(selectedIndex);
            lastItem.setSelected(false);
            adapter.set(selectedIndex, lastItem);
            LightingItem item = adapter.getItem(position);
            item.setSelected(true);
            adapter.set(position, item);
            selectedIndex = position;
            int index = item.getAppMasterMode() - 1;

            schedule.setLightingIndex(index);
            adapter.notifyDataSetChanged();
            emptyImage.setVisibility(View.INVISIBLE);

        });
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            // The event carries the same schedule object this page edited, and it is sent before
            // the page is popped.
            EventBus.getInstance().send(new EventMessage(EventMessage.EventType.EVENT_UPDATE_ALARM_ITEM, schedule));
            FragmentUtils.popBackStack(getActivity());
        } else if (v == emptyLayout) {
            // -1 records that no lighting is chosen. The items are deselected directly in the
            // shared list, and the adapter is told to redraw.
            schedule.setLightingIndex(-1);
            for (LightingItem item : items) {
                item.setSelected(false);
            }
            emptyImage.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
    }
}
