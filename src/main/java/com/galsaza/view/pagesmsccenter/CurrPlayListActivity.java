/*
 * Shows the tracks queued on the current device and lets the user jump to a track, delete a track
 * or save the queue as a preset. On each resume it asks the playback service for the queue, fills
 * the shared songs list from the reply and rebuilds the list adapter; Spotify playback instead
 * gets a title header row and the preset button. Row rendering compares each track with the
 * device's current track and with the playingIndex field to decide which row to highlight. The
 * activity observes the current device store from creation to destruction, and queue-change events
 * update playingIndex and redraw the rows. List changes from service replies are made inside
 * runnables posted to the handler.
 */
package com.galsaza.view.pagesmsccenter;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.views.view.swipelayout.SwipeLayout;
import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.api.events.SettingEvents;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.PlayStatus;
import com.galsaza.model.PlayQueue;
import com.galsaza.model.ShareInfo;
import com.galsaza.model.store.CurrentDeviceStore;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.service.DeviceChannel;
import com.galsaza.service.PlaybackService;
import com.galsaza.service.callback.DlnaCallback;
import com.galsaza.utils.ViewUtils;
import com.galsaza.view.header.HeaderPageInitializer;
import com.galsaza.view.header.PageView;
import com.galsaza.view.pagesmsccontent.preset.PresetSaver;
import app.core.AppConfig;
import app.core.AppFlags;
import app.core.ThemeColors;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class CurrPlayListActivity extends Activity implements Observer, PageView {

    private Button backButton = null;
    private Button moreButton = null;
    private TextView emptyView = null;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * main looper. refreshPlayQueue's success path calls removeCallbacksAndMessages(null), which
     * drops every post still pending on it.
     */
    private Handler handler = new Handler();
    /**
     * Holds the last adapter built by createAdapter. addToPlaylist and the event handler treat
     * null here as meaning no list has been shown yet.
     */
    private BaseAdapter adapter = null;
    /**
     * Backing list of every adapter built here; a row position is used directly as an index into
     * it. deleteSong removes entries only after the device confirms the delete.
     */
    private List<AlbumInfo> songs = new ArrayList<>();
    private TextView titleView;
    private ListView listView;
    TextView headerView;
    private String headerText = "";
    private Resources resources = null;
    /**
     * One-based position of the playing track as reported by the device. A value of 0, or one past
     * the end of the list, means rows are highlighted by title, album and artist match alone. For
     * example, a reported "3" lets only row 2 among the matching rows take the accent colour.
     */
    private int playingIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frag_current_queue_playing);

        // Registers for store notifications; onDestroy deletes the observer, so the store stops
        // calling a finished activity.
        CurrentDeviceStore.getInstance().addObserver(this);

        bindViews();
        bindListeners();
        initTheme();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes on every resume, not only on create, so coming back to the screen reloads the
        // queue. Posting defers the work until the current lifecycle callback has finished.
        handler.post(refreshRunnable);
    }

    @Override
    protected void onDestroy() {
        CurrentDeviceStore.getInstance().deleteObserver(this);
        super.onDestroy();
    }

    final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshPlayQueue();
        }
    };

    /**
     * Picks one of three displays from the current device's play type: a Spotify header, a queue
     * fetched from the device for local, TF, network song lists and QPlay, or an empty list for
     * any other type. Nothing happens when there is no device or play status.
     */
    public void refreshPlayQueue() {
        DeviceInfo device = WAApplication.instance.currentDevice;

        if (device != null) {
            PlayStatus playStatus = device.playStatus;

            if (playStatus != null) {
                // Spotify is detected from either the play type or the track source, and both are
                // compared case-insensitively. Below, only QPLAY is compared case-insensitively;
                // the song-list types must match exactly.
                if (playStatus.getPlayType().toUpperCase().equals("SPOTIFY") ||
                        playStatus.getTrackSource().toUpperCase().equals("SPOTIFY")) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            addSpotifyHeader();
                        }
                    });
                } else {
                    moreButton.setVisibility(View.INVISIBLE);

                    boolean r1 = playStatus.getPlayType().equals("SONGLIST-LOCAL");
                    boolean r2 = playStatus.getPlayType().equals("SONGLIST-LOCAL_TF");
                    boolean r3 = playStatus.getPlayType().equals("SONGLIST-NETWORK");

                    // The list is cleared and the progress dialog shown before the asynchronous
                    // fetch, so old rows are not visible while the queue loads.
                    if (r1 | r2 | r3 | playStatus.getPlayType().toUpperCase().equals("QPLAY")) {
                        emptyView.setVisibility(View.INVISIBLE);
                        songs.clear();
                        listView.setAdapter(createAdapter());
                        WAApplication.instance.showProgress(this, true, getString(R.string.pleasewait));
                        PlaybackService.getPlayQueue(false, new DeviceChannel.PlaybackListener() {
                            @Override
                            public void onSuccess(org.teleal.cling.support.c.a.b.b.SpeakerQueue result) {
                                // Clears every pending post on the shared handler, including any
                                // queued refresh, before posting the result.
                                handler.removeCallbacksAndMessages(null);
                                WAApplication.instance.showProgress(CurrPlayListActivity.this, false, null);
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A null or empty queue leaves the list as it was cleared
                                        // above, with the empty view still hidden.
                                        if (result != null && result.tracks.size() > 0) {
                                            try {
                                                // A non-numeric index falls back to 0, which turns
                                                // off index-based highlighting in the rows.
                                                playingIndex = Integer.parseInt(result.playingIndex);
                                            } catch (Exception e) {
                                                playingIndex = 0;
                                            }

                                            if (songs != null) {
                                                songs.clear();
                                            } else {
                                                songs = new ArrayList<AlbumInfo>();
                                            }

                                            for (int i = 0; i < result.tracks.size(); i++) {
                                                AlbumInfo info = result.tracks.get(i);
                                                // Each track is tagged with the queue name, which
                                                // playSong and deleteSong later pass back to the
                                                // service.
                                                info.queueName = result.queueName;
                                                songs.add(info);
                                            }
                                            if (songs.size() <= 0) {
                                                emptyView.setVisibility(View.VISIBLE);
                                            } else {
                                                emptyView.setVisibility(View.GONE);
                                            }

                                            listView.setAdapter(createAdapter());
                                            Log.i("MUZO-UI", "selection: " + indexOfSong(WAApplication.instance.currentDevice.playStatus.getPlayUri()));
                                            // Scrolls to the row whose play URI matches the
                                            // device's current URI, or to row 0 when no row
                                            // matches.
                                            listView.setSelection(indexOfSong(WAApplication.instance.currentDevice.playStatus.getPlayUri()));

                                        }
                                    }
                                });
                            }

                            @Override
                            public void onFailure(Throwable error) {
                                handler.removeCallbacksAndMessages(null);
                                WAApplication.instance.showProgress(CurrPlayListActivity.this, false, null);
                            }
                        });
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                        songs.clear();
                        listView.setAdapter(createAdapter());
                    }
                }
            }
        }

    }


    /**
     * Rebuilds the header row with the current track's title and a Spotify icon, and shows the
     * preset button unless the configuration hides it. The old header is removed only when the
     * list already has child views. The adapter is cleared before headerView is replaced and set
     * again after addHeaderView.
     */
    private void addSpotifyHeader() {
        DeviceInfo firstDevice = WAApplication.instance.currentDevice;

        if (firstDevice != null) {
            if (!AppConfig.hidePresetButton) {
                moreButton.setVisibility(View.VISIBLE);
            } else {
                moreButton.setVisibility(View.INVISIBLE);
            }

            if (listView.getChildCount() > 0) {
                listView.removeHeaderView(headerView);
                listView.setAdapter(null);
                headerView = null;
            }

            headerText = firstDevice.playStatus.albumInfo.title;
            headerView = new TextView(this);
            headerView.setText(headerText);
            headerView.setPadding(15, 15, 15, 15);
            headerView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            headerView.setTextColor(WAApplication.instance.getResources().getColor(R.color.song_title_fg));
            headerView.setSingleLine();
            headerView.setBackgroundResource(R.drawable.select_libg);
            headerView.setEllipsize(TextUtils.TruncateAt.END);
            headerView.setTextSize(TypedValue.COMPLEX_UNIT_PX, WAApplication.instance.getResources().getDimensionPixelSize(R.dimen.ts_bigger));
            Drawable icon_spotify = WAApplication.instance.getResources().getDrawable(R.drawable.icon_current_playqueue_spotify);
            // Compound drawables are drawn only with explicit bounds, so the icon's minimum size
            // is set here.
            icon_spotify.setBounds(0, 0, icon_spotify.getMinimumWidth(), icon_spotify.getMinimumHeight());
            headerView.setCompoundDrawables(icon_spotify, null, null, null);
            headerView.setTextColor(resources.getColor(R.color.color_00ACC1));
            listView.addHeaderView(headerView);

            listView.setAdapter(createAdapter());
        }
    }

    /**
     * Must run after setContentView and before bindListeners and initTheme, which use the buttons
     * and the list found here. The preset button starts hidden until refreshPlayQueue or
     * addSpotifyHeader sets its visibility.
     */
    public void bindViews() {
        resources = WAApplication.instance.getResources();
        moreButton = (Button) findViewById(R.id.vmore);
        backButton = (Button) findViewById(R.id.vback);
        titleView = (TextView) findViewById(R.id.vtitle);
        emptyView = (TextView) findViewById(R.id.emtpy_textview);
        listView = (ListView) findViewById(R.id.vlist);
        moreButton.setVisibility(View.GONE);
        initPageView(findViewById(R.id.vparentview));
        titleView.setText(getString(R.string.title_playing).toUpperCase());
    }

    @Override
    public void initPageView(View v) {
        // Header setup is delegated to a new HeaderPageInitializer for the given root view.
        PageView iv = new HeaderPageInitializer();
        if (iv != null) iv.initPageView(v);
    }

    public void bindListeners() {
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addToPlaylist();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        // The clicked list position is passed on unchanged as the songs index and the queue
        // position.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                playSong(pos);
            }
        });
    }

    public void initTheme() {
        applyTheme();
    }

    /**
     * First tints the preset and close icons with the inactive and gray theme colours. The theme
     * flags then take over: the swipe style gives the close button a fixed image, the alternate
     * theme colours the header and content, and the default theme replaces both button backgrounds
     * with state drawables built from named images.
     */
    private void applyTheme() {
        if (emptyView != null)
            emptyView.setTextColor(ThemeColors.lightText);

        Drawable favoritesIcon = WAApplication.instance.getResources().getDrawable(R.drawable.select_icon_msc_preset);
        favoritesIcon = StringResources.wrapDrawable(favoritesIcon);
        ColorStateList colorStateList = StringResources.createColorStateList(ThemeColors.inactiveGray, ThemeColors.grayText);
        if (colorStateList != null && favoritesIcon != null) {
            DrawableCompat.setTintList(favoritesIcon, colorStateList);
            moreButton.setBackground(favoritesIcon);
        }
        favoritesIcon = WAApplication.instance.getResources().getDrawable(R.drawable.select_icon_close);
        favoritesIcon = StringResources.wrapDrawable(favoritesIcon);
        colorStateList = StringResources.createColorStateList(ThemeColors.inactiveGray, ThemeColors.grayText);
        if (colorStateList != null && favoritesIcon != null) {
            DrawableCompat.setTintList(favoritesIcon, colorStateList);
            backButton.setBackground(favoritesIcon);
        }

        RelativeLayout vcontent = (RelativeLayout) findViewById(R.id.vcontent);

        if (AppFlags.swipeStyle) {
            backButton.setBackgroundResource(R.drawable.icon_close_p);
        } else if (AppFlags.altTheme) {
            View vheader = findViewById(R.id.vheader);
            if (vheader != null)
                vheader.setBackgroundColor(ThemeColors.headerBackground);

            vcontent.setBackgroundColor(ThemeColors.contentBackground);
            emptyView.setTextColor(resources.getColor(R.color.gray));
        } else {
            View vheader = findViewById(R.id.vheader);
            vheader.setBackgroundColor(ThemeColors.headerBackground);

            vcontent.setBackgroundColor(ThemeColors.contentBackground);

            Drawable drawable = StringResources.createStateDrawable(WAApplication.instance, "icon_close_f", getResources().getColor(R.color.color_00ACC1), "icon_close_p", getResources().getColor(R.color.color_5500ACC1));
            backButton.setBackgroundDrawable(drawable);

            Drawable Buttondrawable = StringResources.createStateDrawable(WAApplication.instance, "icon_msc_preset_f", getResources().getColor(R.color.color_00ACC1), "icon_msc_preset_p", getResources().getColor(R.color.color_5500ACC1));
            moreButton.setBackgroundDrawable(Buttondrawable);
        }

    }


    /**
     * Saves the whole current list as a Spotify preset named after the queue. It is reached only
     * through the preset button. It does nothing until an adapter exists, and it needs a current
     * device with a current track.
     */
    private void addToPlaylist() {
        if (adapter != null) {
            DeviceInfo device = WAApplication.instance.currentDevice;
            ShareInfo sharedInfo = new ShareInfo();
            sharedInfo.activity = this;
            sharedInfo.anchorView = listView;
            sharedInfo.id = 0;
            sharedInfo.description = "";
            sharedInfo.name = device.playStatus.getQueueName();
            sharedInfo.index = 0;
            sharedInfo.type = 0;
            sharedInfo.presetDetail = device.playStatus.albumInfo.albumArtUri;
            // The preset receives the live songs list itself, not a copy made here.
            sharedInfo.albumList = songs;
            sharedInfo.source = "SPOTIFY";
            sharedInfo.editMode = false;

            PresetSaver manager = new PresetSaver();
            manager.replacePreset(sharedInfo);
        }
    }

    /**
     * Plays the chosen row from its own queue at the same position, then closes the screen.
     * Out-of-range positions and rows whose queue name contains SPOTIFY do nothing.
     */
    private void playSong(int position) {
        if (songs.size() > position && !songs.get(position).queueName.contains("SPOTIFY")) {
            PlaybackService.playQueueAt(songs.get(position).queueName, position);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
    }

    /**
     * Asks the device to delete one track, passing position + 1 as both ends of the range, so row
     * 2 is sent as 3 to 3. On success it may move playback off the deleted track, then removes the
     * row locally and rebuilds the list. On failure only the progress dialog is closed and a toast
     * is shown.
     */
    private void deleteSong(final int position) {
        WAApplication.instance.showProgress(this, true, getString(R.string.pleasewait));
        PlaybackService.deleteTracks(position + 1, position + 1, new DlnaCallback() {
            @Override
            public void onSuccess(Map result) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // isSame is set only when every compared field is non-null on both sides,
                        // so the equals calls in the next condition cannot hit a null.
                        boolean isSame = false;
                        if (WAApplication.instance.currentDevice.playStatus.albumInfo != null && WAApplication.instance.currentDevice.playStatus.albumInfo.trackId != null && WAApplication.instance.currentDevice.playStatus.albumInfo.album != null && WAApplication.instance.currentDevice.playStatus.albumInfo.title != null) {
                            if (songs != null && songs.get(position) != null && songs.get(position).trackId != null && songs.get(position).album != null && songs.get(position).title != null)
                                isSame = true;
                        }
                        // The deleted track was playing: continue with the next one, or wrap to the first
                        if (isSame && WAApplication.instance.currentDevice.playStatus.albumInfo.trackId.equals(songs.get(position).trackId) && WAApplication.instance.currentDevice.playStatus.albumInfo.album.equals(songs.get(position).album) && WAApplication.instance.currentDevice.playStatus.albumInfo.title.equals(songs.get(position).title)) {
                            // With 5 rows, deleting row 4, the last one, plays the queue at 0.
                            // Deleting row 1 passes playIndex 1, the index the following track
                            // takes once the row is gone. A single row leaves nothing to play.
                            int playOrNextIndex = -1;
                            int playIndex = -1;

                            int count = songs.size();
                            if (count >= 1) {
                                if (count == 1) {
                                    playIndex = -1;
                                    playOrNextIndex = -1;
                                } else if (position == count - 1) {
                                    playIndex = 0;
                                    playOrNextIndex = 0;
                                } else {
                                    playIndex = position;
                                    playOrNextIndex = position + 1;
                                }
                            }

                            String url;
                            if (playOrNextIndex > -1)
                                try {
                                    // playOrNextIndex only picks which row's queue name to use;
                                    // the queue position that is sent is playIndex.
                                    url = songs.get(playOrNextIndex).queueName;
                                    PlaybackService.playQueueAt(url, playIndex);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                        }

                        WAApplication.instance.showProgress(CurrPlayListActivity.this, false, null);
                        try {
                            String msg = getString(R.string.txt_msg_delete_song_success);
                            WAApplication.instance.showToast(CurrPlayListActivity.this, true, msg);

                            // The row is removed locally only after the device reported success,
                            // so row positions stay aligned with the device queue.
                            songs.remove(position);
                            listView.setAdapter(createAdapter());
                            listView.setSelection(indexOfSong(WAApplication.instance.currentDevice.playStatus.getPlayUri()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (songs.size() <= 0) {
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            emptyView.setVisibility(View.GONE);
                        }
                    }
                });

            }

            @Override
            public void onFailure(Throwable error) {
                WAApplication.instance.showProgress(CurrPlayListActivity.this, false, null);
                String msg = getString(R.string.txt_msg_delete_song_failed);
                WAApplication.instance.showToast(CurrPlayListActivity.this, true, msg);
            }
        });
    }


    /**
     * Builds a new adapter over the shared songs list and keeps it in the adapter field; callers
     * set it on the list each time the data changes. getItem and getItemId both return the
     * position rather than the track.
     */
    private BaseAdapter createAdapter() {
        adapter = new BaseAdapter() {

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {

                // The flag is read for every row, and with the swipe style the row comes from
                // getSwipeItemView instead.
                if (AppFlags.swipeStyle) {
                    convertView = getSwipeItemView(position, convertView, parent);
                    return convertView;
                }
                View view = convertView;
                if (view == null) {
                    view = LayoutInflater.from(CurrPlayListActivity.this).inflate(R.layout.item_current_playing_queue, null);
                }
                TextView songNameText = (TextView) view.findViewById(R.id.vsong_name);
                TextView singerNameText = (TextView) view.findViewById(R.id.vsinger_name);
                TextView durationText = (TextView) view.findViewById(R.id.vduration);
                ImageView moreImg = (ImageView) view.findViewById(R.id.vimg_del);
                moreImg.setImageResource(R.drawable.select_icon_search_del_history);
                ViewUtils.applyStyle((ViewGroup) view);
                AlbumInfo info = songs.get(position);

                songNameText.setText(info.title);
                singerNameText.setText(info.artist + "-" + info.album);
                singerNameText.setTextColor(ThemeColors.grayText);
                durationText.setTextColor(ThemeColors.grayText);

                // Durations of 0 or 1 are shown blank. Other values are treated as milliseconds
                // and divided down to whole seconds for the time string, so 185000 becomes 185.
                if (info.duration == 0 || info.duration == 1) {
                    durationText.setText("");
                } else {
                    String durationStr = org.teleal.cling.model.ModelUtil.toTimeString(info.duration / 1000);
                    durationText.setText(durationStr);
                }

                // The listener captures this row's position, and it is bound again each time the
                // view is recycled for another row.
                moreImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteSong(position);
                    }
                });

                if (WAApplication.instance.currentDevice != null) {
                    PlayStatus playInfo = WAApplication.instance.currentDevice.playStatus;
                    String playingSinger = playInfo.albumInfo.artist;
                    String playingAlbum = playInfo.albumInfo.album;
                    String playingSong = playInfo.albumInfo.title;

                    boolean shouldLight = false;
                    int currentSelectedColor = ThemeColors.activeAccent;

                    // A row matches when its title, album and artist equal those of the device's
                    // current track. If playingIndex is in range, only the match at playingIndex -
                    // 1 gets the accent colour, so duplicates elsewhere in the queue stay plain,
                    // but the beat animation still shows on every matching row.
                    if (playingSong.equals(info.title) && playingAlbum.equals(info.album) && playingSinger.equals(info.artist)) {
                        shouldLight = true;
                        // For example, with 10 rows and playingIndex 4, a matching row 3 is
                        // accented and a matching row 7 is not.
                        if (playingIndex > 0 && playingIndex <= songs.size()) {
                            if (position == playingIndex - 1) {
                                songNameText.setTextColor(currentSelectedColor);
                            } else {
                                if (AppFlags.altTheme) {
                                    songNameText.setTextColor(ThemeColors.rowText);
                                } else {
                                    songNameText.setTextColor(ThemeColors.lightText);
                                }
                            }
                        } else {
                            songNameText.setTextColor(currentSelectedColor);
                        }
                    } else {
                        shouldLight = false;
                        if (AppFlags.altTheme) {
                            songNameText.setTextColor(ThemeColors.rowText);
                        } else {
                            songNameText.setTextColor(ThemeColors.lightText);
                        }
                    }



                    ImageView beatView = (ImageView) view.findViewById(R.id.vbeat);
                    if (shouldLight) {
                        beatView.setVisibility(View.VISIBLE);
                        beatView.setImageResource(R.drawable.anim_play_beat_note_switch);
                        // An AnimationDrawable plays only after start is called on it.
                        AnimationDrawable animationDrawable = (AnimationDrawable) beatView.getDrawable();
                        animationDrawable.start();
                    } else {
                        beatView.setVisibility(View.GONE);
                    }
                }
                return view;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public Object getItem(int position) {
                return position;
            }

            @Override
            public int getCount() {
                return songs.size();
            }
        };
        return adapter;
    }

    /**
     * Returns the first row whose trimmed play URI equals the trimmed key, or 0 when no row
     * matches, so a missing track scrolls the list to the top.
     */
    public int indexOfSong(String key) {
        int pos = 0;
        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i).playUri.trim().equals(key.trim())) {
                pos = i;
                break;
            }
        }
        return pos;
    }




	/*
     * Observer
	 */

    @Override
    public void update(Observable observable, Object data) {
        // Called by the store when it notifies its observers: fragment events go to handleEvent
        // and player events call onPlayQueueRefresh.
        if (data instanceof FragmentEvent) {
            handleEvent((FragmentEvent) data);
        } else if (data instanceof SettingEvents.PlayerEvent) {
            onPlayQueueRefresh();
        }
    }

    public void onPlayQueueRefresh() {

    }


    /**
     * Runs on whatever thread notified the store, so adapter refreshes are posted to the handler.
     * A hide event only redraws the rows; a queue change for the current device updates
     * playingIndex first. Any exception, such as a non-numeric index, is swallowed and leaves
     * playingIndex unchanged.
     */
    private void handleEvent(final FragmentEvent event) {
        if (event.getType() == FragmentEventType.TYPE_FRAGMENT_HIDE) {
            if (handler != null)
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                });
        } else if (event.getType() == FragmentEventType.TYPE_PLAYQUEUE_CHANGED) {

            try {
                if (event.getData() instanceof PlayQueue) {
                    DeviceInfo device = WAApplication.instance.currentDevice;
                    PlayQueue pq = (PlayQueue) event.getData();

                    // Events for other devices are ignored by comparing UUIDs.
                    if (device.uuid.equals(pq.getDeviceUuid())) {
                        playingIndex = Integer.parseInt(pq.getCurrentIndex());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Fills a swipe row whose delete button is revealed by dragging from the right edge. It uses
     * the same duration and match rules as the plain row, but shows no beat animation and uses the
     * light text colour for every non-accented title.
     */
    private View getSwipeItemView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(CurrPlayListActivity.this).inflate(R.layout.item_current_playing_queue_swipe, null);
        }

        AlbumInfo info = songs.get(position);

        SwipeLayout swipeLayout = (SwipeLayout) view.findViewById(R.id.swipe_view);
        swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
        swipeLayout.setDragEdge(SwipeLayout.DragEdge.Right);
        LinearLayout surface = (LinearLayout) view.findViewById(R.id.surface_view);
        TextView songNameText = (TextView) view.findViewById(R.id.vsong_name);
        TextView singerNameText = (TextView) view.findViewById(R.id.vsinger_name);
        TextView durationText = (TextView) view.findViewById(R.id.vduration);
        Button delete = (Button) view.findViewById(R.id.vpreset_bottom_delete);
        ViewUtils.applyStyle((ViewGroup) view);

        surface.setBackgroundColor(ThemeColors.contentBackground);
        singerNameText.setTextColor(ThemeColors.grayText);
        durationText.setTextColor(ThemeColors.grayText);

        songNameText.setText(info.title);
        singerNameText.setText(info.artist + "-" + info.album);
        if (info.duration == 0 || info.duration == 1) {
            durationText.setText("");
        } else {
            String durationStr = org.teleal.cling.model.ModelUtil.toTimeString(info.duration / 1000);
            durationText.setText(durationStr);
        }
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteSong(position);
            }
        });
        if (WAApplication.instance.currentDevice != null) {
            PlayStatus playInfo = WAApplication.instance.currentDevice.playStatus;
            String playingSinger = playInfo.albumInfo.artist;
            String playingAlbum = playInfo.albumInfo.album;
            String playingSong = playInfo.albumInfo.title;

            int currentSelectedColor = ThemeColors.activeAccent;

            if (playingSong.equals(info.title) && playingAlbum.equals(info.album) && playingSinger.equals(info.artist)) {
                if (playingIndex > 0 && playingIndex <= songs.size()) {
                    if (position == playingIndex - 1) {
                        songNameText.setTextColor(currentSelectedColor);
                    } else {
                        songNameText.setTextColor(ThemeColors.lightText);
                    }
                } else {
                    songNameText.setTextColor(currentSelectedColor);
                }
            } else {
                songNameText.setTextColor(ThemeColors.lightText);
            }
        }
        return view;
    }
}
