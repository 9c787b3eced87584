/*
 * Lets the user pick the sound for one AlarmItem from a list of built-in alarm songs, followed by
 * a blank header row and a row that opens FavoriteFragment to choose a device preset. A built-in
 * pick is written straight into alarmData as volume 1 with presetIndex set to the row position. A
 * preset pick comes back later through the UpdateNotifier observer as an alarm-context-changed
 * event and is stored as volume 3 with the preset name in remark. setAlarmData must be called
 * before the view is created, because building the rows reads alarmData. Back sends the edited
 * item on the EventBus and pops the page.
 */
package com.galsaza.view.alarm;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.creative.adapter.SongListAdapter;
import com.galsaza.model.creative.alarm.AlarmItem;
import com.galsaza.model.entry.KeyValueItem;
import com.galsaza.model.event.UpdateEvent;
import com.galsaza.model.event.UpdateNotifier;
import com.galsaza.model.event.UpdateType;
import com.galsaza.utils.event.EventBus;
import com.galsaza.utils.event.EventMessage;
import com.galsaza.utils.lighting.LightingUtils;
import com.galsaza.view.alarm.model.MusicMenuItem;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import app.core.ThemeColors;

import java.util.ArrayList;
import java.util.Observable;

public class AlarmMusicFragment extends AlarmPageBase {
    private Button backButton;
    private Button moreButton;
    private ListView musicList;
    private View pageView;
    SongListAdapter adapter;
    private ArrayList<MusicMenuItem> items;
    TextView title;
    AlarmItem alarmData;
    /**
     * Adapter position of the row currently shown as checked. It stays -1 only until
     * buildMusicItems runs, and every selection change moves it.
     */
    int selectedIndex = -1;

    public void setAlarmData(AlarmItem alarmData) {
        this.alarmData = alarmData;

    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // The inflated page is kept for the fragment's lifetime, so the observer is registered
        // only on the first inflate. A reused page is detached from its old parent, since a view
        // can have only one parent.
        if (pageView == null) {
            pageView = layoutInflater.inflate(R.layout.frag_alarm_music_menu, viewGroup, false);
            UpdateNotifier.getInstance().addObserver(this);
        } else if (pageView.getParent() != null) {
            ((ViewGroup) pageView.getParent()).removeView(pageView);
        }
        // Views must be looked up before bindPageListeners attaches listeners to them.
        initPageViews();
        bindPageListeners();
        finishPageSetup();
        return pageView;
    }

