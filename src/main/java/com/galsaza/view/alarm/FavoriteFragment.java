/*
 * Shows the current device's preset list so the user can choose one as the alarm sound.
 * loadFavorites fetches the preset slots through PlaybackService and builds one AlbumInfo row per
 * slot, capped by the device's favorite count and AppConfig.maxFavoriteCount. Each row's codec
 * field marks it as checked (1) or not (0). A tap checks at most one titled row and remembers it
 * in selectedSong. Done reports that row's title and position through UpdateNotifier, which
 * AlarmMusicFragment observes, then pops the page. A progress dialog stays up until the fetch
 * callback runs or a 10-second timeout posted to handler dismisses it.
 */
package com.galsaza.view.alarm;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.creative.alarm.AlarmItem;
import com.galsaza.model.entry.KeyValueItem;
import com.galsaza.model.event.UpdateNotifier;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.alarm.adapter.TrackAdapter;
import com.galsaza.view.dialog.DisplayTextUtils;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import app.core.AppConfig;

import java.util.ArrayList;
import java.util.List;

public class FavoriteFragment extends AlarmPageBase {
    View rootView;
    View contentView = null;
    ListView presetList;
    TextView titleView;
    Button backButton;
    Button doneButton;

    ImageView icon1 = null;
    ImageView icon2 = null;
    ImageView icon3 = null;
    /**
     * The checked row, or null when nothing is checked; its bitrate field is reused to hold the
     * row position.
     */
    AlbumInfo selectedSong;

    View headerView;
    Context context;
    Activity activity;
    String emptyText = "";
    /**
     * Carries both the 10-second dialog timeout and the posted list rebuild; clearing its
     * callbacks cancels the timeout.
     */
    Handler handler = new Handler();
    View listContent;
    RelativeLayout emptyLayout;
    TrackAdapter adapter;
    List<org.teleal.cling.support.c.a.c.PresetSlot> presetSongs;
    List<AlbumInfo> songs;
    /**
     * A copy handed over by AlarmMusicFragment, read here only to pre-check the preset whose name
     * matches its remark.
     */
    AlarmItem alarmData;

