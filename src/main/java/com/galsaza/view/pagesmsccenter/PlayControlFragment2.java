/*
 * Drives a full-screen now-playing panel for the device held in
 * WAApplication.instance.currentDevice. It draws that device's PlayStatus into views and turns
 * taps and drags into commands on the play, seek and volume controllers. Refreshes arrive three
 * ways: refreshAll on resume and when the page becomes visible, a BroadcastReceiver registered
 * between onResume and onPause, and UpdateNotifier events posted to the handler. refreshAll fans
 * out to per-area updaters for track text, progress, volume, button states, source header, play
 * button, cover, favorite icon and mode icons. A favorite tap picks a store by source type: local
 * PlaylistDao, like and unlike requests, or a network favorites list reached after authorization.
 */
package com.galsaza.view.pagesmsccenter;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.skin.StringResources;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.galsaza.Creative.R;
import com.galsaza.api.MultiroomApi;
import com.galsaza.api.PlaylistDao;
import com.galsaza.api.like.LikeRequest;
import com.galsaza.api.vtuner.NetworkCallManager;
import com.galsaza.api.vtuner.RequestCallback;
import com.galsaza.api.vtuner.VtunerListCallback;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.LikeableSongInfo;
import com.galsaza.model.PlayStatus;
import com.galsaza.model.TimeFormat;
import com.galsaza.model.event.UpdateEvent;
import com.galsaza.model.event.UpdateNotifier;
import com.galsaza.model.event.UpdateType;
import com.galsaza.model.languageext.LanguageInfoExt;
import com.galsaza.model.vtuner.VTunerToken;
import com.galsaza.model.vtuner.VtunerItem;
import com.galsaza.model.vtuner.VtunerStation;
import com.galsaza.service.DeviceChannel;
import com.galsaza.service.DeviceManager;
import com.galsaza.service.volume.PlayerEventListener;
import com.galsaza.service.volume.SeekBarChangeAdapter;
import com.galsaza.utils.DeviceLocale;
import com.galsaza.view.alarm.util.StringUtils;
import com.galsaza.view.dialog.AlertDialog2;
import com.galsaza.view.dialog.MessageDialog;
import com.galsaza.view.pagesmsccontent.BottomPlayFragment;
import com.galsaza.view.pagesmsccontent.creative.CreativeNowPlayingDevices;

import app.core.AppConfig;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Every view field below is null until onCreateView runs initViews. updateProgress,
 * updatePlayButton, updateVolume and updateSourceHeader return early on a null view; the other
 * updaters do not check.
 */
public class PlayControlFragment2 extends Fragment implements Observer {
    /**
     * Kept across onCreateView calls, so the same view tree is handed back when the fragment's
     * view is created again.
     */
    View rootView;

    TextView qualityText = null;

    ImageView favoriteButton;
    ImageView songListButton;

    TextView sourceTitle, sourceSubtitle;
    RelativeLayout songTimeBox;
    private TextView titleText;

    private ImageView albumArt = null;
    TextView currentTimeText;
    TextView totalTimeText;
    SeekBar timeSeekBar;

    TextView songNameText;
    TextView singerNameText;
    TextView songTimeText;
    ImageView sourceImage, repeatButton, shuffleButton, prevButton, nextButton, playButton, volumeImage;
    SeekBar volumeSeekBar;
    private RelativeLayout devicesLayout;
    private Button collapseButton;

    Resources resources = null;
    /**
     * Created in onCreate. It answers the isFavorite and isTuneInStation lookups and performs the
     * local add and remove calls for every source that is neither likeable nor vTuner.
     */
    PlaylistDao favoriteManager;

    /**
     * This registers the fragment with UpdateNotifier, and onDestroy removes it again; update() can only
     * arrive between the two. favoriteManager is created here and serves every favorite lookup
     * below.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UpdateNotifier.getInstance().addObserver(this);
        favoriteManager = new PlaylistDao();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On the first call the layout is inflated with a null parent, so the inflater does not
        // apply the root's XML layout parameters. On later calls the cached rootView is first
        // detached from its old parent, because Android refuses to add a view that already has
        // one.
        if (null == rootView) {
            rootView = inflater.inflate(R.layout.frag_play_control_creative, null);
        } else {
            if (null != rootView.getParent()) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        }

        // initViews must run first, because bindListeners and initLayout read the fields it fills.
        // Running it on every call also resets the cover to the default image and clears
        // lastSongInfo, so the next refreshCover loads the art again.
        initViews();
        bindListeners();
        initLayout();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag keeps onResume from registering infoReceiver twice and lets onPause unregister
        // only what was registered. IntentFilter matches actions exactly, so each string here,
        // spaces included, must equal the sender's action character for character.
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("play medium update ");
            filter.addAction("volume update ");
            filter.addAction("album info update ");
            filter.addAction("album cover update ");
            filter.addAction("tracksource update ");
            filter.addAction("total time update ");
            filter.addAction("tick time update ");
            filter.addAction("play status update");
            filter.addAction("play mode update ");
            filter.addAction("alias   update");
            filter.addAction("all status   update");
            filter.addAction("mute update ");
            filter.addAction("play controller volume bar hide");
            filter.addAction("volume button open and update infos");

            // Registered on the activity, so onPause must unregister it on that same activity.
            // Broadcasts sent while paused are not received; the refreshAll below catches up
            // instead.
            getActivity().registerReceiver(infoReceiver, filter);
            receiverRegistered = true;
        }

        refreshAll();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (receiverRegistered) {
            getActivity().unregisterReceiver(infoReceiver);
            receiverRegistered = false;
        }

    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        // Becoming visible schedules a full refresh 200 ms later on handler instead of refreshing
        // at once. Becoming invisible does nothing.
        super.setUserVisibleHint(visible);
        if (visible) {
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // the page may have left its activity within the 200 ms
                    if (getActivity() == null) {
                        return;
                    }
                    refreshAll();
                }
            }, 200);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with addObserver in onCreate. Without it UpdateNotifier would keep a reference to
        // the destroyed fragment and keep calling update() on it.
        UpdateNotifier.getInstance().deleteObserver(this);
    }

    /**
     * Does nothing when there is no current device. In alternate mode with
     * AppConfig.alternateModeEnabled set, it hands the status to BottomPlayFragment.switchPlayView
     * and leaves this view alone. Otherwise the updaters run in a fixed order. updateFavoriteState
     * reads favoriteButton.isEnabled(), so it must follow updateControlStates. updateSourceHeader
     * follows updateTrackInfo, so its GONE on the source icon for Bluetooth and line-in wins over
     * the VISIBLE set there.
     */
    public void refreshAll() {
        PlayStatus status = getPlayStatus();
        if (status != null) {
            if (status.isAlternateMode() && AppConfig.alternateModeEnabled) {
                BottomPlayFragment.switchPlayView(getActivity(), status);
            } else {
                this.refreshHeader();
                updateTrackInfo(status, "onResume");
                updateProgress(status);
                updateVolume(status);
                updateControlStates(status);
                updateSourceHeader(status);
                updatePlayButton(status.getPlayState());
                this.refreshCover(status);
                updateFavoriteState(status);

                // The Spotify check looks at the play medium, not the source name. In that case
                // the mode icons use the four-state mapping, and the favorite button is hidden
                // after updateTrackInfo has just made it visible.
                if (isSpotify()) {
                    updatePlayModeIconsFull(status);
                    favoriteButton.setVisibility(View.INVISIBLE);
                } else {
                    updatePlayModeIcons(status);
                }

            }
        }
    }

    /**
     * Looks up each view once per onCreateView. Resources come from the application object rather
     * than the activity, so they can still be read while getActivity() is null.
     */
    public void initViews() {
        resources = WAApplication.instance.getResources();
        albumArt = (ImageView) rootView.findViewById(R.id.vihr_img);
        sourceImage = (ImageView) rootView.findViewById(R.id.vsource);
        sourceTitle = (TextView) rootView.findViewById(R.id.vsource_title);
        sourceSubtitle = (TextView) rootView.findViewById(R.id.vsource_subtitle);
        qualityText = (TextView) rootView.findViewById(R.id.vquality);

        songTimeBox = (RelativeLayout) rootView.findViewById(R.id.vsong_timebox);
        titleText = (TextView) rootView.findViewById(R.id.vtitle);
        devicesLayout = (RelativeLayout) rootView.findViewById(R.id.rl_devices);
        collapseButton = (Button) rootView.findViewById(R.id.vcollapse);

        currentTimeText = (TextView) rootView.findViewById(R.id.vsong_timetick);
        totalTimeText = (TextView) rootView.findViewById(R.id.vsong_timetotal);
        timeSeekBar = (SeekBar) rootView.findViewById(R.id.vseek_time);

        repeatButton = (ImageView) rootView.findViewById(R.id.vsong_mode);
        prevButton = (ImageView) rootView.findViewById(R.id.vsong_prev);
        playButton = (ImageView) rootView.findViewById(R.id.vsong_play);
        nextButton = (ImageView) rootView.findViewById(R.id.vsong_next);
        shuffleButton = (ImageView) rootView.findViewById(R.id.vsong_more);

        singerNameText = (TextView) rootView.findViewById(R.id.vsinger_name);
        songTimeText = (TextView) rootView.findViewById(R.id.vsong_time);
        songNameText = (TextView) rootView.findViewById(R.id.vsong_name);

        volumeSeekBar = (SeekBar) rootView.findViewById(R.id.vseek_vol);
        volumeImage = (ImageView) rootView.findViewById(R.id.vvolume_bar);

        favoriteButton = (ImageView) rootView.findViewById(R.id.vfavorite);
        songListButton = (ImageView) rootView.findViewById(R.id.vsong_list);

        // getDefaultCoverResId reads the current play medium, so the first image already matches
        // Bluetooth, line-in or Spotify playback. Setting lastSongInfo to null makes
        // isSameSongInfo report the next non-empty track as new.
        albumArt.setImageResource(getDefaultCoverResId());
        lastSongInfo = null;
    }