    @Override
    public void initPageViews() {
        title = (TextView) pageView.findViewById(R.id.vtitle);
        backButton = (Button) pageView.findViewById(R.id.vback);
        moreButton = (Button) pageView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.GONE);
        title.setText(StringResources.getString("alarm_Music"));
        musicList = (ListView) pageView.findViewById(R.id.frg_ttmusic_listview);
        // Rows are rebuilt from alarmData each time the view is created, so the checked row
        // reflects any edits made before returning to this page.
        items = buildMusicItems();
        adapter = new SongListAdapter(getActivity(), items);
        musicList.setAdapter(adapter);
        initPageView(pageView);
        pageView.findViewById(R.id.line_container).setBackgroundColor(ThemeColors.buttonText);
    }

    /**
     * Builds one row per built-in song (view type 2), then the header and preset rows (view type
     * 1), and sets selectedIndex to the row that should start checked.
     */
    private ArrayList<MusicMenuItem> buildMusicItems() {
        ArrayList<MusicMenuItem> arrayList = new ArrayList<>();
        // A volume value of 1 marks the alarm as using a built-in song; in that case presetIndex
        // is that song's position in the list.
        boolean isSysSong = alarmData.getVolume() == 1 ? true : false;
        this.selectedIndex = this.alarmData.getPresetIndex();

        String[] alarmSongs = LightingUtils.getAlarmSongs();
        for (int i = 0; i < alarmSongs.length; i++) {
            MusicMenuItem musicMenuItem = new MusicMenuItem();
            musicMenuItem.setTitle(alarmSongs[i]);
            musicMenuItem.setType(org.teleal.cling.support.c.a.f.SourceNames.LOCAL_MUSIC);
            musicMenuItem.setViewType(2);
            // At most one song row is checked, and only for a built-in alarm; an out-of-range
            // presetIndex leaves every song row unchecked.
            musicMenuItem.setSelected(isSysSong && i == this.selectedIndex);
            arrayList.add(musicMenuItem);
        }
        if (!isSysSong) {
            // Songs fill positions 0..n-1, the header is at n and the preset row at n+1. For
            // example, 5 songs give 6, the preset row.
            selectedIndex = alarmSongs.length;
            selectedIndex++;//header index
        }
        // The header's empty title is what the click handler uses to tell it apart from the preset
        // row, which has the same type.
        MusicMenuItem headerRow = new MusicMenuItem();
        headerRow.setTitle("");
        headerRow.setType("PresetSongs");
        headerRow.setViewType(1);
        arrayList.add(headerRow);
        MusicMenuItem presetRow = new MusicMenuItem();
        presetRow.setTitle(StringResources.getString("alarm_Preset_Content"));
        presetRow.setType("PresetSongs");
        presetRow.setViewType(1);
        // The preset row is checked whenever the alarm is not using a built-in song.
        presetRow.setSelected(isSysSong ? false : true);
        arrayList.add(presetRow);
        return arrayList;
    }

    @Override
    public void bindPageListeners() {
        // Consumes every touch on the page root, so touches do not pass through to views behind
        // this page.
        pageView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        musicList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                MusicMenuItem item = adapter.getItem(position);
                String typeid = item.getType();
                // Taps on the blank header row are ignored.
                if (typeid.equalsIgnoreCase("PresetSongs") && TextUtils.isEmpty(item.getTitle())) {
                    return;
                }

                if (typeid.equalsIgnoreCase("PresetSongs")) {
                    // FavoriteFragment gets a copy, so its reads cannot change alarmData; its
                    // result reaches this fragment only through update().
                    FavoriteFragment fragment = new FavoriteFragment();
                    fragment.setAlarmData(alarmData.copy());
                    FragmentUtils.addFragment(getActivity(), R.id.vfrag, fragment, true);
                } else if (typeid.equalsIgnoreCase(org.teleal.cling.support.c.a.f.SourceNames.LOCAL_MUSIC)) {
                    // The previously checked row is unchecked before the tapped song is checked,
                    // even when the previous row was the preset row. For example, tapping the
                    // third song makes selectedIndex 2 and stores presetIndex 2 with volume 1.
                    MusicMenuItem previousItem = adapter.getItem(selectedIndex);
                    if (previousItem != null) {
                        previousItem.setSelected(false);
                        adapter.set(selectedIndex, previousItem);
                    }
                    item.setSelected(true);
                    adapter.set(position, item);
                    selectedIndex = position;
                    adapter.notifyDataSetChanged();
                    alarmData.setVolume(1);
                    alarmData.setPresetIndex(selectedIndex);
                }
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The edited alarmData is sent before leaving the page, so listeners receive the
                // final choice.
                EventBus.getInstance().send(new EventMessage(EventMessage.EventType.EVENT_UPDATE_ALARM_ITEM, alarmData));
                FragmentUtils.popBackStack(getActivity());
            }
        });
    }

    @Override
    public void update(Observable observable, Object obj) {
        super.update(observable, obj);
        // Only alarm-context-changed events matter here; FavoriteFragment sends them when Done is
        // pressed with a preset chosen.
        if (obj instanceof UpdateEvent && ((UpdateEvent) obj).getType() == UpdateType.TYPE_ALARM_CONTEXT_CHANGED) {
            if (adapter != null) {
                MusicMenuItem item = adapter.getItem(selectedIndex);
                if (item != null) {
                    item.setSelected(false);
                    adapter.set(selectedIndex, item);
                }
                // The preset row is always the last row, so the check moves to position getCount()
                // - 1.
                int lastIndex = adapter.getCount() - 1;
                MusicMenuItem presetRow = adapter.getItem(lastIndex);
                presetRow.setSelected(true);
                adapter.set(lastIndex, presetRow);
                selectedIndex = lastIndex;
                adapter.notifyDataSetChanged();
            }
            // alarmData is updated even when the adapter is null. The event carries the preset's
            // label as its name and its list position as its level, and these become remark and
            // presetIndex with volume 3.
            KeyValueItem kvi = (KeyValueItem) ((UpdateEvent) obj).getData();
            String name = kvi.getLabel();
            int id = kvi.getLevel();
            alarmData.setRemark(name);
            alarmData.setVolume(3);
            alarmData.setPresetIndex(id);
        }

    }
}