    public void setAlarmData(AlarmItem alarmData) {
        this.alarmData = alarmData;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is stored here because the fetch callbacks use it to dismiss the progress
        // dialog.
        context = getContext();
        activity = getActivity();
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated page is reused across view recreation and detached from any old parent
        // before being returned again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_alarm_favorite, null);
        } else {
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        }
        initPageViews();
        bindPageListeners();
        finishPageSetup();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void initPageViews() {
        presetList = (ListView) rootView.findViewById(R.id.vlist1);

        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        backButton = (Button) rootView.findViewById(R.id.vback);
        doneButton = (Button) rootView.findViewById(R.id.vmore);

        headerView = rootView.findViewById(R.id.vheader);
        listContent = rootView.findViewById(R.id.vcontent1);

        emptyText = StringResources.getString("alarm_Preset_Content");
        titleView.setText(emptyText.toUpperCase());
        doneButton.setVisibility(View.VISIBLE);
        doneButton.setText(StringResources.getString("alarm_Done"));
        initPageView(listContent);
        doneButton.setBackground(null);
        setEmptyText(rootView, StringResources.getString("favorite_Favorites_is_empty_"));
        emptyLayout = (RelativeLayout) rootView.findViewById(R.id.emtpy_layout);
        adapter = new TrackAdapter(getActivity());
        presetList.setAdapter(adapter);
        // The success path posts its list update to handler, so it runs after this method has
        // hidden emptyLayout; the posted update then shows emptyLayout only if no rows came back.
        loadFavorites();
        emptyLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    public void bindPageListeners() {
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                FragmentUtils.popBackStack(getActivity());
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (selectedSong != null) {
                    // Example: with the third row checked, bitrate is 2, so AlarmMusicFragment
                    // stores presetIndex 2, volume 3 and the row title as remark.
                    KeyValueItem kv = new KeyValueItem("PresetSongs", "");
                    kv.setLabel(selectedSong.title);
                    kv.setLevel(selectedSong.bitrate);
                    UpdateNotifier.getInstance().notifyAlarmContextChanged(kv);
                    FragmentUtils.popBackStack(getActivity());
                } else {
                    FragmentUtils.popBackStack(getActivity());
                }
            }
        });
        presetList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int i = 0;
                // Every row's check is cleared first, so at most one row ends up checked. Because
                // of this reset the else branch runs only for a row with an empty title, which
                // leaves nothing checked; tapping the checked row keeps it checked.
                for (i = 0; i < songs.size(); i++) {
                    songs.get(i).codec = 0;
                }
                AlbumInfo song = songs.get(position);
                if (song.codec == 0 && !TextUtils.isEmpty(song.title)) {
                    song.codec = 1;
                    selectedSong = song;
                    // The position is stored in bitrate so Done can send it as the KeyValueItem
                    // level.
                    song.bitrate = position; // set the position
                } else {
                    song.codec = 0;
                    selectedSong = null;
                }
                adapter.notifyDataSetChanged();
            }

        });
    }

    public void loadFavorites() {
        // The dialog is shown before the request. The posted runnable hides it after 10 seconds if
        // neither callback has run by then.
        WAApplication.instance.showProgressDialog(activity, true, StringResources.getString("content_Please_wait"));
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WAApplication.instance.showProgressDialog(activity, false, null);
            }
        }, 10000);

        PlaybackService.getPresetList(WAApplication.instance.currentDevice, new PlaybackService.PlaylistCallback() {
            @Override
            public void onSuccess(final List<org.teleal.cling.support.c.a.c.PresetSlot> entries) {

                WAApplication.instance.showProgressDialog(activity, false, null);

                if (handler != null) {
                    // Cancels the pending 10-second timeout, now that the dialog has already been
                    // dismissed.
                    handler.removeCallbacksAndMessages(null);
                } else {
                    return;
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (adapter != null) {
                            String songName = null;
                            if (alarmData != null) {
                                // A built-in-song alarm (volume 1) pre-checks no preset; otherwise
                                // the remark holds the name of the preset chosen earlier.
                                boolean isSysSong = alarmData.getVolume() == 1 ? true : false;
                                songName = isSysSong ? null : alarmData.getRemark();
                            }

                            int favoriteSize = WAApplication.instance.currentDevice.status.favoriteCount;
                            // Example: a favoriteCount of 12 with maxFavoriteCount 10 gives a
                            // favoriteSize of 10 for DisplayTextUtils.limit.
                            if (favoriteSize > AppConfig.maxFavoriteCount) {
                                favoriteSize = AppConfig.maxFavoriteCount;
                            }

                            presetSongs = DisplayTextUtils.limit(entries, favoriteSize);
                            songs = new ArrayList<AlbumInfo>();
                            for (org.teleal.cling.support.c.a.c.PresetSlot entry : presetSongs) {
                                AlbumInfo song = new AlbumInfo();
                                song.setTitle(entry.name);
                                // Rows are matched by name, so if two presets share the remembered
                                // name, both start checked.
                                if (!TextUtils.isEmpty(songName) && TextUtils.equals(entry.name, songName)) {
                                    song.codec = 1;
                                }
                                song.playUri = entry.tag;
                                // The slot's sourceName is copied into both year and sourceType.
                                song.year = entry.sourceName;
                                song.sourceType = entry.sourceName;
                                songs.add(song);
                            }
                            adapter.setItems(songs);
                            emptyLayout.setVisibility(songs.isEmpty() ? View.VISIBLE : View.INVISIBLE);
                        }
                    }
                });
            }

            @Override
            public void onFailure(Throwable error) {
                // On failure the dialog is dismissed and the timeout cancelled, but the rows and
                // the empty layout are left as they were.
                WAApplication.instance.showProgressDialog(activity, false, null);
                handler.removeCallbacksAndMessages(null);
            }
        });
    }

}