    /**
     * Every button shares one click listener, which tells them apart by identity. The volume bar
     * goes through SeekBarChangeAdapter, which calls playerListener.
     */
    public void bindListeners() {

        shuffleButton.setOnClickListener(clickListener);
        repeatButton.setOnClickListener(clickListener);
        nextButton.setOnClickListener(clickListener);
        playButton.setOnClickListener(clickListener);
        prevButton.setOnClickListener(clickListener);

        songListButton.setOnClickListener(clickListener);
        favoriteButton.setOnClickListener(clickListener);
        volumeImage.setOnClickListener(clickListener);

        timeSeekBar.setOnSeekBarChangeListener(seekBarListener);
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBarChangeAdapter(playerListener));
        // Returning true consumes each touch that reaches the root, so touches on empty parts of
        // the panel do not fall through to views behind it.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        devicesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PlayControlFragment2.this.getActivity(), CreativeNowPlayingDevices.class);
                PlayControlFragment2.this.startActivity(intent);
            }
        });
        collapseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BottomPlayFragment.setPanelExpanded(PlayControlFragment2.this.getActivity(), false);
            }
        });
    }

    /**
     * Each value change during a volume drag goes to the device at once through applyPosition.
     * Start sets the dragging flag of the device's volumeDragState and touches it; stop clears the
     * flag and touches it. onCancel does nothing.
     */
    PlayerEventListener playerListener = new PlayerEventListener() {

        @Override
        public void onValueChanged(int position) {
            applyPosition(position);
        }

        @Override
        public void onStopTracking() {
            DeviceInfo deviceInfo = WAApplication.instance.currentDevice;
            if (deviceInfo != null) {
                deviceInfo.playStatus.volumeDragState.setDragging(false);
                deviceInfo.playStatus.volumeDragState.touch();
            }

            // Sent even when there is no current device, as an application-wide broadcast once the
            // drag has ended.
            WAApplication.instance.sendBroadcast(new Intent("Action_Update_DragUI_All"));
        }

        @Override
        public void onCancel() {

        }

        @Override
        public void onStartTracking() {
            DeviceInfo deviceInfo = WAApplication.instance.currentDevice;
            if (deviceInfo != null) {
                deviceInfo.playStatus.volumeDragState.setDragging(true);
                deviceInfo.playStatus.volumeDragState.touch();
            }
        }

    };

    /**
     * Sends an absolute volume to the current device and does nothing when there is none. A device
     * whose role is "master" first pushes the value to each slave that DeviceManager returns, then
     * sets its own volume. Each slave gets the value in its PlayStatus at once and through
     * MultiroomApi later on handler. Any other device changes only while
     * WAApplication.volumeLocked is false. Example: a master at 30 with two slaves, dragged to 50.
     * Both slaves cache 50, two setSlaveVolume calls are queued, the master caches 50, and the
     * play controller gets setVolume(50).
     */
    private void applyPosition(final int position) {
        final DeviceInfo deviceInfo = WAApplication.instance.currentDevice;
        if (deviceInfo != null) {
            DeviceChannel pc = WAApplication.instance.getPlayController();

            int delta = position - deviceInfo.playStatus.getVolume();
            if (deviceInfo.role.equals("master")) {
                List<DeviceInfo> slaveList = DeviceManager.getInstance().getSlaves(deviceInfo.uuid);
                for (final DeviceInfo dvinfo : slaveList) {
                    int slaveVolume = dvinfo.playStatus.getVolume();
                    dvinfo.playStatus.setVolume(position);
                    // Each slave call is posted rather than made inline, so it runs on the
                    // handler's thread after applyPosition returns. dvinfo and position are
                    // captured per loop pass.
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            MultiroomApi.setSlaveVolume(deviceInfo, dvinfo, position);
                        }
                    });
                }

                // The cached volume is written even when getPlayController() returns null; only
                // the device command is skipped then.
                deviceInfo.playStatus.setVolume(position);
                if (pc != null) {
                    pc.setVolume(position);
                }
            } else {
                // volumeLocked is consulted only for non-master devices; a master ignores it.
                if (!WAApplication.instance.volumeLocked) {
                    deviceInfo.playStatus.setVolume(position);
                    if (pc != null) {
                        pc.setVolume(position);
                    }
                }

            }
        }
    }

    /**
     * Tests the source name against a fixed chain of substring, equality and SourceTypes checks,
     * and the first match wins. A name that several checks would accept gets the earliest icon. A
     * null source, or one that matches nothing, keeps the DLNA default. Only a blank source, empty
     * after trim, falls through to the play medium. Example: source "" with medium "BLUETOOTH"
     * yields icon_source_type_bt, which updateSourceHeader then recognises by id.
     */
    private int getSourceIconRes(PlayStatus status) {

        int iconRes = R.drawable.icon_source_type_dlna;
        String source = status.getSourceName();
        if (source != null) {

            if (source.contains("_RemoteLocal")) {
                iconRes = R.drawable.icon_source_type_phone;
            } else if (source.contains("USBDiskQueue") || source.contains("MyFavouriteQueue")) {
                // these queues keep the default DLNA icon
            } else if (source.equalsIgnoreCase("RadioNet")) {
                iconRes = R.drawable.sourcemanage_sourcehome_025_selected;
            } else if (source.contains(org.teleal.cling.support.c.a.f.SourceNames.TTPOD)) {
                iconRes = R.drawable.sourcemanage_sourcehome_004_selected;
            } else if (source.contains(org.teleal.cling.support.c.a.f.SourceNames.MY_PLAYLIST)) {
                iconRes = R.drawable.sourcemanage_sourcehome_004_selected;
            } else if (source.contains("TuneIn")) {
                iconRes = R.drawable.sourcemanage_sourcehome_006_selected;
            } else if (source.contains("vTuner")) {
                iconRes = R.drawable.sourcemanage_sourcehome_018_selected;
            } else if (source.contains("Douban")) {
                iconRes = R.drawable.sourcemanage_sourcehome_007_selected;
            } else if (source.contains("Pandora")) {
                iconRes = R.drawable.sourcemanage_sourcehome_005_selected;
            } else if (source.contains("Ximalaya")) {
                iconRes = R.drawable.sourcemanage_sourcehome_009_selected;
            } else if (source.toUpperCase().contains("SPOTIFY")) {
                iconRes = R.drawable.sourcemanage_sourcehome_010_selected;
            } else if (org.teleal.cling.support.c.a.f.SourceTypes.isQPlayOrQingting(source)) {
                iconRes = R.drawable.sourcemanage_sourcehome_012_selected;
            } else if (source.contains("Qingtingfm")) {
                iconRes = R.drawable.sourcemanage_sourcehome_011_selected;
            } else if (source.contains("QPLAY")) {
                iconRes = R.drawable.sourcemanage_sourcehome_012_selected;
            } else if (source.contains("Tidal")) {
                iconRes = R.drawable.sourcemanage_sourcehome_013_selected;
            } else if (source.contains("Rhapsody")) {
                iconRes = R.drawable.sourcemanage_sourcehome_016_selected;
            } else if (source.contains("Qobuz")) {
                iconRes = R.drawable.sourcemanage_sourcehome_022_selected;
            } else if (source.contains("Deezer")) {
                iconRes = R.drawable.sourcemanage_sourcehome_024_selected;
            } else if (source.trim().length() == 0) {

                // Most media are compared exactly. "FM", "UDISK" and "SPOTIFY" are compared after
                // upper-casing. An unmatched medium keeps the DLNA default.
                String mode = status.getPlayMedium();
                if (mode.equals("AIRPLAY")) {
                    iconRes = R.drawable.icon_source_type_airplay;
                } else if (mode.equals("BLUETOOTH")) {
                    iconRes = R.drawable.icon_source_type_bt;
                } else if (mode.equals("LINE-IN")) {
                    iconRes = R.drawable.icon_source_type_line_in;
                } else if (mode.equals("SECORD_LINEIN")) {
                    iconRes = R.drawable.sourcemanage_sourcehome_linein2_selected;
                } else if (mode.toUpperCase().equals("FM")) {
                    iconRes = R.drawable.sourcemanage_sourcehome_radio_selected;
                } else if (mode.equals("SONGLIST-LOCAL_TF")) {
                    iconRes = R.drawable.icon_source_type_usb;
                } else if (mode.equals("OPTICAL")) {
                    iconRes = R.drawable.icon_source_type_optical;
                } else if (mode.toUpperCase().equals("UDISK")) {
                    iconRes = R.drawable.icon_source_type_usb;
                } else if (mode.toUpperCase().equals("SPOTIFY")) {
                    iconRes = R.drawable.sourcemanage_sourcehome_010_selected;

                } else if (org.teleal.cling.support.c.a.f.SourceTypes.isAlexaOrAliRpc(mode)) {
                    iconRes = R.drawable.icon_source_type_alirpc;
                }
            }

        }

        return iconRes;
    }

    /**
     * progressSyncEnabled decides whether updateProgress may move the time bar. It is false from
     * the start of a seek drag until the drag is released.
     */
    private void setProgressSyncEnabled(final boolean z) {
        progressSyncEnabled = z;
    }

    public void reset() {
    }

    /**
     * Time of the last accepted song-list click, in milliseconds. A click 1000 ms or less after it
     * is dropped.
     */
    long lastClickTime = 0L;

    /**
     * Every click does nothing while there is no current device. Commands go to WAApplication's
     * play controller. Several branches also update the cached PlayStatus themselves, before the
     * device reports back.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            DeviceInfo deviceInfo = WAApplication.instance.currentDevice;

            if (deviceInfo == null) {
                return;
            }

            if (v == null) {
                return;
            }

            final PlayStatus status = deviceInfo.playStatus;
            if (v == repeatButton) {
                if (isSpotify()) {
                    cycleRepeatModeSpotify();
                } else {
                    cycleRepeatMode();
                }
            } else if (v == prevButton) {
                // A previous-track click counts only when prevClickTimer reports expired; touching
                // the timer starts a new interval. Taps made while it is not expired are ignored.
                if (deviceInfo.playStatus.prevClickTimer.isExpired()) {
                    deviceInfo.playStatus.prevClickTimer.touch();
                    WAApplication.instance.getPlayController().previous();
                    return;
                }

            } else if (v == nextButton) {

                // Applies only to the exact source "Deezer" on the exact medium "STATION-NETWORK",
                // and only when albumInfo is a LanguageInfoExt. A position above 0 shows the
                // subscription dialog instead of skipping; 0 or less sends next. With any other
                // albumInfo type the click does nothing. A source that merely contains "Deezer"
                // takes the plain next path below.
                if (status.getSourceName().equals("Deezer") && status.getPlayMedium().equals("STATION-NETWORK")) {
                    if (status.albumInfo instanceof LanguageInfoExt) {
                        LanguageInfoExt languageInfoExt = (LanguageInfoExt) status.albumInfo;
                        Log.i("Deezer", "Deezer skiplimit:" + languageInfoExt.position);

                        if (languageInfoExt.position > 0) {
                            showDeezerSkipDialog();
                        } else {
                            WAApplication.instance.getPlayController().next();
                        }

                    }


                } else {
                    WAApplication.instance.getPlayController().next();
                }

            } else if (v == shuffleButton) {

                if (isSpotify()) {
                    cycleShuffleModeSpotify();
                } else {
                    cycleShuffleMode();
                }

            } else if (v == playButton) {
                // Toggles from the cached state. STOPPED and PAUSED_PLAYBACK send play and become
                // PLAYING; PLAYING sends pause and becomes PAUSED_PLAYBACK. Any other state sends
                // nothing and is written back unchanged. playClickTimer is touched first in every
                // case.
                DeviceInfo info = WAApplication.instance.currentDevice;
                if (info != null) {
                    info.playStatus.playClickTimer.touch();

                    String playStatus = status.getPlayState();

                    if (playStatus.equals("STOPPED")) {
                        WAApplication.instance.getPlayController().play();
                        playStatus = "PLAYING";
                    } else if (playStatus.equals("PLAYING")) {
                        WAApplication.instance.getPlayController().pause();

                        playStatus = "PAUSED_PLAYBACK";
                    } else if (playStatus.equals("PAUSED_PLAYBACK")) {
                        WAApplication.instance.getPlayController().play();

                        playStatus = "PLAYING";
                    }
                    // The expected state is stored and drawn at once, before the device confirms
                    // it, so the icon flips on the tap itself.
                    status.setPlayState(playStatus);
                    updatePlayButton(playStatus);

                }

            } else if (v == songListButton) {
                long time = System.currentTimeMillis();
                if ((time - lastClickTime) > 1000) {
                    lastClickTime = time;

                    Intent intent = new Intent(getActivity(), CurrPlayListActivity.class);
                    PlayControlFragment2.this.startActivity(intent);
                }

            } else if (v == favoriteButton) {

                // A favorite click needs a title or a track source; with both empty nothing
                // happens. Every branch below copies trackSource into ai. ai is the same object as
                // status.albumInfo, so the shared status changes too.
                String trackSource = status.getTrackSource();

                if (!TextUtils.isEmpty(status.albumInfo.title) || !TextUtils.isEmpty(trackSource)) {

                    final String source = status.getSourceName();
                    AlbumInfo ai = status.albumInfo;
                    if (org.teleal.cling.support.c.a.f.SourceTypes.isAppSongs(source)) {
                        ai.trackSource = trackSource;
                    } else if (org.teleal.cling.support.c.a.f.SourceTypes.isLikeable(source)) {
                        ai = status.albumInfo;
                        ai.trackSource = trackSource;
                    } else if (org.teleal.cling.support.c.a.f.SourceTypes.isTuneIn(source)) {
                        ai.trackSource = trackSource;
                    } else {
                        ai.trackSource = trackSource;
                    }

                    // When SourceTypes.isAppSongs accepts the source but SourceTypes.isLocalMusic does not, the click shows
                    // collect_msc_disable and stops there.
                    if (org.teleal.cling.support.c.a.f.SourceTypes.isAppSongs(source)) {
                        if (!org.teleal.cling.support.c.a.f.SourceTypes.isLocalMusic(source)) {
                            WAApplication.instance.showToast(getActivity(), true, getString(R.string.collect_msc_disable));
                            return;
                        }

                        toggleQobuzFavorite(source, ai);
                    } else if (org.teleal.cling.support.c.a.f.SourceTypes.isLikeable(source)) {
                        // Nothing happens unless albumInfo is a LikeableSongInfo and the favorite
                        // button is enabled. likeStatus "1" asks to unlike, "0" likes, and any
                        // other value does nothing. The id 0 passed on is read only on the vTuner
                        // removal path.
                        if (status.albumInfo instanceof LikeableSongInfo) {

                            ai = status.albumInfo;

                            final LikeableSongInfo likeableSongInfo = (LikeableSongInfo) ai;
                            String likeStatus = likeableSongInfo.likeStatus;
                            if (favoriteButton.isEnabled()) {
                                if (likeStatus.trim().equals("1")) {
                                    confirmRemoveFavorite(source, likeableSongInfo, 0);
                                } else if (likeStatus.trim().equals("0")) {
                                    likeSong(likeableSongInfo);
                                }
                            }
                        }
                        // TuneIn
                    } else if (org.teleal.cling.support.c.a.f.SourceTypes.isTuneIn(source)) {
                        // ai is status.albumInfo, so overwriting sourceName here also changes it
                        // for every reader of the current status.
                        ai.sourceName = "TuneIn";
                        toggleTuneInFavorite(source, ai);
                    } else if (org.teleal.cling.support.c.a.f.SourceTypes.isVTuner(source)) {
                        // This progress dialog is closed by the failure callbacks of
                        // toggleVtunerFavorite or by the add or remove request that follows it.
                        WAApplication.instance.showProgressDialog(getActivity(), true, StringResources.getString("playview_Please_wait"));
                        toggleVtunerFavorite(source, ai.songId);
                    } else {
                        // Sources matched by none of the checks use the same PlaylistDao toggle as
                        // local app songs.
                        toggleQobuzFavorite(source, ai);
                    }

                }
            } else if (v == volumeImage) {
                // Mute goes through applyPosition, so the master and slave handling and
                // volumeLocked apply to it as well.
                toggleMute();
            }
        }
    };
    private boolean progressSyncEnabled = true;

    /**
     * The last positive volume that updateVolume saw, used as the restore target when unmuting.
     * Example: a volume of 35 sets lastVolume to 35; one tap on the speaker sends 0 and the next
     * sends 35. It starts at 0, so unmuting before any positive volume has been seen sends 0
     * again.
     */
    int lastVolume = 0;

    private void toggleMute() {
        PlayStatus status = getPlayStatus();
        if (status != null) {
            int v = status.getVolume();
            if (v > 0) {
                applyPosition(0);

            } else {
                applyPosition(lastVolume);

            }
        }
    }

    /**
     * Releasing the bar at the end of a non-zero range sends next instead of seeking. Example:
     * with max 240, a release at 240 calls next() and a release at 120 calls seekTo(120). The
     * finally block runs even when the controller call throws, so sync is switched back on and the
     * drag flags are cleared after every release.
     */
    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            Log.i("dragdrag", "onStopTrackingTouch");
            // Removing before posting leaves at most one thumb reset pending, 3 seconds after the
            // latest release.
            handler.removeCallbacks(thumbResetTask);
            handler.postDelayed(thumbResetTask, 3000);

            long progress = timeSeekBar.getProgress();

            try {
                DeviceChannel pc = WAApplication.instance.getSeekController();
                if (pc != null) {
                    // The progress != 0 test keeps a track with total 0, where max and progress
                    // are both 0, from being skipped on release.
                    if (progress == timeSeekBar.getMax() && progress != 0) {
                        pc.next();
                    } else {
                        pc.seekTo((int) progress);
                    }

                    pc.refreshPositionInfo();
                    pc.refreshTransportInfo();
                }

            } catch (Exception e) {
            } finally {
                // The released position is written into the status as tick time before the drag
                // flags are cleared. The next updateProgress therefore starts from where the user
                // let go, not from the old tick.
                currentTimeText.setText(TimeFormat.format(progress));
                PlayStatus status = getPlayStatus();
                // Sync must come back on here, or updateProgress would never move the bar again.
                setProgressSyncEnabled(true);
                if (status != null) {
                    status.setTickTime(progress);
                    status.seekSyncState.touch();
                    status.seekSyncState.setDragging(false);
                    status.seekDragState.setDragging(false);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            Log.i("dragdrag", "onStartTrackingTouch");
            handler.removeCallbacks(thumbResetTask);

            timeSeekBar.setThumb(resources.getDrawable(R.drawable.creative_thumb_enlarged));
            setProgressSyncEnabled(false);
            DeviceChannel pc = WAApplication.instance.getSeekController();
            if (pc != null) {
                pc.refreshPositionInfo();
                pc.refreshTransportInfo();

                PlayStatus status = getPlayStatus();
                if (status != null) {
                    status.seekDragState.setDragging(true);
                    status.seekSyncState.setDragging(true);
                }
            }
        }

        // Does nothing, so the time texts change only on release or on device ticks, not while
        // dragging.
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }
    };

    /**
     * Puts back the normal thumb; it is scheduled 3 seconds after each release.
     */
    Runnable thumbResetTask = new Runnable() {

        @Override
        public void run() {
            timeSeekBar.setThumb(resources.getDrawable(R.drawable.creative_thumb_normal));
        }
    };

    public void initLayout() {

        styleTimeSeekBar();
        adjustCoverSize();
    }

    /**
     * Builds a three-layer drawable using the ids ProgressBar looks up for background, secondary
     * progress and progress. The progress layer is a ScaleDrawable anchored left. ProgressBar sets
     * its level between 0 and 10000, so it fills that fraction of the width, and the negative
     * height scale leaves the height unscaled. The old bounds are saved and reapplied because the
     * new drawable starts without any.
     */
    private void styleTimeSeekBar() {
        Rect bounds = timeSeekBar.getProgressDrawable().getBounds();
        ColorDrawable background = new ColorDrawable(resources.getColor(R.color.percente_30_white));
        ColorDrawable secondaryProgress = new ColorDrawable(resources.getColor(R.color.percente_30_white));
        ScaleDrawable progress = new ScaleDrawable(new ColorDrawable(resources.getColor(R.color.color_00ACC1)),
                Gravity.LEFT, 1.0f, -1.0f);
        LayerDrawable layers = new LayerDrawable(new Drawable[]{background, secondaryProgress, progress});
        layers.setId(0, android.R.id.background);
        layers.setId(1, android.R.id.secondaryProgress);
        layers.setId(2, android.R.id.progress);
        timeSeekBar.setProgressDrawable(layers);
        timeSeekBar.getProgressDrawable().setBounds(bounds);
    }

    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * creates the fragment, and posted tasks run there. It only serves post and postDelayed for UI
     * work, the thumb reset and the like and unlike dialog timeouts.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    boolean receiverRegistered = false;

    /**
     * Every broadcast is ignored while BottomPlayFragment.isSwitching is set. "volume button open
     * and update infos" is registered but ignored as well. Tick broadcasts refresh only the
     * progress and volume broadcasts only the volume. Every other registered action triggers
     * refreshAll.
     */
    BroadcastReceiver infoReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BottomPlayFragment.isSwitching)
                return;

            if (action.equals("volume button open and update infos")) {
                return;
            }

            PlayStatus status = getPlayStatus();
            if (status == null) {
                Log.e("vfrag", "deviceInfoExt==>null ");
                return;
            }

            if (action.equals("tick time update ")) {
                updateProgress(status);
            } else if (action.equals("volume update ")) {
                updateVolume(status);
            } else {
                refreshAll();
            }
        }
    };

    // sets the shuffle and repeat icons
    private void updatePlayModeIcons(PlayStatus status) {
        // Mode 0 shows the list-repeat icon, 1 the single-track icon and 2 the active shuffle
        // icon. Every other mode, 4 included, shows the two default icons.
        if (repeatButton != null) {
            switch (status.getPlayMode()) {
                case 0:
                    setIcon(shuffleButton, R.drawable.select_icon_playtrl_cvtshuffle, "select_icon_playtrl_cvtshuffle");
                    setIcon(repeatButton, R.drawable.icon_playmode_list, "select_icon_playtrl_cvtlooplist");
                    break;
                case 1:
                    setIcon(shuffleButton, R.drawable.select_icon_playtrl_cvtshuffle, "select_icon_playtrl_cvtshuffle");
                    setIcon(repeatButton, R.drawable.icon_playmode_single, "icon_playmode_single");
                    break;
                case 2:
                    setIcon(shuffleButton, R.drawable.icon_playmode_shuffle, "icon_playmode_shuffle");
                    setIcon(repeatButton, R.drawable.select_icon_playtrl_cvtlooplist, "select_icon_playtrl_cvtlooplist");
                    break;

                default:
                    setIcon(shuffleButton, R.drawable.select_icon_playtrl_cvtshuffle, "select_icon_playtrl_cvtshuffle");
                    setIcon(repeatButton, R.drawable.select_icon_playtrl_cvtlooplist, "select_icon_playtrl_cvtlooplist");
                    break;
            }
        }

    }

    /**
     * Cycles the repeat button outside Spotify: 0 goes to 1, 1 goes to 4, and 2 or 4 go to 0; any
     * other mode is sent back unchanged. Example: 0, 1, 4, 0 on successive taps, and a tap while
     * shuffling (2) gives 0. The new mode is sent to the play controller, written to the cached
     * status and drawn at once. This method and the other three cycle methods are synchronized on
     * the fragment.
     */
    synchronized void cycleRepeatMode() {
        DeviceInfo deviceInfo = WAApplication.instance.currentDevice;

        if (deviceInfo == null) {
            return;
        }

        PlayStatus status = deviceInfo.playStatus;
        deviceInfo.playStatus.modeClickTimer.touch();
        int playMode = status.getPlayMode();
        int mode = 0;
        switch (playMode) {
            case 0:

                mode = 1;

                break;
            case 1:
                mode = 4;
                break;
            case 2:
            case 4:
                break;
            default:
                mode = playMode;
                break;
        }

        if (status != null) {
            status.modeClickTimer.touch();
            WAApplication.instance.getPlayController().setPlayMode(mode);
            status.setPlayMode(mode);
            updatePlayModeIcons(status);
        }
    }

    /**
     * Modes 0, 1 and 4 go to 2, mode 2 goes to 4, and other modes are sent back unchanged.
     * Example: from 1 a shuffle tap gives 2, a second tap 4, and a third 2 again.
     */
    synchronized void cycleShuffleMode() {
        DeviceInfo deviceInfo = WAApplication.instance.currentDevice;
        if (deviceInfo == null) {
            return;
        }
        PlayStatus status = deviceInfo.playStatus;
        deviceInfo.playStatus.modeClickTimer.touch();
        int playMode = status.getPlayMode();
        int mode = 2;
        switch (playMode) {
            case 0:
            case 1:
            case 4:
                break;
            case 2:
                mode = 4;
                break;
            default:
                mode = playMode;
                break;
        }

        if (status != null) {
            status.modeClickTimer.touch();
            WAApplication.instance.getPlayController().setPlayMode(mode);
            status.setPlayMode(mode);
            updatePlayModeIcons(status);
        }
    }

    /**
     * Spotify modes act as two switches, as the icons in updatePlayModeIconsFull show: 0 neither,
     * 2 shuffle, 4 repeat, 3 both. Repeat swaps 0 and 4, or 2 and 3, so the shuffle half is kept;
     * other values are sent back unchanged. Example: with shuffle on (2), a repeat tap gives 3 and
     * another gives 2.
     */
    synchronized void cycleRepeatModeSpotify() {
        DeviceInfo deviceInfo = WAApplication.instance.currentDevice;
        if (deviceInfo == null) {
            return;
        }
        deviceInfo.playStatus.modeClickTimer.touch();

        PlayStatus status = deviceInfo.playStatus;
        int mode = status.getPlayMode();

        switch (mode) {
            case 0:
                mode = 4;
                break;
            case 2:
                mode = 3;
                break;
            case 3:
                mode = 2;
                break;
            case 4:
                mode = 0;
                break;

            default:
                break;
        }

        Log.i("PLAY_MODE", "playMode: " + mode);

        if (status != null) {
            status.modeClickTimer.touch();
            WAApplication.instance.getPlayController().setPlayMode(mode);
            status.setPlayMode(mode);
            updatePlayModeIconsFull(status);
        }
    }

    /**
     * Shuffle swaps 0 and 2, or 3 and 4, so the repeat half is kept. Example: with repeat on (4),
     * a shuffle tap gives 3 and another gives 4.
     */
    synchronized void cycleShuffleModeSpotify() {
        DeviceInfo deviceInfo = WAApplication.instance.currentDevice;

        if (deviceInfo == null) {
            return;
        }
        deviceInfo.playStatus.modeClickTimer.touch();

        PlayStatus status = deviceInfo.playStatus;

        int mode = status.getPlayMode();
        switch (mode) {
            case 0:
                mode = 2;
                break;
            case 2:
                mode = 0;
                break;
            case 3:
                mode = 4;
                break;
            case 4:
                mode = 3;
                break;

            default:
                break;
        }

        Log.i("PLAY_MODE", "playMode: " + mode);

        if (status != null) {
            status.modeClickTimer.touch();
            WAApplication.instance.getPlayController().setPlayMode(mode);
            status.setPlayMode(mode);
            updatePlayModeIconsFull(status);
        }
    }

    /**
     * Sets button states from the play medium first and, for network media, from the source name.
     * In each chain the first matching check wins. The seek bar is enabled again on each call and
     * disabled only for LINE-IN, BLUETOOTH and OPTICAL. Under RADIO-NETWORK and STATION-NETWORK, a
     * null or unmatched source leaves the earlier states in place. So does the STATION "Deezer"
     * branch for the song-list button. An unknown medium disables every button.
     * updateFavoriteState and the likeable click path read the favorite state set here.
     */
    private void updateControlStates(final PlayStatus status) {
        if (status != null) {
            String mode = status.getPlayMedium();
            timeSeekBar.setEnabled(true);

            if (mode.equals("AIRPLAY")) {

                shuffleButton.setEnabled(false);
                repeatButton.setEnabled(false);
                prevButton.setEnabled(true);
                nextButton.setEnabled(true);
                playButton.setEnabled(true);

                favoriteButton.setEnabled(false);
                songListButton.setEnabled(true);

            } else if (mode.equals("SONGLIST-LOCAL")) {

                repeatButton.setEnabled(true);
                shuffleButton.setEnabled(true);
                prevButton.setEnabled(true);
                nextButton.setEnabled(true);
                playButton.setEnabled(true);

                songListButton.setEnabled(true);

                // Sources that SourceTypes.isUsbDisk accepts cannot be favorited, on both the
                // LOCAL and the TF medium.
                if (org.teleal.cling.support.c.a.f.SourceTypes.isUsbDisk(status.getSourceName())) {
                    favoriteButton.setEnabled(false);
                } else {
                    favoriteButton.setEnabled(true);
                }

            } else if (mode.equals("SONGLIST-LOCAL_TF")) {
                repeatButton.setEnabled(true);
                shuffleButton.setEnabled(true);
                prevButton.setEnabled(true);
                nextButton.setEnabled(true);
                playButton.setEnabled(true);
                songListButton.setEnabled(true);

                if (org.teleal.cling.support.c.a.f.SourceTypes.isUsbDisk(status.getSourceName())) {
                    favoriteButton.setEnabled(false);
                } else {
                    favoriteButton.setEnabled(true);
                }

            } else if (mode.equals("SONGLIST-NETWORK")) {
                String sourceName = status.getSourceName();
                // SourceTypes checks run before the substring tests. A name that isTidal accepts
                // never reaches the "Tidal" substring branch below, which sets the favorite button
                // the other way.
                if (org.teleal.cling.support.c.a.f.SourceTypes.isTuneIn(sourceName)) {

                    repeatButton.setEnabled(false);
                    shuffleButton.setEnabled(false);
                    prevButton.setEnabled(false);
                    nextButton.setEnabled(false);
                    playButton.setEnabled(true);
                    favoriteButton.setEnabled(true);
                    songListButton.setEnabled(true);
                } else if (org.teleal.cling.support.c.a.f.SourceTypes.isAppSongs(sourceName)) {

                    repeatButton.setEnabled(true);
                    shuffleButton.setEnabled(true);
                    prevButton.setEnabled(true);
                    nextButton.setEnabled(true);
                    playButton.setEnabled(true);
                    favoriteButton.setEnabled(true);
                    songListButton.setEnabled(true);

                } else if (org.teleal.cling.support.c.a.f.SourceTypes.isTidal(sourceName)) {

                    repeatButton.setEnabled(true);
                    shuffleButton.setEnabled(true);
                    prevButton.setEnabled(true);
                    nextButton.setEnabled(true);
                    playButton.setEnabled(true);
                    favoriteButton.setEnabled(true);
                    songListButton.setEnabled(true);

                } else if (sourceName.contains("Ximalaya")) {
                    repeatButton.setEnabled(true);
                    shuffleButton.setEnabled(true);
                    prevButton.setEnabled(true);
                    nextButton.setEnabled(true);
                    playButton.setEnabled(true);
                    favoriteButton.setEnabled(true);
                    songListButton.setEnabled(true);
                } else if (sourceName.contains("Qingtingfm")) {
                    prevButton.setEnabled(true);
                    nextButton.setEnabled(true);
                    playButton.setEnabled(true);

                    repeatButton.setEnabled(true);
                    shuffleButton.setEnabled(true);
                    favoriteButton.setEnabled(false);
                    songListButton.setEnabled(true);
                } else if (sourceName.contains("Tidal")) {
                    repeatButton.setEnabled(true);
                    shuffleButton.setEnabled(true);
                    prevButton.setEnabled(true);
                    nextButton.setEnabled(true);
                    playButton.setEnabled(true);
                    favoriteButton.setEnabled(false);
                    songListButton.setEnabled(true);

                } else if (sourceName.contains("_RemoteLocal")) {
                    repeatButton.setEnabled(true);
                    shuffleButton.setEnabled(true);
                    prevButton.setEnabled(true);
                    nextButton.setEnabled(true);
                    playButton.setEnabled(true);
                    favoriteButton.setEnabled(true);
                    songListButton.setEnabled(true);
                } else if (sourceName.contains("Rhapsody")) {
                    repeatButton.setEnabled(true);
                    shuffleButton.setEnabled(true);
                    prevButton.setEnabled(true);
                    nextButton.setEnabled(true);
                    playButton.setEnabled(true);
                    favoriteButton.setEnabled(false);
                    songListButton.setEnabled(true);
                } else if (sourceName.contains("Qobuz")) {
                    repeatButton.setEnabled(true);
                    shuffleButton.setEnabled(true);
                    prevButton.setEnabled(true);
                    nextButton.setEnabled(true);
                    playButton.setEnabled(true);
                    favoriteButton.setEnabled(false);
                    songListButton.setEnabled(true);
                } else if (sourceName.contains("Deezer")) {
                    repeatButton.setEnabled(true);
                    shuffleButton.setEnabled(true);
                    prevButton.setEnabled(true);
                    playButton.setEnabled(true);
                    nextButton.setEnabled(true);
                    songListButton.setEnabled(true);
                    favoriteButton.setEnabled(false);
                } else {
                    repeatButton.setEnabled(true);
                    shuffleButton.setEnabled(true);
                    prevButton.setEnabled(true);
                    nextButton.setEnabled(true);
                    playButton.setEnabled(true);
                    favoriteButton.setEnabled(true);
                    songListButton.setEnabled(true);
                }

            } else if (mode.equals("THIRD-DLNA")) {
                repeatButton.setEnabled(false);
                shuffleButton.setEnabled(false);
                prevButton.setEnabled(false);
                nextButton.setEnabled(false);
                playButton.setEnabled(true);
                favoriteButton.setEnabled(false);
                songListButton.setEnabled(true);

            } else if (mode.equals("LINE-IN") || mode.equals("BLUETOOTH") || mode.equals("OPTICAL")) {

                songListButton.setEnabled(false);
                repeatButton.setEnabled(false);
                shuffleButton.setEnabled(false);
                prevButton.setEnabled(false);
                nextButton.setEnabled(false);
                playButton.setEnabled(false);
                favoriteButton.setEnabled(false);

                // The disabled bar and the LINE-IN, BLUETOOTH or OPTICAL medium together make
                // updateProgress blank the time texts.
                timeSeekBar.setEnabled(false);
                timeSeekBar.setProgress(0);

            } else if (mode.trim().toUpperCase().equals("SPOTIFY")) {
                repeatButton.setEnabled(true);
                shuffleButton.setEnabled(true);
                favoriteButton.setEnabled(false);

                prevButton.setEnabled(true);
                nextButton.setEnabled(true);
                playButton.setEnabled(true);
                songListButton.setEnabled(true);

            } else if (org.teleal.cling.support.c.a.f.SourceTypes.isQPlayOrQingting(mode)) {
                repeatButton.setEnabled(false);
                shuffleButton.setEnabled(false);
                prevButton.setEnabled(true);
                nextButton.setEnabled(true);
                playButton.setEnabled(true);
                favoriteButton.setEnabled(false);
                songListButton.setEnabled(true);
            } else if (org.teleal.cling.support.c.a.f.SourceTypes.isAlexaOrAliRpc(mode)) {
                repeatButton.setEnabled(false);
                shuffleButton.setEnabled(false);
                prevButton.setEnabled(true);
                nextButton.setEnabled(true);
                playButton.setEnabled(true);
                favoriteButton.setEnabled(false);
                songListButton.setEnabled(true);
            } else if (mode.equals("ALEXA")) {
                repeatButton.setEnabled(false);
                shuffleButton.setEnabled(false);
                prevButton.setEnabled(false);
                nextButton.setEnabled(false);
                playButton.setEnabled(false);
                favoriteButton.setEnabled(false);
                songListButton.setEnabled(false);
            } else if(mode.equals("ALEXA_PANDORA")){
                repeatButton.setEnabled(false);
                shuffleButton.setEnabled(false);
                prevButton.setEnabled(false);
                nextButton.setEnabled(false);
                playButton.setEnabled(false);
                favoriteButton.setEnabled(false);
                songListButton.setEnabled(false);
            }else if (mode.equals("RADIO-NETWORK")) {
                String sourceName = status.getSourceName();

                if (sourceName != null) {

                    if (sourceName.contains("Douban")) {
                        prevButton.setEnabled(false);
                        repeatButton.setEnabled(false);
                        shuffleButton.setEnabled(false);
                        nextButton.setEnabled(true);
                        playButton.setEnabled(true);
                        favoriteButton.setEnabled(true);
                        songListButton.setEnabled(true);
                    } else if (sourceName.contains("Pandora")) {
                        prevButton.setEnabled(false);
                        nextButton.setEnabled(true);

                        repeatButton.setEnabled(false);
                        shuffleButton.setEnabled(false);
                        playButton.setEnabled(true);
                        favoriteButton.setEnabled(false);
                        songListButton.setEnabled(true);
                    } else if (sourceName.contains("TuneIn")) {
                        repeatButton.setEnabled(false);
                        shuffleButton.setEnabled(false);
                        prevButton.setEnabled(false);
                        nextButton.setEnabled(false);
                        playButton.setEnabled(true);
                        favoriteButton.setEnabled(true);
                        songListButton.setEnabled(true);
                    } else if (sourceName.contains("vTuner")) {

                        repeatButton.setEnabled(false);
                        shuffleButton.setEnabled(false);
                        prevButton.setEnabled(false);
                        nextButton.setEnabled(false);
                        playButton.setEnabled(true);
                        favoriteButton.setEnabled(true);
                        songListButton.setEnabled(true);
                    } else if (sourceName.equalsIgnoreCase("RadioNet")) {
                        repeatButton.setEnabled(false);
                        shuffleButton.setEnabled(false);
                        prevButton.setEnabled(false);
                        playButton.setEnabled(true);
                        favoriteButton.setEnabled(false);
                        nextButton.setEnabled(false);
                        songListButton.setEnabled(true);
                        favoriteButton.setEnabled(false);
                    } else if (sourceName.contains("Qingtingfm")) {
                        repeatButton.setEnabled(false);
                        shuffleButton.setEnabled(false);
                        playButton.setEnabled(true);
                        favoriteButton.setEnabled(false);
                        prevButton.setEnabled(false);
                        nextButton.setEnabled(false);
                        songListButton.setEnabled(true);

                    } else if (org.teleal.cling.support.c.a.f.SourceTypes.isQobuz(sourceName)) {
                        repeatButton.setEnabled(true);
                        shuffleButton.setEnabled(true);
                        prevButton.setEnabled(true);
                        nextButton.setEnabled(true);
                        playButton.setEnabled(true);
                        favoriteButton.setEnabled(false);
                        songListButton.setEnabled(true);
                    }

                }

            } else if (mode.equals("STATION-NETWORK")) {
                String sourceName = status.getSourceName();

                if (sourceName != null) {

                    if (sourceName.contains("Douban")) {
                        prevButton.setEnabled(false);
                        playButton.setEnabled(true);

                        repeatButton.setEnabled(false);
                        shuffleButton.setEnabled(false);
                        nextButton.setEnabled(true);
                        favoriteButton.setEnabled(true);
                        songListButton.setEnabled(true);
                    } else if (sourceName.contains("Pandora")) {
                        prevButton.setEnabled(false);
                        playButton.setEnabled(true);
                        nextButton.setEnabled(true);

                        repeatButton.setEnabled(false);
                        shuffleButton.setEnabled(false);
                        favoriteButton.setEnabled(false);
                        songListButton.setEnabled(true);
                    } else if (sourceName.contains("TuneIn")) {

                        repeatButton.setEnabled(false);
                        shuffleButton.setEnabled(false);
                        prevButton.setEnabled(false);
                        nextButton.setEnabled(false);
                        playButton.setEnabled(true);
                        favoriteButton.setEnabled(true);
                        songListButton.setEnabled(true);
                    } else if (sourceName.contains("Qingtingfm")) {
                        repeatButton.setEnabled(false);
                        shuffleButton.setEnabled(false);
                        playButton.setEnabled(true);
                        favoriteButton.setEnabled(false);
                        prevButton.setEnabled(false);
                        nextButton.setEnabled(false);
                        songListButton.setEnabled(true);
                    } else if (sourceName.contains("Rhapsody")) {
                        repeatButton.setEnabled(false);
                        shuffleButton.setEnabled(false);
                        prevButton.setEnabled(false);
                        playButton.setEnabled(true);
                        nextButton.setEnabled(true);
                        songListButton.setEnabled(true);
                        favoriteButton.setEnabled(false);
                    } else if (sourceName.contains("Qobuz")) {
                        repeatButton.setEnabled(true);
                        shuffleButton.setEnabled(true);
                        prevButton.setEnabled(true);
                        playButton.setEnabled(true);
                        nextButton.setEnabled(true);
                        favoriteButton.setEnabled(false);
                        songListButton.setEnabled(true);
                    } else if (sourceName.contains("Deezer")) {
                        repeatButton.setEnabled(true);
                        shuffleButton.setEnabled(true);
                        prevButton.setEnabled(false);
                        playButton.setEnabled(true);
                        nextButton.setEnabled(true);
                        favoriteButton.setEnabled(false);
                    }

                }

            } else {

                // Media matched by no branch disable every button but leave the seek bar enabled.
                repeatButton.setEnabled(false);
                shuffleButton.setEnabled(false);
                prevButton.setEnabled(false);
                nextButton.setEnabled(false);
                playButton.setEnabled(false);

                favoriteButton.setEnabled(false);
                songListButton.setEnabled(false);
            }
        }
    }

    /**
     * Sizes the cover once layout has measured rl_info, as a square half as tall as that box.
     * Example: an rl_info 600 px high gives a 300 x 300 cover. coverSize stays -1 until then, so
     * the sizing runs at most once per fragment instance, even though each onCreateView adds a new
     * listener.
     */
    private void adjustCoverSize() {
        ViewTreeObserver vto = rootView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                if (coverSize == -1) {
                    RelativeLayout rl_info = (RelativeLayout) rootView.findViewById(R.id.rl_info);
                    int infoHeight = rl_info.getHeight();
                    coverSize = (int) (infoHeight / 2f);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) albumArt.getLayoutParams();
                    params.width = coverSize;
                    params.height = params.width;
                    albumArt.setLayoutParams(params);
                }
                // The listener removes itself on its first call; otherwise it would run again on
                // every layout pass.
                rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

            }
        });
    }

    /**
     * -1 means the cover has not been sized yet.
     */
    int coverSize = -1;

    boolean pendingUpdate = false;

    /**
     * True only when the play medium, trimmed and upper-cased, is "SPOTIFY". A null or empty
     * medium, or no current device, gives false.
     */
    private boolean isSpotify() {
        boolean ret = false;
        PlayStatus status = getPlayStatus();
        if (status != null) {
            String mode = status.getPlayMedium();
            if (!TextUtils.isEmpty(mode) && mode.trim().toUpperCase().equals("SPOTIFY"))
                ret = true;
        }
        return ret;
    }

    /**
     * A tick equal to or beyond the total resets both to 0. Example: tick 200 of 200, or tick 250
     * of 200, both show 0 with a bar max of 0. The bar's max follows the total on every call, but
     * its progress moves only while progressSyncEnabled is true.
     */
    private void updateProgress(PlayStatus deviceInfo) {
        if (songTimeText == null || totalTimeText == null || currentTimeText == null || timeSeekBar == null) {
            return;
        }

        long timeTicked = deviceInfo.getTickTime();
        long totalTime = deviceInfo.getTotalTime();
        if (timeTicked == totalTime) {
            timeTicked = 0;
            totalTime = 0;
        }

        if (timeTicked > totalTime) {
            timeTicked = 0;
            totalTime = 0;
        }
        String mode = deviceInfo.getPlayMedium();
        boolean isLinein = false;
        if (mode.equals("LINE-IN") || mode.equals("BLUETOOTH") || mode.equals("OPTICAL")) {
            isLinein = true;
        }

        // The texts are blanked only when both hold. A LINE-IN medium whose bar is still enabled,
        // as left by an earlier pass, shows formatted times.
        if (!timeSeekBar.isEnabled() && isLinein) {
            totalTimeText.setText("");
            songTimeText.setText("");
            currentTimeText.setText("");
        } else {

            totalTimeText.setText(TimeFormat.formatTotal(totalTime));

            songTimeText.setText(TimeFormat.formatTotal(totalTime));
            timeSeekBar.setMax((int) totalTime);

            currentTimeText.setText(TimeFormat.format(timeTicked));

            songTimeText.setText(TimeFormat.format(timeTicked));
            if (progressSyncEnabled) {
                // Example: a bar at 101 with tick 100 gives dt 1 and stays put. A bar at 97 gives
                // -3 and a bar at 105 gives 5, and both snap to 100.
                int dt = (int) (timeSeekBar.getProgress() - timeTicked);
                if (dt > 0 && dt <= 2) {
                    // the bar is at most two units ahead: leave it
                } else {
                    timeSeekBar.setProgress((int) timeTicked);
                }
            }
        }
    }

    /**
     * Only "PLAYING" draws the cvtplay image. STOPPED, PAUSED_PLAYBACK, any other state, a null or
     * empty string, or no current device all draw cvtpaused.
     */
    private void updatePlayButton(String playStatus) {
        if (playButton != null) {
            if (playStatus != null && playStatus.length() > 0) {
                PlayStatus status = getPlayStatus();
                if (status == null) {
                    playButton.setImageResource(R.drawable.select_icon_playtrl_cvtpaused);
                } else

                {
                    if (playStatus.equals("STOPPED")) {
                        playButton.setImageResource(R.drawable.select_icon_playtrl_cvtpaused);
                    } else if (playStatus.equals("PLAYING")) {
                        playButton.setImageResource(R.drawable.select_icon_playtrl_cvtplay);
                    }

                    else if (playStatus.equals("PAUSED_PLAYBACK")) {
                        playButton.setImageResource(R.drawable.select_icon_playtrl_cvtpaused);
                    }

                    else {
                        playButton.setImageResource(R.drawable.select_icon_playtrl_cvtpaused);
                    }
                }

            } else {
                playButton.setImageResource(R.drawable.select_icon_playtrl_cvtpaused);
            }

        }

    }

    /**
     * An empty title shows the dev_no_song_infos text. The source icon and the favorite and
     * song-list buttons are hidden only when the source name is empty and the medium is empty,
     * "UNKNOWN" or "NONE". Otherwise all three are shown, and refreshAll may still override that
     * later.
     */
    private void updateTrackInfo(PlayStatus status, String from) {
        if (songNameText != null) {
            if (TextUtils.isEmpty(status.albumInfo.title)) {
                songNameText.setText(WAApplication.instance.getString(R.string.dev_no_song_infos));
            } else {
                songNameText.setText(status.albumInfo.title);
            }

            if (StringUtils.isEmpty(status.getSourceName()) && (StringUtils.isEmpty(status.getPlayMedium()) || status.getPlayMedium().equals("UNKNOWN") || status.getPlayMedium().equals("NONE"))) {
                sourceImage.setVisibility(View.INVISIBLE);
                favoriteButton.setVisibility(View.INVISIBLE);
                songListButton.setVisibility(View.INVISIBLE);
            } else {
                sourceImage.setVisibility(View.VISIBLE);
                favoriteButton.setVisibility(View.VISIBLE);
                songListButton.setVisibility(View.VISIBLE);
            }
        }

        // Artist
        String sourceName = status.getSourceName();
        String artist = status.albumInfo.artist;
        // For sources that SourceTypes.isTuneIn accepts, in the region
        // DeviceLocale.isTargetRegion() reports, the artist line shows the title_tune string
        // instead of the track's artist.
        if (org.teleal.cling.support.c.a.f.SourceTypes.isTuneIn(sourceName) && DeviceLocale.isTargetRegion()) {
            artist = getString(R.string.title_tune);
        }

        if (singerNameText != null) {
            singerNameText.setText(artist);
        }

    }

    /**
     * isSpotify is checked first, then the medium for Bluetooth, line-in and the second line-in.
     * Anything else, or no current device, gives audioplay_playhome_001.
     */
    public int getDefaultCoverResId() {
        int resid = R.drawable.audioplay_playhome_001;
        PlayStatus status = getPlayStatus();
        if (status != null) {
            String mode = status.getPlayMedium();
            if (isSpotify()) {
                resid = R.drawable.audioplay_playhome_001_spotify;
            } else if (mode.equals("BLUETOOTH")) {
                resid = R.drawable.icon_source_type_bt;
            } else if (mode.equals("LINE-IN")) {
                resid = R.drawable.icon_source_type_line_in;
            } else if (mode.equals("SECORD_LINEIN")) {
                resid = R.drawable.icn_nowplaying_soundspa;
            }
        }
        return resid;
    }

    /**
     * When title, artist and album are all empty, the cache is cleared and the default cover is
     * posted. Otherwise the image loads only if isSameSongInfo says the track changed, and that
     * call also updates the cache. Only title, album and creator are compared, so a new
     * albumArtUri for an unchanged track does not load.
     */
    private void refreshCover(final PlayStatus status) {
        if (TextUtils.isEmpty(status.albumInfo.title) && TextUtils.isEmpty(status.albumInfo.artist) && TextUtils.isEmpty(status.albumInfo.album)) {
            if (lastSongInfo != null)
                lastSongInfo = null;
            showDefaultCover();
        } else if (!isSameSongInfo(status.albumInfo)) {
            loadCoverImage(status);
        }
    }

    /**
     * Uses the medium-specific default cover as both placeholder and error image, so a failed load
     * still shows it. getActivity() must be non-null when this runs.
     */
    private void loadCoverImage(final PlayStatus status) {
        Context context = getActivity().getApplicationContext();
        ImageView imageView = albumArt;
        ImageLoadConfig config = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                .setSkipMemoryCache(false)
                .setAsBitmap(true)
                .setPlaceHolderResId(getDefaultCoverResId())
                .setErrorResId(getDefaultCoverResId())
                .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                .build();

        GlideMgtUtil.loadStringRes(context, imageView, status.albumInfo.albumArtUri, config, null);
    }

    /**
     * Posted to handler, so the default image is set once the current task has finished.
     */
    private void showDefaultCover() {
        handler.post(new Runnable() {

            @Override
            public void run() {
                Log.i("RADIODE load", "2");
                albumArt.setImageResource(getDefaultCoverResId());
            }
        });
    }

    private void setIcon(ImageView view, int resid, String iconName) {
        if (view != null) {
            view.setImageResource(resid);
        }
    }

    private void updatePlayModeIconsFull(PlayStatus status) {
        if (repeatButton != null) {
            switch (status.getPlayMode()) {
                case 0:
                    setIcon(shuffleButton, R.drawable.select_icon_playtrl_cvtshuffle, "select_icon_playtrl_cvtshuffle");
                    setIcon(repeatButton, R.drawable.icon_playmode_list, "icon_playmode_list");

                    break;
                case 2:
                    setIcon(shuffleButton, R.drawable.icon_playmode_shuffle, "icon_playmode_list");
                    setIcon(repeatButton, R.drawable.icon_playmode_list, "icon_playmode_list");

                    break;
                case 3:
                    setIcon(shuffleButton, R.drawable.icon_playmode_shuffle, "icon_playmode_shuffle");
                    setIcon(repeatButton, R.drawable.select_icon_playtrl_cvtlooplist, "select_icon_playtrl_cvtlooplist");
                    break;

                case 4:
                    setIcon(shuffleButton, R.drawable.select_icon_playtrl_cvtshuffle, "select_icon_playtrl_cvtshuffle");
                    setIcon(repeatButton, R.drawable.select_icon_playtrl_cvtlooplist, "select_icon_playtrl_cvtlooplist");

                    break;

                default:
                    setIcon(shuffleButton, R.drawable.select_icon_playtrl_cvtshuffle, "select_icon_playtrl_cvtshuffle");
                    setIcon(repeatButton, R.drawable.select_icon_playtrl_cvtlooplist, "select_icon_playtrl_cvtlooplist");
                    break;
            }
        }
    }

    /**
     * A volume of zero or below shows the muted speaker drawable. A positive one shows the normal
     * drawable and is kept as lastVolume. Both drawables are looked up by name through
     * StringResources.
     */
    private void updateVolume(PlayStatus status) {
        if (volumeSeekBar != null) {
            int progress = status.getVolume();
            volumeSeekBar.setProgress(progress);
            Drawable drawable;
            if (progress <= 0) {
                drawable = StringResources.getDrawable(WAApplication.instance, 0, "devicemanage_devicelist_fabriq_003");
            } else {
                lastVolume = progress;
                drawable = StringResources.getDrawable(WAApplication.instance, 0, "devicemanage_devicelist_fabriq_002");
            }
            volumeImage.setImageDrawable(drawable);
        }
    }

    /**
     * Branches on the resource id that getSourceIconRes returns, so a new icon mapping there needs
     * a case here if it should change the text. Bluetooth, line-in and the second line-in hide the
     * icon and show a "playview_Play" title with a subtitle. The Spotify icon shows the
     * title_spotify title, and everything else clears both texts. The subtitle is hidden first and
     * shown only in the three hidden-icon cases.
     */
    private void updateSourceHeader(PlayStatus status) {
        if (sourceImage != null) {

            int resId = getSourceIconRes(status);

            sourceSubtitle.setVisibility(View.GONE);

            // Bluetooth: hide the icon
            if (resId == R.drawable.icon_source_type_bt) {
                sourceImage.setVisibility(View.GONE);
                sourceTitle.setText(StringResources.getString("playview_Play"));
                sourceSubtitle.setText(StringResources.getString("Bluetooth Music"));
                sourceSubtitle.setVisibility(View.VISIBLE);
            }
            // Check if it is line-in
            else if (resId == R.drawable.icon_source_type_line_in) {
                sourceImage.setVisibility(View.GONE);
                sourceTitle.setText(StringResources.getString("playview_Play"));
                sourceSubtitle.setText(StringResources.getString("Aux Music"));
                sourceSubtitle.setVisibility(View.VISIBLE);
            }
            // check if it is soundspa
            else if (resId == R.drawable.sourcemanage_sourcehome_linein2_selected) {
                sourceImage.setVisibility(View.GONE);
                sourceTitle.setText(StringResources.getString("playview_Play"));
                sourceSubtitle.setText(StringResources.getString("devicelist_Soundspa"));
                sourceSubtitle.setVisibility(View.VISIBLE);
            } else if (resId == R.drawable.sourcemanage_sourcehome_010_selected) {
                sourceTitle.setText(resources.getString(R.string.title_spotify));
                sourceImage.setImageResource(resId);
            } else {
                sourceTitle.setText("");
                sourceSubtitle.setText("");
                sourceImage.setImageResource(resId);
            }
        }
    }

    /**
     * Title, album and creator of the last track whose cover was requested; null means nothing is
     * cached.
     */
    AlbumInfo lastSongInfo = new AlbumInfo();

    /**
     * A null ai returns true, so no load is attempted. With an empty cache it copies ai and
     * returns false. It then compares title, album and creator in turn, and the first difference
     * copies ai into the cache and returns false. Example: cached "A"/"X"/"Z" with incoming
     * "A"/"Y"/"Z" returns false and leaves "A"/"Y"/"Z" cached. equals is called on the cached
     * fields, so they must not be null.
     */
    private boolean isSameSongInfo(AlbumInfo ai) {
        if (ai == null) {
            return true;
        }

        if (lastSongInfo == null) {
            lastSongInfo = new AlbumInfo();
            lastSongInfo.copyFrom(ai);
            return false;
        }

        if (!lastSongInfo.title.equals(ai.title)) {
            lastSongInfo.copyFrom(ai);
            return false;
        }

        if (!lastSongInfo.album.equals(ai.album)) {
            lastSongInfo.copyFrom(ai);
            return false;
        }

        if (!lastSongInfo.creator.equals(ai.creator)) {
            lastSongInfo.copyFrom(ai);
            return false;
        }

        return true;
    }

    /**
     * Updates the icon without a toast, unlike removeFavoriteSong.
     */
    private void removeTuneInFavorite(AlbumInfo ai) {
        favoriteManager.removeTuneInStation(ai);
        setFavoriteState(0);
    }

    /**
     * A station not yet stored is added through PlaylistDao, with a toast and the icon turned on;
     * a failed add only shows a toast. A station already stored goes through the remove
     * confirmation instead.
     */
    private void toggleTuneInFavorite(String source, AlbumInfo ai) {
        // Check the current favorite state
        if (!favoriteManager.isTuneInStation(ai)) {
            if (favoriteManager.addTuneInStation(ai)) {
                WAApplication.instance.showToast(getActivity(), true, StringResources.getString("playview_The_selected_radio_station_is_added_to_My_Stations_in_TuneIn_"));
                setFavoriteState(1);
            } else {
                WAApplication.instance.showToast(getActivity(), true, StringResources.getString("playview_This_song_cannot_be_added_to_Favorites_"));
            }

        } else {
            confirmRemoveFavorite(source, ai, 0);

        }
    }

    /**
     * Authorizes first, then removes the station by id. Every outcome closes the progress dialog
     * and posts the icon as not favorite; success and failure differ only in the toast.
     */
    private void removeFavoriteById(final long id) {
        NetworkCallManager.authorize(new RequestCallback() {
            @Override
            public void onSuccess() {
                NetworkCallManager.removeFavorite(id, new RequestCallback() {
                    @Override
                    public void onSuccess() {
                        WAApplication.instance.showProgressDialog(getActivity(), false, null);
                        WAApplication.instance.showToast(getActivity(), true, getString(R.string.collect_msc_none));
                        postFavoriteIcon(false);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        WAApplication.instance.showProgressDialog(getActivity(), false, null);
                        postFavoriteIcon(false);
                        WAApplication.instance.showToast(getActivity(), true, getString(R.string.collect_msc_disable));
                    }
                });
            }

            @Override
            public void onFailure(Throwable t) {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
                postFavoriteIcon(false);
                WAApplication.instance.showToast(getActivity(), true, getString(R.string.collect_msc_disable));
            }
        });
    }

    /**
     * Uses the same authorize-then-call chain as removeFavoriteById. Only a successful add posts
     * the favorite icon; any failure posts it off and shows collect_msc_disable.
     */
    private void addFavoriteById(final long id) {
        NetworkCallManager.authorize(new RequestCallback() {
            @Override
            public void onSuccess() {
                NetworkCallManager.addFavorite(id, new RequestCallback() {
                    @Override
                    public void onSuccess() {
                        WAApplication.instance.showProgressDialog(getActivity(), false, null);
                        WAApplication.instance.showToast(getActivity(), true, getString(R.string.collect_msc_ok));
                        postFavoriteIcon(true);
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        WAApplication.instance.showProgressDialog(getActivity(), false, null);
                        postFavoriteIcon(false);
                        WAApplication.instance.showToast(getActivity(), true, getString(R.string.collect_msc_disable));
                    }
                });
            }

            @Override
            public void onFailure(Throwable throwable) {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
                WAApplication.instance.showToast(getActivity(), true, getString(R.string.collect_msc_disable));
                postFavoriteIcon(false);
            }
        });
    }

    /**
     * The local PlaylistDao toggle used for app songs and unmatched sources. An item not yet
     * stored is added with the qobuz_added_to_favorites toast and the icon on. A failed add shows
     * collect_msc_disable, and an item already stored goes through the remove confirmation.
     */
    private void toggleQobuzFavorite(String source, AlbumInfo ai) {
        if (!favoriteManager.isFavorite(ai)) {
            if (favoriteManager.addFavorite(ai)) {
                WAApplication.instance.showToast(getActivity(), true, StringResources.normalize(StringResources.getString("qobuz_added_to_favorites")));
                setFavoriteState(1);
            } else {
                WAApplication.instance.showToast(getActivity(), true, getString(R.string.collect_msc_disable));
            }
        } else {
            confirmRemoveFavorite(source, ai, 0);
        }
    }

    private void removeFavoriteSong(AlbumInfo ai) {
        favoriteManager.removeFavorite(ai);
        WAApplication.instance.showToast(getActivity(), true, getString(R.string.collect_msc_none));
        setFavoriteState(0);
    }

    /**
     * Nothing is removed until the user confirms; cancel only dismisses the dialog. id is read
     * only on the vTuner path, where toggleVtunerFavorite passes a null ai.
     */
    private void confirmRemoveFavorite(final String source, final AlbumInfo ai, final long id) {
        final AlertDialog2 dlg = new AlertDialog2(getContext());
        dlg.setMessage(WAApplication.instance.getString(R.string.remove_favorite_notice));
        dlg.setMessageColor(WAApplication.instance.getResources().getColor(R.color.black));
        dlg.setButtonTexts(WAApplication.instance.getString(R.string.global_cancel), WAApplication.instance.getString(R.string.global_confirm));
        dlg.setListener(new AlertDialog2.ConfirmDialogListener() {
            @Override
            public void onConfirm(Dialog dialog) {
                dlg.dismiss();
                removeFavoriteByType(source, ai, id);
            }

            @Override
            public void onCancel(Dialog dialog) {
                dlg.dismiss();
            }
        });
        dlg.show();
    }

    /**
     * The checks run in the same order as in the click handler, so a source accepted by several
     * SourceTypes checks is removed the same way it was added. The LikeableSongInfo cast depends on the
     * caller having checked the type.
     */
    private void removeFavoriteByType(String source, AlbumInfo ai, long id) {
        if (org.teleal.cling.support.c.a.f.SourceTypes.isAppSongs(source)) {
            removeFavoriteSong(ai);
        } else if (org.teleal.cling.support.c.a.f.SourceTypes.isLikeable(source)) {
            unlikeSong((LikeableSongInfo) ai);
        } else if (org.teleal.cling.support.c.a.f.SourceTypes.isTuneIn(source)) { // TuneIn
            removeTuneInFavorite(ai);
        } else if (org.teleal.cling.support.c.a.f.SourceTypes.isVTuner(source)) {
            removeFavoriteById(id);
        } else {
            removeFavoriteSong(ai);
        }
    }

    /**
     * Icon states are 1 for favorite, 0 for not favorite and -1 when the button is disabled. For
     * SourceTypes.isLikeable sources the state comes from likeStatus, and nothing changes when albumInfo is not a
     * LikeableSongInfo or likeStatus is neither "1" nor "0". For SourceTypes.isVTuner sources the state is
     * fetched over the network. All other sources query favoriteManager after trackSource is
     * copied into albumInfo.
     */
    private void updateFavoriteState(final PlayStatus status) {

        String source = status.getSourceName();
        if (org.teleal.cling.support.c.a.f.SourceTypes.isLikeable(source)) {
            if (status.albumInfo instanceof LikeableSongInfo) {
                LikeableSongInfo likeableSongInfo = (LikeableSongInfo) status.albumInfo;
                if (favoriteButton.isEnabled()) {
                    String likeStatus = likeableSongInfo.likeStatus;
                    if (likeStatus.trim().equals("1")) {
                        setFavoriteState(1);
                    } else if (likeStatus.trim().equals("0")) {
                        setFavoriteState(0);
                    }
                } else {
                    setFavoriteState(-1);
                }
            }

        } else if (org.teleal.cling.support.c.a.f.SourceTypes.isVTuner(source)) {
            updateVtunerFavoriteState(source, status.albumInfo.songId);
        } else {
            String trackSource = status.getTrackSource();
            status.albumInfo.trackSource = trackSource;
            boolean isFavorite = org.teleal.cling.support.c.a.f.SourceTypes.isTuneIn(source) ? favoriteManager.isTuneInStation(status.albumInfo) : favoriteManager.isFavorite(status.albumInfo);

            if (favoriteButton.isEnabled()) {
                if (isFavorite) {
                    setFavoriteState(1);
                } else {
                    setFavoriteState(0);
                }
            } else {
                setFavoriteState(-1);
            }
        }
    }

    /**
     * Posts to handler, so the image changes on the handler's thread whichever thread calls this.
     * It draws only the on and off images, never the disabled one.
     */
    private void postFavoriteIcon(final boolean addorno) {

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (addorno) {
                        favoriteButton.setImageResource(R.drawable.icon_favorite_p);
                    } else {
                        favoriteButton.setImageResource(R.drawable.icon_favorite_f);
                    }
                }
            });
        }

    }

    /**
     * Sends "unlike_song" for the track id while a progress dialog shows. A 30-second task on
     * handler closes the dialog if no callback arrives, and either callback removes that task.
     * Success posts the icon off with a toast. Failure sets the icon back on directly, on the
     * callback's thread.
     */
    private void unlikeSong(LikeableSongInfo likeableSongInfo) {
        LikeRequest req = new LikeRequest();
        WAApplication.instance.showProgressDialog(getActivity(), true, getActivity().getString(R.string.pleasewait));

        final Runnable timeout = new Runnable() {

            @Override
            public void run() {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
            }
        };
        handler.postDelayed(timeout, 30 * 1000);

        req.send(likeableSongInfo.trackId, "unlike_song", new LikeRequest.Callback() {

            @Override
            public void onSuccess() {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);

                // Only the 30-second dialog timeout is removed; other tasks on this shared
                // handler stay queued.
                if (handler != null)
                    handler.removeCallbacks(timeout);
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            setFavoriteState(0);
                            WAApplication.instance.showToast(getActivity(), true, getString(R.string.collect_msc_none));
                        }
                    });
                }
            }

            @Override
            public void onFailure(Throwable t) {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
                if (handler != null)
                    handler.removeCallbacks(timeout);
                setFavoriteState(1);
                WAApplication.instance.showToast(getActivity(), true, getString(R.string.collect_msc_disable));

            }
        });

    }

    /**
     * -1 shows the disabled image, 0 off and 1 on; any other value leaves the image unchanged. It
     * sets the image directly, so it belongs on the UI thread.
     */
    public void setFavoriteState(int state) {
        switch (state) {
            case -1:
                favoriteButton.setImageResource(R.drawable.icon_favorite_none);
                break;
            case 0:
                favoriteButton.setImageResource(R.drawable.icon_favorite_f);
                break;
            case 1:
                favoriteButton.setImageResource(R.drawable.icon_favorite_p);
                break;
            default:
                break;
        }

    }

    /**
     * Mirrors unlikeSong with "like_song": success posts the icon on, and failure sets it off
     * directly.
     */
    private void likeSong(LikeableSongInfo likeableSongInfo) {
        LikeRequest req = new LikeRequest();
        WAApplication.instance.showProgressDialog(getActivity(), true, getActivity().getString(R.string.pleasewait));

        final Runnable timeout = new Runnable() {

            @Override
            public void run() {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
            }
        };
        handler.postDelayed(timeout, 30 * 1000);

        req.send(likeableSongInfo.trackId, "like_song", new LikeRequest.Callback() {

            @Override
            public void onSuccess() {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
                if (handler != null) {
                    handler.removeCallbacks(timeout);
                }
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            setFavoriteState(1);
                            WAApplication.instance.showToast(getActivity(), true, getString(R.string.collect_msc_ok));
                        }
                    });
                }
            }

            @Override
            public void onFailure(Throwable t) {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
                if (handler != null) {
                    handler.removeCallbacks(timeout);
                }
                setFavoriteState(0);
                WAApplication.instance.showToast(getActivity(), true, getString(R.string.collect_msc_disable));
            }

        });

    }

    /**
     * Updates the device title and the quality label; skipped until titleText exists.
     */
    private void refreshHeader() {
        if (titleText != null) {
            refreshTitle();
            refreshQuality();
        }
    }

    /**
     * The quality label is shown only for sources containing "Qobuz". Quality 1 to 4 map to the
     * four strings; any other value leaves the label's previous text.
     */
    private void refreshQuality() {
        if (qualityText != null) {
            PlayStatus status = getPlayStatus();
            if (!status.getSourceName().contains("Qobuz")) {
                qualityText.setVisibility(View.GONE);
                return;
            }

            qualityText.setVisibility(View.VISIBLE);
            int quality = status.albumInfo.quality;
            switch (quality) {
                case 1:
                    qualityText.setText(resources.getString(R.string.mp3_320kbps));
                    break;
                case 2:
                    qualityText.setText(resources.getString(R.string.cd_16_bits_44kHZ));
                    break;
                case 3:
                    qualityText.setText(resources.getString(R.string.hires_24_bits_to_96));
                    break;
                case 4:
                    qualityText.setText(resources.getString(R.string.hires_24_bits_to_192));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shows the group name when the current device has slaves and a non-empty groupName, otherwise
     * the alias. A blank choice falls back to the device name, and a blank name to an empty title.
     * Example: alias "  " and name "Kitchen" with no slaves shows "Kitchen".
     */
    private void refreshTitle() {
        if (titleText != null) {
            DeviceInfo deviceInfo = WAApplication.instance.currentDevice;
            if (deviceInfo != null) {
                List<DeviceInfo> slaveList = DeviceManager.getInstance().getSlaves(deviceInfo.uuid);

                boolean hasSlave = slaveList != null && !slaveList.isEmpty() && !TextUtils.isEmpty(deviceInfo.groupName);
                String name = hasSlave ? deviceInfo.groupName : deviceInfo.alias;
                if (name.trim().length() == 0) {
                    name = deviceInfo.name;
                    if (name.trim().length() == 0) {
                        titleText.setText("");
                    } else {
                        titleText.setText(name);
                    }

                } else {
                    titleText.setText(name);
                }

            } else {
                titleText.setText("");
            }
        }
    }

    /**
     * Returns null when WAApplication has no current device; callers treat that as nothing to
     * draw.
     */
    private PlayStatus getPlayStatus() {
        DeviceInfo deviceInfo = WAApplication.instance.currentDevice;
        if (deviceInfo != null) {
            return deviceInfo.playStatus;
        }
        return null;
    }

    /**
     * Observable calls this on whichever thread notifies, so every view change is posted to
     * handler. Anything that is not an UpdateEvent is ignored, as is any event while no device is
     * selected. The status is captured when the event arrives, so a posted task draws that status
     * even if the selection changes before it runs. The two cover types are dropped, and unlisted
     * types cause a full refresh.
     */
    @Override
    public void update(Observable observable, Object data) {
        if (handler == null) {
            return;
        }

        final PlayStatus status = getPlayStatus();
        if (status == null) {
            Log.e("vfrag", "deviceInfoExt==>null ");
            return;
        }
        UpdateEvent event = null;

        if (data instanceof UpdateEvent) {
            event = (UpdateEvent) data;
        } else {
            return;
        }

        final UpdateType type = event.getType();
        if (type.equals(UpdateType.TYPE_UPDATE_ALBUMINFO)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateTrackInfo(status, "from onUpdate");
                }
            });

        } else if (type.equals(UpdateType.TYPE_UPDATE_SEEKTIME)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateProgress(status);
                }
            });

        } else if (type.equals(UpdateType.TYPE_UPDATE_PLAYSTATUS)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updatePlayButton(status.getPlayState());
                }
            });

        } else if (type.equals(UpdateType.TYPE_UPDATE_VOLUME)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateVolume(status);
                }
            });
        } else if (type.equals(UpdateType.TYPE_UPDATE_ALIAS)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // After the header is redrawn, the alias change is passed on to two other
                    // views by broadcast, but only while attached to an activity.
                    refreshHeader();
                    if (getActivity() != null) {
                        getActivity().sendBroadcast(new Intent("ct header alias"));
                        getActivity().sendBroadcast(new Intent("bottom alias"));
                    }
                }
            });
        } else if (type.equals(UpdateType.TYPE_UPDATE_COVER_COMMON_BLURBG)) {
            // cover updates are not handled here
        } else if (type.equals(UpdateType.TYPE_UPDATE_COVER)) {
            // cover updates are not handled here
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    refreshAll();
                }
            });

        }

    }

    /**
     * Authorizes, fetches the favorites list, and counts the station as favorite when an item of
     * type "Station" has a stationId equal to id. Every outcome closes the progress dialog, and
     * any failure posts the icon off.
     */
    private void updateVtunerFavoriteState(String source, final long id) {
        NetworkCallManager.authorize(new RequestCallback() {
            @Override
            public void onSuccess() {
                String url = "http://iriver.vtuner.com/setupapp/iriver/asp/browsexml/FavXML.asp?empty=&mac="
                        + VTunerToken.getInstance().getMac();
                NetworkCallManager.fetchFavorites(url, new VtunerListCallback() {
                    @Override
                    public void onSuccess(List<VtunerItem> list) {
                        boolean isFavorite = false;
                        for (VtunerItem item : list) {
                            // Only items whose type is "Station" are cast to VtunerStation; other
                            // item types are skipped.
                            if (item.type.equals("Station")) {
                                VtunerStation station = (VtunerStation) item;
                                if (station.stationId == id) {
                                    isFavorite = true;
                                    break;
                                }
                            }
                        }

                        postFavoriteIcon(isFavorite);
                        WAApplication.instance.showProgressDialog(getActivity(), false, null);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        WAApplication.instance.showProgressDialog(getActivity(), false, null);
                        postFavoriteIcon(false);
                    }
                });
            }

            @Override
            public void onFailure(Throwable t) {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
                postFavoriteIcon(false);
            }
        });
    }

    /**
     * Repeats the favorites lookup from updateVtunerFavoriteState, then goes to the remove
     * confirmation or straight to addFavoriteById. Each failure closes the progress dialog, posts
     * the icon off and shows collect_msc_disable.
     */
    private void toggleVtunerFavorite(final String source, final long id) {
        NetworkCallManager.authorize(new RequestCallback() {
            @Override
            public void onSuccess() {
                String url = "http://iriver.vtuner.com/setupapp/iriver/asp/browsexml/FavXML.asp?empty=&mac="
                        + VTunerToken.getInstance().getMac();
                NetworkCallManager.fetchFavorites(url, new VtunerListCallback() {
                    @Override
                    public void onSuccess(List<VtunerItem> list) {
                        boolean isFavorite = false;
                        for (VtunerItem item : list) {
                            if (item.type.equals("Station")) {
                                VtunerStation station = (VtunerStation) item;
                                if (station.stationId == id) {
                                    isFavorite = true;
                                    break;
                                }
                            }
                        }

                        // When it is already a favorite, remove it
                        if (isFavorite == true) {
                            // ai is null here. removeFavoriteByType reaches removeFavoriteById
                            // through its SourceTypes.isVTuner check, provided none of the earlier
                            // checks accepts source.
                            confirmRemoveFavorite(source, null, id);
                        } else {// When it is not yet a favorite, add it
                            addFavoriteById(id);
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        WAApplication.instance.showProgressDialog(getActivity(), false, null);
                        postFavoriteIcon(false);
                        WAApplication.instance.showToast(getActivity(), true, getString(R.string.collect_msc_disable));
                    }
                });
            }

            @Override
            public void onFailure(Throwable t) {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
                postFavoriteIcon(false);
                WAApplication.instance.showToast(getActivity(), true, getString(R.string.collect_msc_disable));
            }
        });
    }

    /**
     * Does nothing when getActivity() returns null. The dialog cannot be closed by touching outside it.
     * Confirm dismisses it before opening the subscription page with a VIEW intent.
     */
    private void showDeezerSkipDialog() {
        if (getActivity() == null) {

            return;
        }
        final MessageDialog messageDialog = new MessageDialog(getActivity(), R.style.CustomDialog);
        messageDialog.show();
        messageDialog.titleView.setSingleLine(false);
        messageDialog.setTitle(StringResources.getString(WAApplication.instance, 0, "deezer_subscribe_to_premium_to_get_unlimited_skip"));
        messageDialog.setMessage("");
        messageDialog.setCancelText(PlayControlFragment2.this.getString(R.string.cancel));
        messageDialog.setOptionText(StringResources.getString(WAApplication.instance, 0, "deezer_subscribe"));
        messageDialog.setTwoButtonMode(true);
        messageDialog.setCanceledOnTouchOutside(false);

        messageDialog.setActionListener(new MessageDialog.DialogActionListener() {
            @Override
            public void onCancel() {
                messageDialog.dismiss();

            }

            @Override
            public void onOption() {
                messageDialog.dismiss();
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                Uri content_url = Uri.parse("http://dzr.fm/airable");
                intent.setData(content_url);
                PlayControlFragment2.this.startActivity(intent);

            }
        });

    }
}
