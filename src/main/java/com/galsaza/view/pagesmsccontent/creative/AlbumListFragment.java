/*
 * Loading runs in onResume: with a current device, it shows the wait dialog and asks
 * PlaybackService for the playlist through ItemsLoader. onItemsLoaded follows with a queue-info
 * request through LoadingUpdater. The list changes only through updatePresets, which replaces the
 * slots, and PresetAdapter.setPlayState, which sets the queue and the play flag used to mark the
 * current row.
 */
package com.galsaza.view.pagesmsccontent.creative;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfo;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.PresetPageSimpleFragment;
import com.skin.StringResources;

import org.teleal.cling.support.c.a.c.PresetSlot;

import java.util.ArrayList;
import java.util.List;

/**
 * The current speaker's presets: its slots (as many as it has, at most AppConfig.maxPresetCount)
 * with the list each holds, the one playing marked. A long press empties a slot.
 */
public class AlbumListFragment extends PresetPageSimpleFragment {

    /**
     * Host activity, refreshed on every resume; the long press uses it for the wait dialog.
     */
    Activity activity;
    Handler uiHandler = new Handler();
    /**
     * Current device as of the last resume; when it is null nothing loads and isPlaying is false.
     */
    DeviceInfo deviceItem;
    PresetAdapter presetAdapter;
    String currentQueue = "";
    private ListView listView;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frag_music_folder_playing_details_creative, null);
        ((TextView) rootView.findViewById(R.id.vtitle)).setText(StringResources.getString("content_Favorites"));
        rootView.findViewById(R.id.vback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentUtils.popBackStack(getActivity());
            }
        });
        listView = (ListView) rootView.findViewById(R.id.vlist);
        presetAdapter = new PresetAdapter();
        listView.setAdapter(presetAdapter);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                List<PresetSlot> items = presetAdapter.presets;
                // A slot whose name has no characters is already empty: the press is not consumed
                // and nothing is sent.
                if (items.get(position).name.length() == 0) {
                    return false;
                }
                WAApplication.instance.showLoading(activity, true, StringResources.getString("mymusic_Please_wait"));
                // The whole slot list is sent with the pressed slot replaced, together with the
                // slot's 1-based number, so a press on row 0 sends number 1. ItemsPoster gets the
                // unmodified list and the position.
                PlaybackService.sendPresetCommand(emptied(items, position), position + 1, new ItemsPoster(AlbumListFragment.this, items, position));
                return true;
            }
        });
        return rootView;
    }

    /** the slots with the one at position emptied, as sent to the speaker */
    private static List<PresetSlot> emptied(List<PresetSlot> items, int position) {
        // The copy leaves the adapter's own list as it was.
        List<PresetSlot> slots = new ArrayList<PresetSlot>(items);
        PresetSlot empty = new PresetSlot();
        slots.set(position, empty);
        return slots;
    }

    @Override
    public void onResume() {
        super.onResume();
        activity = getActivity();
        // Read on each resume, so a device switched while the page was away is picked up.
        deviceItem = WAApplication.instance.currentDevice;
        if (deviceItem == null) {
            return;
        }
        WAApplication.instance.showLoading(activity, true, StringResources.getString("mymusic_Please_wait"));
        PlaybackService.requestPlaylist(new ItemsLoader(this));
    }

    /** the presets are shown: mark the one playing */
    void onItemsLoaded() {
        PlaybackService.getQueueInfo(new LoadingUpdater(this));
    }

    boolean isPlaying() {
        // False when the device or its play status is missing.
        return deviceItem != null && deviceItem.playStatus != null && deviceItem.playStatus.isPlaying();
    }

    void updatePresets(List items, int position) {
        presetAdapter.setPresets(items);
    }

    class PresetAdapter extends BaseAdapter {
        List<PresetSlot> presets = new ArrayList<PresetSlot>();
        String playingQueue = "";
        boolean playing;

        void setPresets(List<PresetSlot> presets) {
            // Null becomes an empty list, so getCount and getItem never see null.
            this.presets = presets == null ? new ArrayList<PresetSlot>() : presets;
            notifyDataSetChanged();
        }

        void setPlayState(String queue, boolean playing) {
            // A null queue becomes an empty string, so the startsWith test in getView always has a
            // string.
            this.playingQueue = queue == null ? "" : queue;
            this.playing = playing;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return presets.size();
        }

        @Override
        public Object getItem(int position) {
            return presets.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.creative_local_music_folder_item, null);
            }
            PresetSlot preset = presets.get(position);
            TextView name = (TextView) convertView.findViewById(R.id.vsong_name);
            TextView source = (TextView) convertView.findViewById(R.id.vsong_singername);
            // Only the part of the slot name before "_#~" is shown. For example, "Jazz_#~x" shows
            // as "Jazz", and on row 0 it reads "1  Jazz".
            String listName = preset.name.split("_#~")[0];
            name.setText((position + 1) + "  " + listName);
            source.setText(preset.sourceName);
            // A row is current only while the device is playing, the name is not empty, and the
            // playing queue starts with the name up to its first underscore. For example, "Jazz_2"
            // matches both queue "Jazz_2_list" and queue "Jazz list".
            boolean current = playing && listName.length() > 0 && playingQueue.startsWith(listName.split("_")[0]);
            // The current row is drawn in blue, all others in grey.
            name.setTextColor(current ? Color.rgb(0x3F, 0xA7, 0xE0) : Color.rgb(0xBB, 0xBB, 0xBB));
            return convertView;
        }
    }
}
