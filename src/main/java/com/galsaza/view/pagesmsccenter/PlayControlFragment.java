/*
 * Drives the now-playing screen for the current device, reading its PlayStatus through
 * getPlayStatus and painting title, progress, volume, buttons, source icon, cover and favourite
 * state, while sending taps and drags to device channels. Updates come in two ways: a
 * BroadcastReceiver registered in onResume and removed in onPause, and the UpdateNotifier observer
 * added in onCreate and removed in onDestroy. Both ways end in the main handler, which runs the
 * update* methods. Lock objects on PlayStatus (volume, tick, seek, play, play mode, previous) are
 * set or touched around user gestures. Favourite taps branch by source sub type into the local
 * PlaylistDao, like requests or network favourite calls, and every removal first goes through a
 * confirmation dialog.
 */
package com.galsaza.view.pagesmsccenter;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.skin.StringResources;
import com.utils.glide.BitmapLoadingListener;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.views.view.CircleImageView;
import com.views.view.images.BitmapBlur;
import com.galsaza.Creative.R;
import com.galsaza.api.MultiroomApi;
import com.galsaza.api.PlaylistDao;
import com.galsaza.api.events.SettingEvents;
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
import com.galsaza.model.cache.CacheEntry;
import com.galsaza.model.observer.DeviceCache;
import com.galsaza.model.event.UpdateEvent;
import com.galsaza.model.event.UpdateNotifier;
import com.galsaza.model.event.UpdateType;
import com.galsaza.model.feature.FeatureChecker;
import com.galsaza.model.feature.FeatureFlags;
import com.galsaza.model.languageext.LanguageInfoExt;
import com.galsaza.model.vtuner.VTunerToken;
import com.galsaza.model.vtuner.VtunerItem;
import com.galsaza.model.vtuner.VtunerStation;
import com.galsaza.service.ConnectionManager;
import com.galsaza.service.DeviceChannel;
import com.galsaza.service.DeviceManager2;
import com.galsaza.service.DeviceManager;
import com.galsaza.service.volume.PlayerEventListener;
import com.galsaza.service.volume.SeekBarChangeAdapter;
import com.galsaza.utils.DeviceLocale;
import com.galsaza.utils.FontUtils;
import com.galsaza.view.alarm.util.StringUtils;
import com.galsaza.view.dialog.AlertDialog2;
import com.galsaza.view.dialog.MessageDialog;
import com.galsaza.view.pagesmsccontent.BottomPlayFragment;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.images.DefaultImageHelper;
import com.galsaza.view.pagesmsccontent.globalactivity.FragGlobalActivity;
import app.core.AppConfig;
import app.core.AppFlags;
import app.core.ThemeColors;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * 歌曲播放界面
 */
public class PlayControlFragment extends BaseImageFragment implements Observer {
    /**
     * Kept across onCreateView calls, so the same inflated tree is handed back each time the
     * fragment's view is rebuilt.
     */
    View rootView;
    Button collapseButton, backButton;
    SeekBar timeSeekBar, volumeSeekBar;
    ImageView shadowImage, nextButton, playButton, prevButton, modeButton, moreButton, backImage, playModeImage, favoriteButton, songListButton;
    ImageView channelBar, volumeBar;
    ImageView middleImage = null;
    TextView qualityText = null; // 播放质量，目前仅在Qobuz时用到

    TextView songNameText;
    TextView albumText;
    TextView sourceTitle;
    TextView singerNameText;
    TextView timeTickText, timeTotalText;
    ImageView sourceImage;
    RelativeLayout songTimeBox, headerLayout, songCoverBox;
    LinearLayout moreBar, volumeBox;
    private ImageView aroSourceImage = null; // 来源logo
    RelativeLayout volumeLayout = null;
    private TextView titleText;
    private CircleImageView rotateCover = null;
    private CircleImageView circleCover = null;
    Resources resources = null;
    private RelativeLayout bubbleCenterContainer = null;
    private RelativeLayout bubbleVolContainer = null;
    /**
     * These strings are Bundle keys in messages sent to handler; a message carries true under one
     * of them to select the action, and the checks in handleMessage run in this order, so only the
     * first flag set is acted on.
     */
    private static String CHANGE_VOLUME_ACTION = "change volume";
    private static String SEND_VOLUME_ACTION = "send volume";
    private static String DEVICE_KEY = "device";
    private static String VOLUME_KEY = "volume";
    private static String CLOSE_VOLUME_ACTION = "close volume window";
    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * builds the fragment. It also runs most posted Runnables in this class, and likeSong and
     * unlikeSong clear every pending callback and message on it.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // getData returns an empty Bundle when the message carries none, so such a message
            // matches no branch and does nothing.
            Bundle b = msg.getData();
            if (b.getBoolean(PlayControlFragment.CHANGE_VOLUME_ACTION)) {
                // scheduleBubbleHide may send this same flag back with a 10 ms delay, which gives
                // a polling loop that ends once its 6000 ms window has passed.
                scheduleBubbleHide();
            } else if (b.getBoolean(SEND_VOLUME_ACTION)) {
                DeviceInfo deviceInfo = (DeviceInfo) b.getSerializable(DEVICE_KEY);
                int currentVol = b.getInt(VOLUME_KEY);
                applyVolume(deviceInfo, currentVol);
            } else if (b.getBoolean(CLOSE_VOLUME_ACTION)) {
                // Clearing the bubble also re-enables moreButton, so the volume bubble and the
                // more button are never both active.
                if (bubbleCenterContainer != null)
                    bubbleCenterContainer.removeAllViews();
                if (bubbleVolContainer.isShown()) {
                    moreButton.setEnabled(true);
                    bubbleVolContainer.setVisibility(View.GONE);
                }
            }

        }
    };
    ProgressBar timeProgressNoDrag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with deleteObserver in onDestroy.
        UpdateNotifier.getInstance().addObserver(this);
        // Every favourite path reads favoriteManager, so it must exist before the view can take a
        // click; onCreate runs before onCreateView, so it is ready in time.
        favoriteManager = new PlaylistDao();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated only once. On later calls it is detached from its old parent first,
        // because a View can have only one parent, and the container would throw when adding a
        // view that is still attached.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_play_control, null);
        } else {
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        }

        // The order matters: bindListeners and initViewState read the fields that initViews fills.
        // All three run on every onCreateView, so listeners are bound again to the same views.
        initViews();
        bindListeners();
        initViewState();

        return rootView;
    }

    boolean isInited = false;

    public void initViews() {
        // Resources are taken from the application rather than the activity, so they are usable
        // before the fragment is attached.
        resources = WAApplication.instance.getResources();

        collapseButton = (Button) rootView.findViewById(R.id.vcollapse);

        volumeLayout = (RelativeLayout) rootView.findViewById(R.id.vvolumlayout);

        circleCover = (CircleImageView) rootView.findViewById(R.id.vcircle_img);
        rotateCover = (CircleImageView) rootView.findViewById(R.id.vrotate_cover);
        ihrImage = (ImageView) rootView.findViewById(R.id.vihr_img);
        sourceImage = (ImageView) rootView.findViewById(R.id.vsource);
        aroSourceImage = (ImageView) rootView.findViewById(R.id.varo_source);
        sourceTitle = (TextView) rootView.findViewById(R.id.vsource_title);
        qualityText = (TextView) rootView.findViewById(R.id.vquality);

        songTimeBox = (RelativeLayout) rootView.findViewById(R.id.vsong_timebox);
        shadowImage = (ImageView) rootView.findViewById(R.id.vshadow);

        moreBar = (LinearLayout) rootView.findViewById(R.id.vmorebar);

        // title
        backButton = (Button) rootView.findViewById(R.id.vbtn_back);
        playModeImage = (ImageView) rootView.findViewById(R.id.vbtnplaymode);

        bubbleCenterContainer = (RelativeLayout) rootView.findViewById(R.id.bubble_center_container);
        bubbleVolContainer = (RelativeLayout) rootView.findViewById(R.id.vBubbleVolcontainer);
        // The volume bubble starts hidden; the handler's close action and hideBubble hide it
        // again.
        bubbleVolContainer.setVisibility(View.GONE);
        // With the global entry enabled, the play-mode image is replaced by a drawable looked up
        // by name; if that lookup gives null, the layout's own background stays.
        if (AppConfig.globalEntryEnabled) {
            Drawable icon_playmode = StringResources.getDrawable(WAApplication.instance, 0, "select_audioplay_playhome_005");
            if (icon_playmode != null)
                playModeImage.setBackgroundDrawable(icon_playmode);
        }
        backImage = (ImageView) rootView.findViewById(R.id.vimg_back);

        titleText = (TextView) rootView.findViewById(R.id.vtitle);
        middleImage = (ImageView) rootView.findViewById(R.id.vimg_middle);
        // The header starts with the device name, or is empty when no device is selected;
        // updateTitleBar may change it on the first refresh.
        if (WAApplication.instance.currentDevice != null) {
            if (aroSourceImage != null)
                aroSourceImage.setVisibility(View.GONE);
            titleText.setText(WAApplication.instance.currentDevice.name);
        } else {
            titleText.setText("");
        }

        timeTickText = (TextView) rootView.findViewById(R.id.vsong_timetick);
        timeTotalText = (TextView) rootView.findViewById(R.id.vsong_timetotal);
        timeSeekBar = (SeekBar) rootView.findViewById(R.id.vseek_time);
        timeProgressNoDrag = (ProgressBar) rootView.findViewById(R.id.vseek_time_nodrag);
        modeButton = (ImageView) rootView.findViewById(R.id.vsong_mode);
        prevButton = (ImageView) rootView.findViewById(R.id.vsong_prev);
        playButton = (ImageView) rootView.findViewById(R.id.vsong_play);
        nextButton = (ImageView) rootView.findViewById(R.id.vsong_next);

        moreButton = (ImageView) rootView.findViewById(R.id.vsong_more);

        headerLayout = (RelativeLayout) rootView.findViewById(R.id.vheader);

        singerNameText = (TextView) rootView.findViewById(R.id.vsinger_name);
        songNameText = (TextView) rootView.findViewById(R.id.vsong_name);

        volumeBox = (LinearLayout) rootView.findViewById(R.id.vvolbox);
        volumeSeekBar = (SeekBar) rootView.findViewById(R.id.vseek_vol);

        albumText = (TextView) rootView.findViewById(R.id.vsong_album);
        volumeBar = (ImageView) rootView.findViewById(R.id.vvolume_bar);
        channelBar = (ImageView) rootView.findViewById(R.id.vchannel_bar);
        favoriteButton = (ImageView) rootView.findViewById(R.id.vfavorite);
        songListButton = (ImageView) rootView.findViewById(R.id.vsong_list);
        songCoverBox = (RelativeLayout) rootView.findViewById(R.id.vsong_cover_box);

        // Default visuals are set before any play status arrives: the channel bar is hidden, and
        // all three cover views get their placeholder images.
        channelBar.setVisibility(View.GONE);
        volumeBar.setVisibility(View.VISIBLE);
        Log.i("RADIODE load", "1");
        circleCover.setImageResource(R.drawable.audioplay_playhome_001);
        ihrImage.setImageResource(getDefaultCoverResId());
        rotateCover.setImageResource(R.drawable.icon_cover_circle_bg);
        // On screens 900 pixels tall or less, circleCover's layout height is set to 180 pixels so
        // the cover fits.
        if (FontUtils.getScreenHeight(getActivity()) <= 900) {
            ViewGroup.LayoutParams param = circleCover.getLayoutParams();
            param.height = 180;
            param.height = 180;
            circleCover.setLayoutParams(param);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag keeps the receiver from being registered twice, and onPause unregisters it, so
        // broadcasts only update the screen while the fragment is resumed. The action strings must
        // match the senders exactly, including their trailing spaces.
        if (!receiverRegistered) {
            IntentFilter itFilter = new IntentFilter();
            itFilter.addAction("play medium update ");
            itFilter.addAction("volume update ");
            itFilter.addAction("album info update ");
            itFilter.addAction("album cover update ");
            itFilter.addAction("tracksource update ");
            itFilter.addAction("total time update ");
            itFilter.addAction("tick time update ");
            itFilter.addAction("play status update");
            itFilter.addAction("play mode update ");
            itFilter.addAction("alias   update");
            itFilter.addAction("all status   update");
            itFilter.addAction("mute update ");
            itFilter.addAction("play controller volume bar hide");
            itFilter.addAction("volume button open and update infos");
            itFilter.addAction("alexa pandora skip limit");
            getActivity().registerReceiver(playReceiver, itFilter);
            receiverRegistered = true;
        }
        // A full repaint after registering covers any change that arrived while the receiver was
        // not registered.
        updateUIAll();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (receiverRegistered) {
            getActivity().unregisterReceiver(playReceiver);
            receiverRegistered = false;
        }
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        if (visible) {
            // Becoming visible schedules a full refresh 200 ms later. Becoming hidden stops the
            // cover rotations and resets their angle, and both null checks allow this call to come
            // before onCreateView.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateUIAll();
                }
            }, 200);
        } else {
            if (rotateCover != null) {
                rotateCover.roatatePause();
                rotateCover.resetRoatate();
            }
            if (circleCover != null) {
                circleCover.roatatePause();
                circleCover.resetRoatate();
            }
        }
        // The volume box is closed on every visibility change; hideVolumeBox returns early if the
        // views are not built yet.
        hideVolumeBox();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        UpdateNotifier.getInstance().deleteObserver(this);
    }

    /**
     * Builds the whole screen from the current device's PlayStatus and does nothing when no device
     * is selected. The broadcast receiver and the observer call it for any change they don't
     * handle with a narrower update.
     */
    private void updateUIAll() {

        PlayStatus deviceInfoExt = getPlayStatus();

        if (deviceInfoExt != null) {
            // This switch has no else, so after switching views here a status can still fall
            // through to the full refresh below; only the second check skips the refresh.
            if (deviceInfoExt.isAlexaOrPandora() && AppConfig.alexaPlayView) {
                Log.i("BasePlayView", packageName + " updateUIAll --- isAlexaOrPandora");
                BottomPlayFragment.switchPlayView(getActivity(), deviceInfoExt);
            }
            if (deviceInfoExt.isNewIHeartRadio() && AppConfig.iHeartPlayView) {
                Log.i("BasePlayView", packageName + " updateUIAll --- isNewIHeartRadio");
                BottomPlayFragment.switchPlayView(getActivity(), deviceInfoExt);
            } else {

                updateTitleBar();

                if (getActivity() != null) {
                    // These broadcasts let the header and the bottom bar refresh their alias text
                    // together with this screen.
                    getActivity().sendBroadcast(new Intent("ct header alias"));
                    getActivity().sendBroadcast(new Intent("bottom alias"));
                }

                updateTitleInfo(deviceInfoExt, "onResume");

                // updateProgress reads timeSeekBar.isEnabled() before updateButtonStates sets it
                // below, so it sees the enabled state from the previous refresh.
                updateProgress(deviceInfoExt);

                updateVolumeProgress(deviceInfoExt);

                // updateButtonStates must come before updateFavoriteState, which chooses the
                // favourite icon from favoriteButton.isEnabled(), and before the seek-bar disable
                // just below, since it enables the seek bar first.
                updateButtonStates(deviceInfoExt);

                updateSourceIcon(deviceInfoExt);

                updatePlayButton(deviceInfoExt.getPlayState());

                if (deviceInfoExt.isAlexaOrPandora()) {
                    timeSeekBar.setEnabled(false);
                }

                updateCoverArt(deviceInfoExt);

                updateFavoriteState(deviceInfoExt);

                // When isSpotify() is true the mode icon follows the four-state cycle of
                // cyclePlayMode and the large middle cover is used; otherwise the three-state loop
                // cycle and the rotating covers are used.
                if (isSpotify()) {
                    updateShuffleIcon(deviceInfoExt);

                    showSpotifyCover();
                } else {
                    updateLoopIcon(deviceInfoExt);

                    updateCoverVisibility();
                }

                // This runs after updateTitleInfo, which may have made the button visible, so the
                // config flag has the last word.
                if (AppConfig.hideFavorite)
                    favoriteButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Every button goes to the one clickListener, which tells them apart by view identity. The
     * time bar and the volume bar get their own listeners.
     */
    public void bindListeners() {

        if (collapseButton != null) {
            collapseButton.setOnClickListener(clickListener);
        }

        moreButton.setOnClickListener(clickListener);

        modeButton.setOnClickListener(clickListener);
        nextButton.setOnClickListener(clickListener);
        playButton.setOnClickListener(clickListener);
        prevButton.setOnClickListener(clickListener);

        backButton.setOnClickListener(clickListener);
        backImage.setOnClickListener(clickListener);
        moreBar.setOnClickListener(clickListener);
        headerLayout.setOnClickListener(clickListener);

        channelBar.setOnClickListener(clickListener);
        songListButton.setOnClickListener(clickListener);
        favoriteButton.setOnClickListener(clickListener);

        timeSeekBar.setOnSeekBarChangeListener(progressSeekListener);
        // The adapter passes volume drags to volumeCallback, which sends each change to the device
        // group as it happens.
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBarChangeAdapter(
                volumeCallback));
        // 把触摸事件bubble到下层截了
        rootView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // 把触摸事件bubble到上层截了
        volumeBox.setOnTouchListener(volumeBoxTouchListener);
        // With the global entry enabled, the play-mode image starts hidden; updateTitleBar shows
        // it again when the device reports one of the checked features. A tap opens
        // FragGlobalActivity on page 1 with a slide-in animation.
        if (AppConfig.globalEntryEnabled && playModeImage != null) {
            playModeImage.setVisibility(View.GONE);
            playModeImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() != null) {
                        Intent intent = new Intent(getActivity(), FragGlobalActivity.class);
                        intent.putExtra(FragGlobalActivity.PAGE_EXTRA, 1);
                        startActivityForResult(intent, 0);
                        getActivity().overridePendingTransition(R.anim.push_left_in, 0);
                    }
                }
            });
        }
    }

    // 防止音量条的上下移动切换控件
    View.OnTouchListener volumeBoxTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning false still lets the SeekBar inside take the event; only the parent's
            // interception is blocked.
            v.getParent().requestDisallowInterceptTouchEvent(true);
            return false;
        }
    };

    /**
     * This toggles rather than hides, so every path that hides the box by other means removes it
     * first; if it ran on a hidden box, it would show the box.
     */
    Runnable hideVolumeRunnable = new Runnable() {
        @Override
        public void run() {
            toggleVolumeBox();
        }
    };

    /**
     * While the volume bar is being dragged, the device's volumeLock is locked and touched; on
     * release it is unlocked and touched again, and a broadcast asks for drag-related UI to
     * refresh.
     */
    PlayerEventListener volumeCallback = new PlayerEventListener() {

        @Override
        public void onProgressChanged(int val) {
            applyVolumeToGroup(val);
        }

        @Override
        public void onTrackingStopped() {
            DeviceInfo di = WAApplication.instance.currentDevice;
            if (di != null) {
                di.playStatus.volumeLock.setLocked(false);
                di.playStatus.volumeLock.touch();
            }
            WAApplication.instance.sendBroadcast(new Intent(
                    "Action_Update_DragUI_All"));
            // After a drag the box hides itself 5000 ms later, unless another touch cancels this
            // in onTouched.
            handler.postDelayed(hideVolumeRunnable, 5000);
        }

        @Override
        public void onTouched() {
            handler.removeCallbacks(hideVolumeRunnable);
        }

        @Override
        public void onTrackingStarted() {
            DeviceInfo di = WAApplication.instance.currentDevice;
            if (di != null) {
                di.playStatus.volumeLock.setLocked(true);
                di.playStatus.volumeLock.touch();
            }
        }
    };

    boolean receiverRegistered = false;

    BroadcastReceiver playReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // While the bottom bar's volume bar is shown, this screen ignores every broadcast.
            if (BottomPlayFragment.isVolumeBarShown) {
            } else {

                if (action.equals("alexa pandora skip limit")) {
                    DeviceInfo deviceInfoNew1 = WAApplication.instance.currentDevice;
                    String hint = intent.getStringExtra("skip_limit_hint");
                    String uuid = intent.getStringExtra("uuid");
                    // A skip-limit hint is shown only when its uuid matches the current device.
                    // The code then drops to the status refresh below, which does a full repaint
                    // for this action.
                    if (uuid != null && deviceInfoNew1 != null && uuid.equals(deviceInfoNew1.uuid) && hint != null) {
                        WAApplication.instance.showToast(getActivity(), true, hint);
                    }
                } else {
                    // These two actions stop here and never reach the status-based updates.
                    if (action.equals("play controller volume bar hide")) {
                        hideVolumeBox();
                        return;
                    }
                    if (action.equals("volume button open and update infos")) {
                        return;
                    }
                }

                PlayStatus deviceInfoExt = getPlayStatus();
                if (deviceInfoExt == null) {
                    Log.e("vfrag", "deviceInfoExt==>null ");
                } else

                if (action.equals("tick time update ")) {
                    updateProgress(deviceInfoExt);

                } else if (action.equals("volume update ")) {
                    updateVolumeProgress(deviceInfoExt);

                } else {
                    updateUIAll();
                }

            }

        }
    };

    /**
     * Set to false while the user drags the time bar, so updateProgress changes the labels but
     * never moves the thumb under the finger.
     */
    private boolean progressEnabled = true;

    SeekBar.OnSeekBarChangeListener progressSeekListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            long i = timeSeekBar.getProgress();
            try {
                DeviceChannel client = WAApplication.instance.getSeekChannel();
                if (client != null) {
                    // Releasing at the very end skips to the next track instead of seeking. For
                    // example, with max 240 a release at 240 calls next(), and a release at 120
                    // seeks to 120. When max and progress are both 0, it seeks to 0.
                    if (i == timeSeekBar.getMax() && i != 0) {
                        client.next();
                    } else {
                        client.seek((int) i);
                    }

                    // Transport and position are requested again straight after the command, so
                    // the next updates show where the device really is.
                    client.refreshTransportInfo();
                    client.refreshPositionInfo();
                }
            } catch (Exception e) {
                // Because of the finally block, the cleanup below still runs after this return, so
                // a failed seek still unlocks the locks and re-enables progress updates.
                return;
            } finally {
                timeTickText.setText(TimeFormat.format(i));
                PlayStatus deviceInfoExt = getPlayStatus();
                setProgressEnabled(true);
                if (deviceInfoExt != null) {
                    // The released position is stored as the seek position and the tick and seek
                    // locks are unlocked, which undoes the locking done in onStartTrackingTouch.
                    deviceInfoExt.setSeekPosition(i);
                    deviceInfoExt.tickLock.touch();
                    deviceInfoExt.tickLock.setLocked(false);
                    deviceInfoExt.seekLock.setLocked(false);
                }
            }

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Progress updates stop even without a seek channel; the locks are set only when a
            // channel exists, but onStopTrackingTouch unlocks them in any case.
            setProgressEnabled(false);
            DeviceChannel client = WAApplication.instance.getSeekChannel();
            if (client != null) {
                client.refreshTransportInfo();
                client.refreshPositionInfo();
                PlayStatus deviceInfoExt = getPlayStatus();
                if (deviceInfoExt != null) {
                    deviceInfoExt.seekLock.setLocked(true);
                    deviceInfoExt.tickLock.setLocked(true);
                }
            }
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {

        }
    };

    /**
     * Runs for the handler's send-volume message. A master is set through its own channel. A slave
     * is set through its own channel or, when routeSlaveViaMaster is true, through its master with
     * MultiroomApi. Any other role only updates the local status, sends the broadcast and adds the
     * cache entry.
     */
    private void applyVolume(DeviceInfo deviceInfo, int volume) {
        String uuid = deviceInfo.uuid;
        if (deviceInfo != null) {
            if (deviceInfo.role.equals("master")) {
                DeviceChannel channel = ConnectionManager.getInstance().getChannel(uuid);
                if (channel != null) {
                    deviceInfo.playStatus.setVolume(volume);
                    channel.setVolume(volume);
                }
            } else if (deviceInfo.role.equals("slave")) {
                if (!WAApplication.instance.routeSlaveViaMaster) {
                    DeviceChannel channel = ConnectionManager.getInstance().getChannel(uuid);
                    if (channel != null) {
                        deviceInfo.playStatus.setVolume(volume);
                        channel.setVolume(volume);
                    }
                } else {
                    DeviceInfo master = DeviceManager2.getInstance().getDevice(deviceInfo.masterUuid);
                    if (master != null) {
                        deviceInfo.playStatus.setVolume(volume);
                        MultiroomApi.setSlaveVolume(master, deviceInfo, volume);
                    }
                }
                // The slave record held by DeviceManager is a separate object from deviceInfo, so
                // its status is updated as well.
                DeviceInfo slave = DeviceManager.getInstance().getSlave(deviceInfo.uuid);
                if (slave != null) {
                    slave.playStatus.setVolume(volume);
                }
            }
            deviceInfo.playStatus.setVolume(volume);
            // This is one of the actions playReceiver listens for, so the volume bar is repainted
            // through updateVolumeProgress.
            WAApplication.instance.sendBroadcast(new Intent("volume update "));
            // A CacheEntry with only the uuid set is added to DeviceCache after each volume
            // change.
            CacheEntry entry = new CacheEntry();
            entry.uuid = deviceInfo.uuid;
            DeviceCache.getInstance().add(entry);
        }
    }

    // 拖动音量条时同步到主音箱及其所有从音箱
    private void applyVolumeToGroup(final int volume) {
        final DeviceInfo device = WAApplication.instance.currentDevice;
        if (device != null) {
            DeviceChannel channel = WAApplication.instance.getControlChannel();
            int diff = volume - device.playStatus.getVolume();
            if (device.role.equals("master")) {
                // Each slave's status is updated right away, but its network command is posted to
                // the handler and runs later on the handler's thread, one per slave.
                for (final DeviceInfo slave : DeviceManager.getInstance().getSlaves(device.uuid)) {
                    slave.playStatus.getVolume();
                    slave.playStatus.setVolume(volume);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            MultiroomApi.setSlaveVolume(device, slave, volume);
                        }
                    });
                }
                device.playStatus.setVolume(volume);
                // Without a control channel only the local status changes. For a slave device,
                // when routeSlaveViaMaster is true, nothing is stored or sent.
                if (channel != null) {
                    channel.setVolume(volume);
                }
            } else if (!WAApplication.instance.routeSlaveViaMaster) {
                device.playStatus.setVolume(volume);
                if (channel != null) {
                    channel.setVolume(volume);
                }
            }
        }
    }

    private void setProgressEnabled(boolean enable) {
        this.progressEnabled = enable;
    }

    private long lastBubbleTime = 0;
    private long currentTime = 0;
    private int unusedCounter = 0;

    /**
     * Checks whether less than 6000 ms have passed since lastBubbleTime. If so, it re-queues the
     * change-volume message with a 10 ms delay, which calls this again. For example, at
     * lastBubbleTime 1000 and now 4000 the gap is 3000, so it polls again; once the gap reaches
     * 6000, it clears the bubble and re-enables moreButton.
     */
    private void scheduleBubbleHide() {
        currentTime = System.currentTimeMillis();
        if (currentTime - lastBubbleTime < 6000) {
            Message m = new Message();
            Bundle b = new Bundle();
            b.putBoolean(CHANGE_VOLUME_ACTION, true);
            m.setData(b);
            handler.sendMessageDelayed(m, 10);
        } else {
            if (bubbleCenterContainer != null)
                bubbleCenterContainer.removeAllViews();
            if (bubbleVolContainer != null && bubbleVolContainer.isShown()) {
                if (moreButton != null)
                    moreButton.setEnabled(true);
                bubbleVolContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Clears the bubble at once, with the same steps as the late branch of scheduleBubbleHide.
     */
    public void hideBubble() {
        if (bubbleCenterContainer != null)
            bubbleCenterContainer.removeAllViews();
        if (bubbleVolContainer != null && bubbleVolContainer.isShown()) {
            if (moreButton != null)
                moreButton.setEnabled(true);
            bubbleVolContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Time of the last song-list launch, used by the click handler to drop taps less than 1000 ms
     * apart.
     */
    long lastJumpTime = 0;

    /**
     * Tracks whether headerLayout is shifted up to show the volume box. toggleVolumeBox flips it,
     * and hideVolumeBox resets it to false.
     */
    boolean volumeBoxShown = false;

    /**
     * Network callbacks call this; the icon change is posted so that it runs on the handler's
     * thread, whichever thread the caller is on.
     */
    private void updateFavoriteIcon(final boolean favorite) {
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (favorite)
                        setFavoriteIcon(R.drawable.icon_favorite_p, 1);
                    else
                        setFavoriteIcon(R.drawable.icon_favorite_f, 0);
                }
            });
        }
    }

    /**
     * A resId of 0 or below is ignored. Flag -1 sets the plain resource. Flags 0 and 1 use the
     * tinted drawable when tintFavorite is on: accentPrimary for 0, mutedAccent for 1. If tinting
     * gives null, the icon stays as it was. Other flags change nothing.
     */
    private void setFavoriteIcon(int resId, int flag) {
        if (resId > 0) {
            if (flag == -1) {
                favoriteButton.setImageResource(resId);
            } else if (flag == 0) { // 默认不按
                if (AppFlags.tintFavorite) {
                    Drawable drawable = resources.getDrawable(resId);
                    Drawable dr = StringResources.tintDrawable(WAApplication.instance, drawable,
                            ThemeColors.accentPrimary);
                    if (dr != null)
                        favoriteButton.setImageDrawable(dr);
                } else
                    favoriteButton.setImageResource(resId);
            } else if (flag == 1) { // 默认按
                if (AppFlags.tintFavorite) {
                    Drawable drawable = resources.getDrawable(resId);
                    Drawable dr = StringResources.tintDrawable(WAApplication.instance, drawable,
                            ThemeColors.mutedAccent);
                    if (dr != null)
                        favoriteButton.setImageDrawable(dr);
                } else
                    favoriteButton.setImageResource(resId);

            }

        }
    }

    // Vtuner
    private void deleteFavoriteStation(final long stationId) {

        // Two chained calls: prepare must succeed before removeFavorite is sent. Every outcome
        // hides the progress dialog and shows the not-favourite icon; only the toast differs
        // between success and failure.
        NetworkCallManager.prepare(new RequestCallback() {

            @Override
            public void onSuccess() {
                NetworkCallManager.removeFavorite(stationId, new RequestCallback() {

                    @Override
                    public void onSuccess() {
                        WAApplication.instance.showProgressDialog(getActivity(),
                                false, null);
                        WAApplication.instance
                                .showToast(getActivity(), true, getString(R.string.collect_msc_none));
                        updateFavoriteIcon(false);
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        WAApplication.instance.showProgressDialog(getActivity(),
                                false, null);
                        updateFavoriteIcon(false);
                        WAApplication.instance.showToast(getActivity(),
                                true, getString(R.string.collect_msc_disable));
                    }
                });
            }

            @Override
            public void onFailure(Throwable error) {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
                updateFavoriteIcon(false);
                WAApplication.instance.showToast(getActivity(), true,
                        getString(R.string.collect_msc_disable));
            }
        });
    }

    private void addFavoriteStation(final long stationId) {
        // Same chain as deleteFavoriteStation, but only a successful add shows the favourite icon.
        // Any failure at either step shows the not-favourite icon with the failure toast.
        NetworkCallManager.prepare(new RequestCallback() {

            @Override
            public void onSuccess() {
                NetworkCallManager.addFavorite(stationId,
                        new RequestCallback() {

                            @Override
                            public void onSuccess() {
                                WAApplication.instance.showProgressDialog(getActivity(),
                                        false, null);
                                WAApplication.instance
                                        .showToast(getActivity(), true, getString(R.string.collect_msc_ok));
                                updateFavoriteIcon(true);
                            }

                            @Override
                            public void onFailure(Throwable error) {
                                WAApplication.instance.showProgressDialog(getActivity(),
                                        false, null);
                                updateFavoriteIcon(false);
                                WAApplication.instance.showToast(getActivity(),
                                        true, getString(R.string.collect_msc_disable));
                            }
                        });
            }

            @Override
            public void onFailure(Throwable error) {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
                WAApplication.instance.showToast(getActivity(), true,
                        getString(R.string.collect_msc_disable));
                updateFavoriteIcon(false);
            }
        });
    }

    // like/unlike
    private void likeSong(LikeableSongInfo song) {
        LikeRequest request = new LikeRequest();
        WAApplication.instance.showProgressDialog(getActivity(), true,
                getActivity().getString(R.string.pleasewait));
        // A fallback closes the progress dialog after 30 * 1000 = 30000 ms in case no callback
        // arrives.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WAApplication.instance.showProgressDialog(getActivity(),
                        false, null);
            }
        }, 30 * 1000);
        request.send(song.trackId, "like_song", new LikeRequest.LikeRequestCallback() {
            @Override
            public void onSuccess() {
                WAApplication.instance.showProgressDialog(getActivity(),
                        false, null);
                // removeCallbacksAndMessages(null) clears every pending task on handler, not only
                // the 30 s fallback, so it also drops a pending volume-box auto-hide and any
                // queued UI refresh.
                if (handler != null)
                    handler.removeCallbacksAndMessages(null);

                if (handler != null)
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            setFavoriteState(1);
                            WAApplication.instance
                                    .showToast(getActivity(), true, getString(R.string.collect_msc_ok));
                        }
                    });

            }

            @Override
            public void onFailure(Throwable error) {
                WAApplication.instance.showProgressDialog(getActivity(),
                        false, null);
                if (handler != null)
                    handler.removeCallbacksAndMessages(null);
                // Failure sets the state directly on the callback's thread, while success posts
                // its change to the handler.
                setFavoriteState(0);
                WAApplication.instance.showToast(getActivity(), true,
                        getString(R.string.collect_msc_disable));
            }
        });

    }

    /**
     * 1 draws the favourite icon and 0 the normal one, both through the tinting paths in
     * setFavoriteIcon; -1 draws the no-favourite icon with no tint. Any other value leaves the
     * icon as it is.
     */
    public void setFavoriteState(final int nState) {
        switch (nState) {
            case 1:
                setFavoriteIcon(R.drawable.icon_favorite_p, 1);
                break;
            case 0:
                setFavoriteIcon(R.drawable.icon_favorite_f, 0);
                break;
            case -1:
                setFavoriteIcon(R.drawable.icon_favorite_none, -1);
                break;

            default:
                break;

        }
    }

    PlaylistDao favoriteManager;

    /**
     * Mirror of likeSong: success shows the normal icon, and failure puts back the favourite icon,
     * since the song was liked before. The same handler clearing applies.
     */
    private void unlikeSong(LikeableSongInfo song) {
        LikeRequest request = new LikeRequest();
        WAApplication.instance.showProgressDialog(getActivity(), true,
                getActivity().getString(R.string.pleasewait));
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WAApplication.instance.showProgressDialog(getActivity(),
                        false, null);
            }
        }, 30 * 1000);
        request.send(song.trackId, "unlike_song", new LikeRequest.LikeRequestCallback() {
            @Override
            public void onSuccess() {
                WAApplication.instance.showProgressDialog(getActivity(),
                        false, null);
                if (handler != null)
                    handler.removeCallbacksAndMessages(null);
                if (handler != null)
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            setFavoriteState(0);
                            WAApplication.instance
                                    .showToast(getActivity(), true, getString(R.string.collect_msc_none));
                        }
                    });

            }

            @Override
            public void onFailure(Throwable error) {
                WAApplication.instance.showProgressDialog(getActivity(),
                        false, null);
                if (handler != null)
                    handler.removeCallbacksAndMessages(null);
                setFavoriteState(1);
                WAApplication.instance.showToast(getActivity(), true,
                        getString(R.string.collect_msc_disable));
            }
        });

    }

    // 本地的TUNIN
    private void toggleFavorite(String source, AlbumInfo info) {
        // A station that isn't stored yet is added at once, and a failed add only shows a toast. A
        // stored one goes through the confirmation dialog with stationId 0, since this store
        // doesn't use it.
        if (!(favoriteManager.isTuneInStation(info))) { // add
            if (favoriteManager
                    .addTuneInStation(info)) {
                WAApplication.instance.showToast(getActivity(), true,
                        getString(R.string.collect_msc_ok));
                setFavoriteState(1);
            } else
                WAApplication.instance.showToast(getActivity(), true,
                        getString(R.string.collect_msc_disable));
        } else { // remove
            confirmRemoveFavorite(source, info, 0);
        }
    }

    private void removeTuneInFavorite(AlbumInfo info) {
        favoriteManager.removeTuneInStation(info);
        WAApplication.instance.showToast(getActivity(), true,
                getString(R.string.collect_msc_none));
        setFavoriteState(0);
    }

    private void toggleFavoriteSong(String source, AlbumInfo info) {
        // Same add-or-confirm pattern as toggleFavorite, but using the song store's isFavorite and
        // addFavorite.
        if (!(favoriteManager.isFavorite(info))) { // add
            if (favoriteManager.addFavorite(info))
            {
                WAApplication.instance.showToast(getActivity(), true,
                        getString(R.string.collect_msc_ok));
                setFavoriteState(1);
            } else
                WAApplication.instance.showToast(getActivity(), true,
                        getString(R.string.collect_msc_disable));
        } else { // remove
            confirmRemoveFavorite(source, info, 0);
        }
    }

    /**
     * Removes info from the local favourites and shows the not-favourite state.
     * removeFavoriteByType calls it after a confirmed removal.
     */
    private void removeFavoriteSong(AlbumInfo info) {
        favoriteManager.removeFavorite(info);
        WAApplication.instance.showToast(getActivity(), true,
                getString(R.string.collect_msc_none));
        setFavoriteState(0);
    }

    /**
     * Runs after the user confirms a removal. Sources are checked in order; the fallback does the
     * same as the first branch. stationId is read only by the SourceTypes.isVTuner branch.
     */
    private void removeFavoriteByType(String source, AlbumInfo info,
                                     long stationId) {
        // Each branch follows the same check order as the favourite click, so a removal reaches
        // the store its add used. For the station-id branch, info arrives as null from
        // addVtunerStation.
        if (org.teleal.cling.support.c.a.f.SourceTypes.isAppSongs(source))
            removeFavoriteSong(info);
        else if (org.teleal.cling.support.c.a.f.SourceTypes.isLikeable(source))
            unlikeSong((LikeableSongInfo) info);
        else if (org.teleal.cling.support.c.a.f.SourceTypes.isTuneIn(source))
            removeTuneInFavorite(info);
        else if (org.teleal.cling.support.c.a.f.SourceTypes.isVTuner(source))
            deleteFavoriteStation(stationId);
        else
            removeFavoriteSong(info);
    }

    private void confirmRemoveFavorite(final String source,
                                       final AlbumInfo info, final long stationId) {
        // Cancel only closes the dialog, so the favourite and its icon stay unchanged; the removal
        // runs only from onConfirm, after the dialog is dismissed.
        final AlertDialog2 dialog = new AlertDialog2(getContext());
        dialog.setMessage(WAApplication.instance
                .getString(R.string.remove_favorite_notice));
        dialog.setMessageColor(WAApplication.instance.getResources()
                .getColor(R.color.black));
        dialog.setButtonTexts(WAApplication.instance
                .getString(R.string.global_cancel), WAApplication.instance
                .getString(R.string.global_confirm));

        dialog.setDialogListener(new AlertDialog2.ConfirmDialogListener() {
            @Override
            public void onCancel(Dialog dlg) {
                dialog.dismiss();
            }

            @Override
            public void onConfirm(Dialog dlg) {
                dialog.dismiss();
                removeFavoriteByType(source, info, stationId);
            }
        });
        dialog.show();
    }

    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // With no current device every tap is ignored, even back and collapse.
            DeviceInfo deviceInfoNew = WAApplication.instance.currentDevice;
            if (deviceInfoNew == null) {
                return;
            }
            if (v == null) {
                return;
            }
            // The status is taken once here, so the branches below act on the device that was
            // current at the time of the tap.
            PlayStatus deviceInfoExt = deviceInfoNew.playStatus;

            if (v == modeButton) {

                if (isSpotify())
                    cyclePlayMode();
                else
                    toggleLoopMode();

            } else if (v == prevButton) {
                // Taps while prevLock has not expired are dropped; touching it before sending
                // restarts the window, so a quick second tap is dropped.
                if (deviceInfoNew.playStatus.prevLock.isExpired()) {
                    deviceInfoNew.playStatus.prevLock.touch();
                    WAApplication.instance.getControlChannel()
                            .previous();
                }

            } else if (v == nextButton) {
                // For the sub type and source pair checked here, next is sent only when the album
                // info is a LanguageInfoExt with position 0 or less. A positive position shows the
                // subscribe dialog instead, and any other album info sends nothing.
                if (deviceInfoExt.getSourceSubType().equals("Deezer") && deviceInfoExt.getSource().equals("STATION-NETWORK")) {
                    if (deviceInfoExt.albumInfo instanceof LanguageInfoExt) {
                        LanguageInfoExt languageInfoExt = (LanguageInfoExt) deviceInfoExt.albumInfo;
                        Log.i("Deezer", "Deezer skiplimit:" + languageInfoExt.position);
                        if (languageInfoExt.position > 0) {
                            showDeezerSubscribeDialog();
                        } else {
                            WAApplication.instance.getControlChannel().next();
                        }
                    }
                    return;
                }
                WAApplication.instance.getControlChannel()
                        .next();
            } else if (v == moreButton) {
                toggleVolumeBox();

            } else if (v == headerLayout) {
                hideVolumeBox();
            } else if (v == playButton) {
                // The play state changes on screen before the device confirms. STOPPED and
                // PAUSED_PLAYBACK send play and PLAYING sends pause; any other state sends
                // nothing, but the state is still stored again and redrawn. playLock is touched
                // first.
                deviceInfoNew = WAApplication.instance.currentDevice;
                if (deviceInfoNew != null) {
                    deviceInfoNew.playStatus.playLock.touch();
                    String playState = deviceInfoExt.getPlayState();
                    if (playState.equals("STOPPED")) {
                        WAApplication.instance.getControlChannel().play();
                        playState = "PLAYING";
                    } else if (playState.equals("PLAYING")) {
                        WAApplication.instance.getControlChannel().pause();
                        playState = "PAUSED_PLAYBACK";
                    } else if (playState.equals("PAUSED_PLAYBACK")) {
                        WAApplication.instance.getControlChannel().play();
                        playState = "PLAYING";
                    }
                    deviceInfoExt.setPlayState(playState);
                    updatePlayButton(playState);
                }
            } else if (v == backButton) {
                if (getActivity() instanceof MusicContentPagersActivity) {
                    ((MusicContentPagersActivity) getActivity()).hidePlayPage(true);
                }
            } else if (v == backImage) {
                if (getActivity() instanceof MusicContentPagersActivity) {
                    ((MusicContentPagersActivity) getActivity()).hidePlayPage(true);
                }
            } else if (v == moreBar) {
                ((MusicContentPagersActivity) getActivity()).showMoreBar(true);
            } else if (v == channelBar) {
                // Cycles the channel 0 to 1 to 2 and back to 0; any other value is sent and stored
                // unchanged.
                int nMode = deviceInfoExt.getChannel();
                switch (nMode) {
                    case 0:
                        nMode = 1;
                        break;
                    case 1:
                        nMode = 2;
                        break;
                    case 2:
                        nMode = 0;
                        break;
                }

                WAApplication.instance.getControlChannel().setChannel(nMode);
                deviceInfoExt.setChannel(nMode);

            } else if (v == songListButton) {
                long jmpTime = System.currentTimeMillis();
                if (jmpTime - lastJumpTime > 1000) {
                    lastJumpTime = jmpTime;
                    Intent intent = new Intent(getActivity(),
                            CurrPlayListActivity.class);
                    startActivity(intent);
                }
            } else if (v == favoriteButton) {
                // Nothing happens when the track has neither a title nor a play URI, since the
                // stores would have no key to use.
                String temp = deviceInfoExt.getPlayUri();
                if (TextUtils.isEmpty(deviceInfoExt.albumInfo.title)
                        && TextUtils.isEmpty(temp))
                    return;
                String source = deviceInfoExt.getSourceSubType();
                AlbumInfo info = deviceInfoExt.albumInfo;
                // In each branch the album info's playUri takes the channel's current play URI, so
                // the store lookups below match on it.
                if (org.teleal.cling.support.c.a.f.SourceTypes.isAppSongs(source))
                    info.playUri = temp;
                else if (org.teleal.cling.support.c.a.f.SourceTypes.isLikeable(source))
                    info.playUri = temp;
                else if (org.teleal.cling.support.c.a.f.SourceTypes.isTuneIn(source))
                    info.playUri = temp;
                else
                    info.playUri = temp;
                // App songs can be favourited only when isLocalMusic also holds; other app songs
                // just get the failure toast.
                if (org.teleal.cling.support.c.a.f.SourceTypes.isAppSongs(source)) {
                    if (org.teleal.cling.support.c.a.f.SourceTypes.isLocalMusic(source)) {
                        toggleFavoriteSong(source, info);
                    } else {
                        WAApplication.instance.showToast(getActivity(), true,
                                getString(R.string.collect_msc_disable));
                    }
                } else if (org.teleal.cling.support.c.a.f.SourceTypes.isLikeable(source)) {
                    // Only a LikeableSongInfo with the button enabled is handled. A status of "1"
                    // asks to unlike, "0" sends a like, and any other status is ignored.
                    if (deviceInfoExt.albumInfo instanceof LikeableSongInfo) {
                        LikeableSongInfo lkible = (LikeableSongInfo) deviceInfoExt.albumInfo;
                        String likestatus = lkible.likeStatus;
                        if (favoriteButton.isEnabled()) {
                            if (likestatus.trim().equals("1"))
                                confirmRemoveFavorite(source, lkible, 0L);
                            else if (likestatus.trim().equals("0"))
                                likeSong(lkible);
                        }
                    }
                } else if (org.teleal.cling.support.c.a.f.SourceTypes.isTuneIn(source)) {
                    // sourceType is set before storing so the saved station carries it.
                    info.sourceType = "TuneIn";
                    toggleFavorite(source, info);
                } else if (org.teleal.cling.support.c.a.f.SourceTypes.isVTuner(source)) {
                    // The progress dialog shown here is hidden by the network callbacks below
                    // addVtunerStation; songId is used as the station id.
                    WAApplication.instance.showProgressDialog(getActivity(), true,
                            getString(R.string.pleasewait));
                    addVtunerStation(source, info.songId);

                } else {
                    toggleFavoriteSong(source, info);
                }
            } else if (v == collapseButton) {
                BottomPlayFragment.setPanelExpanded(getActivity(), false);
            }
        }
    };

    /**
     * Prepares the session, fetches the favourites list with the token added to the request, and
     * looks for an item of type "Station" with this stationId to choose the icon.
     * updateFavoriteState calls it, so every full refresh with a matching sub type makes this
     * request.
     */
    private void checkVtunerStation(final String source, final long stationId) {
        NetworkCallManager.prepare(new RequestCallback() {

            @Override
            public void onSuccess() {
                NetworkCallManager
                        .fetchFavorites("http://favorites.example/setupapp/partner/asp/browsexml/FavXML.asp?empty=&mac="
                                + VTunerToken.getInstance().getToken(), new VtunerListCallback() {

                            @Override
                            public void onResult(List<VtunerItem> items) {
                                boolean isInList = false;
                                for (VtunerItem item1 : items) {
                                    if (item1.type.equals("Station")) {
                                        VtunerStation item = (VtunerStation) item1;
                                        if (item.stationId == stationId) {
                                            isInList = true;
                                            break;
                                        }
                                    }
                                }
                                if (isInList) {
                                    updateFavoriteIcon(true);
                                } else {
                                    updateFavoriteIcon(false);
                                }
                                // The progress dialog is hidden on every path so one left by the
                                // click handler cannot stay open.
                                WAApplication.instance.showProgressDialog(getActivity(), false, null);
                            }

                            @Override
                            public void onFailure(Throwable error) {
                                WAApplication.instance.showProgressDialog(getActivity(), false, null);
                                updateFavoriteIcon(false);
                            }
                        });
            }

            @Override
            public void onFailure(Throwable error) {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
                updateFavoriteIcon(false);
            }
        });
    }

    /**
     * Same lookup as checkVtunerStation, but to decide the action: a station already in the list
     * goes to the removal dialog with null info, and a new one is added. Failures at either step
     * reset the icon and show the failure toast.
     */
    private void addVtunerStation(final String source, final long stationId) {
        NetworkCallManager.prepare(new RequestCallback() {

            @Override
            public void onSuccess() {
                NetworkCallManager
                        .fetchFavorites("http://favorites.example/setupapp/partner/asp/browsexml/FavXML.asp?empty=&mac="
                                + VTunerToken.getInstance().getToken(), new VtunerListCallback() {

                            @Override
                            public void onResult(List<VtunerItem> items) {
                                boolean isInList = false;
                                for (VtunerItem item1 : items) {
                                    if (item1.type.equals("Station")) {
                                        VtunerStation item = (VtunerStation) item1;
                                        if (item.stationId == stationId) {
                                            isInList = true;
                                            break;
                                        }
                                    }
                                }
                                if (isInList) {
                                    confirmRemoveFavorite(source, null, stationId);
                                } else {
                                    addFavoriteStation(stationId);
                                }
                            }

                            @Override
                            public void onFailure(Throwable error) {
                                WAApplication.instance.showProgressDialog(getActivity(), false, null);
                                updateFavoriteIcon(false);
                                WAApplication.instance.showToast(getActivity(), true, getString(R.string.collect_msc_disable));
                            }
                        });
            }

            @Override
            public void onFailure(Throwable error) {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
                updateFavoriteIcon(false);
                WAApplication.instance.showToast(getActivity(), true, getString(R.string.collect_msc_disable));
            }
        });
    }

    // 隐藏音量条
    private void hideVolumeBox() {
        // The pending auto-hide is always cancelled, even when the views are not built yet.
        handler.removeCallbacks(hideVolumeRunnable);
        if (headerLayout == null)
            return;
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) headerLayout.getLayoutParams();
        // Acts only when the box is shown; the header's margins go back to 0 and the box becomes
        // invisible while keeping its space.
        if (this.volumeBoxShown) {
            lp.topMargin = 0;
            lp.bottomMargin = -lp.topMargin;
            headerLayout.setLayoutParams(lp);
            this.volumeBoxShown = false;
            volumeBox.setVisibility(View.INVISIBLE);
        }
    }

    // 显示/隐藏音量条，显示后6秒自动隐藏
    private void toggleVolumeBox() {
        // Showing pulls headerLayout up by the box height with a negative top margin and an equal
        // positive bottom margin. For example, a box 120 px tall gives margins -120 and 120. If
        // the box has not been laid out, its height is 0 and the header doesn't move.
        handler.removeCallbacks(hideVolumeRunnable);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) headerLayout
                .getLayoutParams();
        if (this.volumeBoxShown) {
            handler.removeCallbacks(hideVolumeRunnable);
            lp.topMargin = 0;
            lp.bottomMargin = -lp.topMargin;
            volumeBox.setVisibility(View.INVISIBLE);

        } else {
            lp.topMargin = -volumeBox.getHeight();
            lp.bottomMargin = -lp.topMargin;
            volumeBox.setVisibility(View.VISIBLE);
            handler.removeCallbacks(hideVolumeRunnable);
            // The auto-hide is re-armed every time the box opens, so it closes 6000 ms after the
            // last open unless a volume touch cancels it.
            handler.postDelayed(hideVolumeRunnable, 6000);
        }
        headerLayout.setLayoutParams(lp);
        // The flag flips only after the new margins are applied, which keeps it in step with the
        // header's position.
        volumeBoxShown = !volumeBoxShown;
    }

    // 单曲循环/列表循环/随机循环
    synchronized void toggleLoopMode() {
        // Cycles the loop mode 0 to 2 to 1 to 0 and changes the icon first. An unknown mode keeps
        // its value and icon but is still sent and stored. It is synchronized on the fragment, as
        // cyclePlayMode is.
        DeviceInfo di = WAApplication.instance.currentDevice;
        if (di == null)
            return;
        PlayStatus deviceInfoExt = di.playStatus;
        di.playStatus.playModeLock.touch();
        int nMode = deviceInfoExt.getPlayMode();
        switch (nMode) {
            case 0:
                nMode = 2;
                setModeIcon(R.drawable.select_icon_playtrl_cvtshuffle, 2);
                break;
            case 1:
                nMode = 0;
                setModeIcon(R.drawable.select_icon_playtrl_cvtlooplist, 0);
                break;
            case 2:
                nMode = 1;
                setModeIcon(R.drawable.select_icon_playtrl_cvtloopsingle, 1);
                break;
        }
        // currentDevice is read again before sending. If it is gone, the icon has already changed
        // but no command is sent. The new mode is stored on the status read at the start.
        di = WAApplication.instance.currentDevice;
        if (di == null)
            return;
        di.playStatus.playModeLock.touch();
        WAApplication.instance.getControlChannel().setLoopMode(nMode);
        deviceInfoExt.setPlayMode(nMode);

    }


    /**
     * Ignores resource ids of 0 or below. When tintPlayMode is on, the drawable is wrapped and
     * given a colour state list built from the two theme colours; the second argument does not
     * change the result.
     */
    private void setModeIcon(int iconId, int flag) {
        if (iconId <= 0)
            return;
        Drawable drawable = resources.getDrawable(iconId);
        if (AppFlags.tintPlayMode) {
            drawable = StringResources.wrap(drawable);
            android.support.v4.graphics.drawable.DrawableCompat.setTintList(drawable,
                    StringResources.createColorStateList(ThemeColors.activeAccent, ThemeColors.inactiveGray));
        }
        if (drawable != null)
            modeButton.setBackground(drawable);
    }

    /**
     * Only modes 0, 2, 3 and 4 set the drawable; for any other mode, 1 included, the current
     * background stays.
     */
    private void setModeDrawable(int resId, int playmode) {
        if (resId <= 0)
            return;
        Drawable dr = resources.getDrawable(resId);
        Drawable Dr_new;
        switch (playmode) {
            case 0:
                Dr_new = dr;
                break;

            case 2:
                Dr_new = dr;
                break;
            case 3:
                Dr_new = dr;
                break;

            case 4:
                Dr_new = dr;
                break;
            default:
                Dr_new = null;
                break;

        }
        if (Dr_new != null) {
            modeButton.setBackground(Dr_new);
        }
    }

    // Spotify 的播放模式切换
    synchronized void cyclePlayMode() {
        // Cycles the mode 0 to 2 to 3 to 4 and back to 0. Since the click handler calls this only
        // when isSpotify() holds, case 0 normally goes to 2, with 3 as the other branch. Modes
        // outside the switch are sent and stored unchanged, with no icon change.
        DeviceInfo di = WAApplication.instance.currentDevice;
        if (di == null) {
            return;
        }
        di.playStatus.playModeLock.touch();
        PlayStatus deviceInfoExt = di.playStatus;
        int nMode = deviceInfoExt.getPlayMode();
        switch (nMode) {

            case 0:
                deviceInfoExt.getSource();
                if (isSpotify()) {
                    nMode = 2;
                    setModeDrawable(R.drawable.select_icon_playtrl_cvtloopshufflelist, 2);
                } else {
                    nMode = 3;
                    setModeDrawable(R.drawable.select_icon_playtrl_cvtshuffle, 3);
                }
                break;

            case 2:
                nMode = 3;
                setModeDrawable(R.drawable.select_icon_playtrl_cvtshuffle, 3);
                break;

            case 3:
                nMode = 4;
                setModeDrawable(R.drawable.select_icon_playtrl_cvtloopsingle_x, 4);
                break;

            case 4:
                nMode = 0;
                setModeDrawable(R.drawable.select_icon_playtrl_cvtlooplist, 0);
                break;

            default:
                break;

        }
        // The device is read again before sending; if it has gone, the icon has already changed
        // but no command is sent.
        Log.i("PLAY_MODE", "playMode: " + nMode);
        di = WAApplication.instance.currentDevice;
        if (di == null)
            return;
        di.playStatus.playModeLock.touch();
        WAApplication.instance.getControlChannel().setLoopMode(nMode);
        deviceInfoExt.setPlayMode(nMode);

    }

    /**
     * Enables the controls by source and then sub type. The seek bar is enabled first, and only
     * the three input sources disable it and reset it to 0. A branch that doesn't set a button
     * leaves its previous state, for example a null or unmatched sub type, or the last station
     * branch for songListButton. Nothing happens when sourceImage is null.
     */
    private void updateButtonStates(PlayStatus playStatus) {
        if (playStatus == null)
            return;

        if (sourceImage != null) {
            String source = playStatus.getSource();
            timeSeekBar.setEnabled(true);
            if (source.equals("AIRPLAY")) {
                modeButton.setEnabled(false);

                prevButton.setEnabled(true);
                nextButton.setEnabled(true);
                playButton.setEnabled(true);
                favoriteButton.setEnabled(false);
                songListButton.setEnabled(true);
            } else if (source.equals("SONGLIST-LOCAL")) {
                modeButton.setEnabled(true);
                prevButton.setEnabled(true);
                nextButton.setEnabled(true);
                playButton.setEnabled(true);
                songListButton.setEnabled(true);
                String name = playStatus.getSourceSubType();
                // Tracks from the USB disk sub type can't be favourited.
                if (org.teleal.cling.support.c.a.f.SourceTypes.isUsbDisk(name))
                    favoriteButton.setEnabled(false);
                else
                    favoriteButton.setEnabled(true);
            } else if (source.equals("SONGLIST-LOCAL_TF")) {
                modeButton.setEnabled(true);
                prevButton.setEnabled(true);
                nextButton.setEnabled(true);
                playButton.setEnabled(true);
                songListButton.setEnabled(true);
                String name = playStatus.getSourceSubType();
                if (org.teleal.cling.support.c.a.f.SourceTypes.isUsbDisk(name))
                    favoriteButton.setEnabled(false);
                else
                    favoriteButton.setEnabled(true);
            } else if (source.equals("SONGLIST-NETWORK")) {
                String name = playStatus.getSourceSubType();
                if (org.teleal.cling.support.c.a.f.SourceTypes.isTuneIn(name)) {
                    modeButton.setEnabled(false);
                    prevButton.setEnabled(false);
                    nextButton.setEnabled(false);
                    playButton.setEnabled(true);
                    favoriteButton.setEnabled(true);
                    songListButton.setEnabled(true);
                } else if (org.teleal.cling.support.c.a.f.SourceTypes.isAppSongs(name)) {
                    modeButton.setEnabled(true);
                    prevButton.setEnabled(true);
                    nextButton.setEnabled(true);
                    playButton.setEnabled(true);
                    favoriteButton.setEnabled(true);
                    songListButton.setEnabled(true);
                } else if (org.teleal.cling.support.c.a.f.SourceTypes.isTidal(name)) {
                    modeButton.setEnabled(true);
                    prevButton.setEnabled(true);
                    nextButton.setEnabled(true);
                    playButton.setEnabled(true);
                    favoriteButton.setEnabled(true);
                    songListButton.setEnabled(true);
                } else if (name.contains("Ximalaya")) {
                    modeButton.setEnabled(true);
                    prevButton.setEnabled(true);
                    nextButton.setEnabled(true);
                    playButton.setEnabled(true);
                    favoriteButton.setEnabled(true);
                    songListButton.setEnabled(true);
                } else if (name.contains("Qingtingfm")) {
                    prevButton.setEnabled(true);
                    nextButton.setEnabled(true);
                    playButton.setEnabled(true);
                    modeButton.setEnabled(true);
                    favoriteButton.setEnabled(false);
                    songListButton.setEnabled(true);
                } else if (name.contains("Tidal")) {
                    modeButton.setEnabled(true);
                    prevButton.setEnabled(true);
                    nextButton.setEnabled(true);
                    playButton.setEnabled(true);
                    favoriteButton.setEnabled(false);
                    songListButton.setEnabled(true);
                } else if (name.contains("_RemoteLocal")) {
                    modeButton.setEnabled(true);
                    prevButton.setEnabled(true);
                    nextButton.setEnabled(true);
                    playButton.setEnabled(true);
                    favoriteButton.setEnabled(true);
                    songListButton.setEnabled(true);
                } else if (name.contains("Rhapsody")) {
                    modeButton.setEnabled(true);
                    prevButton.setEnabled(true);
                    playButton.setEnabled(true);
                    nextButton.setEnabled(true);
                    favoriteButton.setEnabled(false);
                    songListButton.setEnabled(true);
                } else if (name.contains("Qobuz")) {
                    modeButton.setEnabled(true);
                    prevButton.setEnabled(true);
                    playButton.setEnabled(true);
                    nextButton.setEnabled(true);
                    favoriteButton.setEnabled(false);
                    songListButton.setEnabled(true);
                } else if (name.contains("Deezer")) {
                    modeButton.setEnabled(true);
                    prevButton.setEnabled(true);
                    playButton.setEnabled(true);
                    nextButton.setEnabled(true);
                    songListButton.setEnabled(true);
                    favoriteButton.setEnabled(false);
                } else {
                    modeButton.setEnabled(true);
                    prevButton.setEnabled(true);
                    nextButton.setEnabled(true);
                    playButton.setEnabled(true);
                    favoriteButton.setEnabled(true);
                    songListButton.setEnabled(true);

                }
            } else if (source.equals("THIRD-DLNA")) {
                modeButton.setEnabled(false);
                prevButton.setEnabled(false);
                nextButton.setEnabled(false);
                playButton.setEnabled(true);
                favoriteButton.setEnabled(false);
                songListButton.setEnabled(true);
            } else if (source.equals("LINE-IN") || source.equals("BLUETOOTH") || source.equals("OPTICAL")) {
                songListButton.setEnabled(false);
                modeButton.setEnabled(false);
                prevButton.setEnabled(false);
                nextButton.setEnabled(false);
                playButton.setEnabled(false);
                favoriteButton.setEnabled(false);
                timeSeekBar.setEnabled(false);
                timeSeekBar.setProgress(0);
            } else if (source.trim().toUpperCase().equals("SPOTIFY")) {
                modeButton.setEnabled(false);

                favoriteButton.setEnabled(false);
                prevButton.setEnabled(true);
                nextButton.setEnabled(true);
                playButton.setEnabled(true);
                songListButton.setEnabled(true);
                if (isSpotify())
                    modeButton.setEnabled(true);
            } else if (org.teleal.cling.support.c.a.f.SourceTypes.isQPlayOrQingting(source)) {
                modeButton.setEnabled(false);
                prevButton.setEnabled(true);
                nextButton.setEnabled(true);
                playButton.setEnabled(true);
                favoriteButton.setEnabled(false);
                songListButton.setEnabled(true);
            } else if (org.teleal.cling.support.c.a.f.SourceTypes.isAlexaOrAliRpc(source)) {
                modeButton.setEnabled(false);
                prevButton.setEnabled(true);
                nextButton.setEnabled(true);
                playButton.setEnabled(true);
                favoriteButton.setEnabled(false);
                songListButton.setEnabled(true);
            } else if (source.equals("ALEXA")) {
                modeButton.setEnabled(false);
                prevButton.setEnabled(false);
                nextButton.setEnabled(true);
                playButton.setEnabled(true);
                favoriteButton.setEnabled(false);
                songListButton.setEnabled(false);
            } else if (source.equals("ALEXA_PANDORA")) {
                modeButton.setEnabled(false);
                prevButton.setEnabled(false);
                nextButton.setEnabled(true);
                playButton.setEnabled(true);
                favoriteButton.setEnabled(false);
                songListButton.setEnabled(false);
            } else if (source.equals("RADIO-NETWORK")) {

                String name = playStatus.getSourceSubType();
                // A null sub type leaves every button as it was except the seek bar enabled above.
                if (name != null) {

                    if (name.contains("Douban")) {
                        prevButton.setEnabled(false);
                        modeButton.setEnabled(false);
                        nextButton.setEnabled(true);
                        playButton.setEnabled(true);
                        favoriteButton.setEnabled(true);
                        songListButton.setEnabled(true);
                    } else if (name.contains("Pandora")) {

                        prevButton.setEnabled(false);
                        nextButton.setEnabled(true);
                        modeButton.setEnabled(false);

                        playButton.setEnabled(true);
                        favoriteButton.setEnabled(false);
                        songListButton.setEnabled(true);

                    } else if (name.contains("TuneIn")) {
                        modeButton.setEnabled(false);
                        prevButton.setEnabled(false);
                        nextButton.setEnabled(false);
                        playButton.setEnabled(true);
                        favoriteButton.setEnabled(true);
                        songListButton.setEnabled(true);
                    } else if (name.contains("vTuner")) {
                        modeButton.setEnabled(false);
                        prevButton.setEnabled(false);
                        nextButton.setEnabled(false);
                        playButton.setEnabled(true);
                        favoriteButton.setEnabled(true);
                        songListButton.setEnabled(true);
                    } else if (name.equalsIgnoreCase("RadioNet")) {
                        modeButton.setEnabled(false);
                        prevButton.setEnabled(false);
                        playButton.setEnabled(true);
                        favoriteButton.setEnabled(false);
                        nextButton.setEnabled(false);


                        songListButton.setEnabled(true);

                        favoriteButton.setEnabled(false);

                    } else if (name.contains("Qingtingfm")) {
                        modeButton.setEnabled(false);
                        playButton.setEnabled(true);
                        favoriteButton.setEnabled(false);
                        prevButton.setEnabled(false);
                        nextButton.setEnabled(false);
                        songListButton.setEnabled(true);
                    } else if (org.teleal.cling.support.c.a.f.SourceTypes.isQobuz(name)) {
                        modeButton.setEnabled(true);
                        prevButton.setEnabled(true);
                        nextButton.setEnabled(true);
                        playButton.setEnabled(true);
                        favoriteButton.setEnabled(false);
                        songListButton.setEnabled(true);
                    }
                }
            } else if (source.equals("STATION-NETWORK")) {

                String name = playStatus.getSourceSubType();
                if (name != null) {

                    if (name.contains("Douban")) {
                        prevButton.setEnabled(false);
                        playButton.setEnabled(true);
                        modeButton.setEnabled(false);

                        nextButton.setEnabled(true);
                        favoriteButton.setEnabled(true);
                        songListButton.setEnabled(true);
                    } else if (name.contains("Pandora")) {

                        prevButton.setEnabled(false);
                        playButton.setEnabled(true);
                        nextButton.setEnabled(true);
                        modeButton.setEnabled(false);
                        favoriteButton.setEnabled(false);
                        songListButton.setEnabled(true);

                    } else if (name.contains("TuneIn")) {
                        modeButton.setEnabled(false);
                        prevButton.setEnabled(false);
                        nextButton.setEnabled(false);
                        playButton.setEnabled(true);
                        favoriteButton.setEnabled(true);
                        songListButton.setEnabled(true);
                    } else if (name.contains("Qingtingfm")) {
                        modeButton.setEnabled(false);
                        playButton.setEnabled(true);
                        favoriteButton.setEnabled(false);
                        prevButton.setEnabled(false);
                        nextButton.setEnabled(false);
                        songListButton.setEnabled(true);
                    } else if (name.contains("Rhapsody")) {
                        modeButton.setEnabled(false);
                        prevButton.setEnabled(false);

                        playButton.setEnabled(true);
                        nextButton.setEnabled(true);
                        songListButton.setEnabled(true);
                        favoriteButton.setEnabled(false);
                    } else if (name.contains("Qobuz")) {
                        modeButton.setEnabled(true);
                        prevButton.setEnabled(true);
                        playButton.setEnabled(true);
                        nextButton.setEnabled(true);
                        favoriteButton.setEnabled(false);
                        songListButton.setEnabled(true);
                    } else if (name.contains("Deezer")) {
                        modeButton.setEnabled(true);
                        prevButton.setEnabled(false);
                        playButton.setEnabled(true);
                        nextButton.setEnabled(true);
                        modeButton.setEnabled(true);
                        favoriteButton.setEnabled(false);

                    }

                }
            } else {
                modeButton.setEnabled(false);
                prevButton.setEnabled(false);
                nextButton.setEnabled(false);
                playButton.setEnabled(false);
                favoriteButton.setEnabled(false);
                songListButton.setEnabled(false);
            }
        }
    }

    /**
     * Tick and total are fixed up before display. When tick equals total and both labels already
     * match, both go to 0. Otherwise the shown tick is parsed: if it plus 1 is still below the
     * total it is kept and stored, and if not both go to 0. For example, total 200 with a parsed
     * tick of 90 keeps 90, since 91 < 200.
     */
    private void updateProgress(PlayStatus playStatus) {
        long totalTime = 0;
        if (timeTotalText == null || timeTickText == null || timeSeekBar == null)
            return;

        long nextTime = playStatus.getTickTime();
        long maxTime = playStatus.getTotalTime();
        String currentString = timeTickText.getText().toString();
        String totalString = timeTotalText.getText().toString();
        if (nextTime == maxTime) {
            if (currentString.trim().equals(totalString.trim())) {
                maxTime = 0;
                nextTime = 0;
            } else {
                nextTime = TimeFormat.parse(currentString);
                if (nextTime + 1 < maxTime) {
                    playStatus.setTickTime(nextTime);
                } else {
                    maxTime = 0;
                    nextTime = 0;
                }
            }

        }
        // A tick past the total shows 0, and totalTime stays 0, so the bar's max is also 0.
        if (nextTime > maxTime) {
            nextTime = 0;
        } else {
            totalTime = maxTime;
        }

        // With the seek bar disabled, both labels are blanked, except for statuses where
        // isAlexaOrPandora holds, which still show times.
        if (!timeSeekBar.isEnabled()) {
            if (!playStatus.isAlexaOrPandora()) {
                timeTotalText.setText("");
                timeTickText.setText("");
                return;

            } else {
                TimeFormat.parse(currentString);
                TimeFormat.parse(totalString);
            }
        }
        timeTotalText.setText(TimeFormat.formatTotal(totalTime));

        timeSeekBar.setMax((int) totalTime);
        if (timeProgressNoDrag != null)
            timeProgressNoDrag.setMax((int) totalTime);
        timeTickText.setText(TimeFormat.format(nextTime));
        if (progressEnabled) {
            // The thumb moves only when it is behind the tick or more than 2 ahead. Progress 52
            // with tick 50 gives diff 2, so the thumb stays; progress 50 with tick 51 gives -1, so
            // it moves. Tiny backward jumps are skipped this way.
            int diff = (int) (timeSeekBar.getProgress() - nextTime);
            if (diff <= 0 || diff > 2) {
                timeSeekBar.setProgress((int) nextTime);
                if (timeProgressNoDrag != null)
                    timeProgressNoDrag.setProgress((int) nextTime);
            }
        }
    }

    /**
     * Only PLAYING draws the play drawable; every other state, an empty or null state, or no
     * current device draws the paused one. The three known states also pause both cover rotations.
     */
    private void updatePlayButton(String playState) {
        if (playButton == null)
            return;
        if (playState != null && playState.length() > 0) {

            if (getPlayStatus() == null) {
                playButton
                        .setBackgroundResource(R.drawable.select_icon_playtrl_cvtpaused);
            } else if (playState.equals("STOPPED")) {
                playButton
                        .setBackgroundResource(R.drawable.select_icon_playtrl_cvtpaused);
                if (rotateCover != null) {
                    rotateCover.roatatePause();
                }
                if (circleCover != null) {
                    circleCover.roatatePause();
                }
            } else if (playState.equals("PLAYING")) {
                playButton
                        .setBackgroundResource(R.drawable.select_icon_playtrl_cvtplay);
                if (rotateCover != null) {
                    rotateCover.roatatePause();
                }
                if (circleCover != null) {
                    circleCover.roatatePause();
                }
            } else if (playState.equals("PAUSED_PLAYBACK")) {
                playButton
                        .setBackgroundResource(R.drawable.select_icon_playtrl_cvtpaused);
                if (rotateCover != null) {
                    rotateCover.roatatePause();
                }
                if (circleCover != null) {
                    circleCover.roatatePause();
                }
            } else {
                playButton
                        .setBackgroundResource(R.drawable.select_icon_playtrl_cvtpaused);
            }

        } else {
            playButton
                    .setBackgroundResource(R.drawable.select_icon_playtrl_cvtpaused);
        }

    }

    /**
     * The first match in this chain wins, so the order of the contains checks decides the icon for
     * a sub type that contains more than one key. When the sub type is empty, the source picks the
     * icon. When the sub type is null or sourceImage is null, the DLNA icon is used.
     */
    private int getSourceIcon(PlayStatus playStatus) {
        int sourceId = R.drawable.icon_source_type_usb;
        int dlna = R.drawable.icon_source_type_dlna;
        String sourceSubType = playStatus.getSourceSubType();
        String source = playStatus.getSource();
        if (sourceImage != null && sourceSubType != null) {

            if (sourceSubType.contains("_RemoteLocal")) {
                sourceId = R.drawable.icon_source_type_phone;


            } else if (sourceSubType.contains("USBDiskQueue")) {
                sourceId = R.drawable.icon_source_type_usb;
            } else if (sourceSubType.contains("MyFavouriteQueue")) {
                return dlna;
            } else if (sourceSubType.equalsIgnoreCase("RadioNet")) {
                sourceId = R.drawable.sourcemanage_sourcehome_025_selected;

            } else if (sourceSubType.contains(org.teleal.cling.support.c.a.f.SourceNames.TTPOD)) {
                return R.drawable.sourcemanage_sourcehome_004_selected;
            } else if (sourceSubType.contains(org.teleal.cling.support.c.a.f.SourceNames.MY_PLAYLIST)) {
                return R.drawable.sourcemanage_sourcehome_004_selected;
            } else if (sourceSubType.contains("TuneIn")) {

                return R.drawable.sourcemanage_sourcehome_006_selected;
            } else if (sourceSubType.contains("vTuner")) {

                return R.drawable.sourcemanage_sourcehome_018_selected;
            } else if (sourceSubType.contains("Douban")) {

                return R.drawable.sourcemanage_sourcehome_007_selected;
            } else if (sourceSubType.contains("Pandora")) {
                // This branch doesn't return, so the source check below can replace its icon.
                sourceId = R.drawable.sourcemanage_sourcehome_005_selected;
                if (source != null && source.toUpperCase().equals("ALEXA_PANDORA")) {
                    sourceId = R.drawable.sourcemanage_sourcehome_pandora_026;
                }
            } else if (sourceSubType.contains("Ximalaya")) {
                return R.drawable.sourcemanage_sourcehome_009_selected;
            } else if (sourceSubType.toUpperCase().contains("SPOTIFY")) {
                sourceId = R.drawable.sourcemanage_sourcehome_010_selected;
            } else if (org.teleal.cling.support.c.a.f.SourceTypes.isQPlayOrQingting(sourceSubType)) {
                return R.drawable.sourcemanage_sourcehome_012_selected;
            } else if (sourceSubType.contains("Qingtingfm")) {
                return R.drawable.sourcemanage_sourcehome_011_selected;
            } else if (sourceSubType.contains("QPLAY")) {
                return R.drawable.sourcemanage_sourcehome_012_selected;
            } else if (sourceSubType.contains("Tidal")) {
                return R.drawable.sourcemanage_sourcehome_013_selected;
            } else if (sourceSubType.contains("Rhapsody")) {
                return R.drawable.sourcemanage_sourcehome_016_selected;
            } else if (sourceSubType.contains("Qobuz")) {
                return R.drawable.sourcemanage_sourcehome_022_selected;
            } else if (sourceSubType.contains("Deezer")) {
                return R.drawable.sourcemanage_sourcehome_024_selected;
            } else if (sourceSubType.trim().length() == 0) {
                if (source.equals("AIRPLAY")) {
                    sourceId = R.drawable.icon_source_type_airplay;
                } else if (source.equals("BLUETOOTH")) {
                    sourceId = R.drawable.icon_source_type_bt;
                } else if (source.equals("LINE-IN")) {
                    sourceId = R.drawable.icon_source_type_line_in;
                } else if (source.equals("SECORD_LINEIN")) {
                    sourceId = R.drawable.sourcemanage_sourcehome_linein2_selected;
                } else if (source.toUpperCase().equals("FM")) {
                    sourceId = R.drawable.sourcemanage_sourcehome_radio_selected;
                } else if (source.equals("SONGLIST-LOCAL_TF")) {
                    sourceId = R.drawable.icon_source_type_usb;
                } else if (source.equals("OPTICAL")) {
                    sourceId = R.drawable.icon_source_type_optical;
                } else if (source.toUpperCase().equals("UDISK")) {
                    sourceId = R.drawable.icon_source_type_usb;
                } else if (source.toUpperCase().equals("SPOTIFY")) {
                    return R.drawable.sourcemanage_sourcehome_010_selected;
                } else if (org.teleal.cling.support.c.a.f.SourceTypes.isAlexaOrAliRpc(source)) {
                    sourceId = R.drawable.icon_source_type_alirpc;
                } else if (source.toUpperCase().equals("ALEXA_PANDORA")) {
                    sourceId = R.drawable.sourcemanage_sourcehome_pandora_026;
                } else
                    sourceId = dlna;

            } else {
                sourceId = dlna;
            }
        } else {
            sourceId = dlna;
        }

        return sourceId;
    }

    /**
     * Builds a three-layer progress drawable: gray background, gray secondary progress, and an
     * accent layer the SeekBar scales horizontally by level from the left. The layer ids let the
     * SeekBar find each layer, and the old bounds are copied so it draws in the same area at once.
     */
    private void setupProgressDrawable() {
        Rect bounds = timeSeekBar.getProgressDrawable().getBounds();
        ColorDrawable background = new ColorDrawable(resources.getColor(R.color.gray));
        ColorDrawable secondary = new ColorDrawable(resources.getColor(R.color.gray));
        int progressColor = ThemeColors.accentPrimary;
        ScaleDrawable progress = new ScaleDrawable(new ColorDrawable(progressColor), Gravity.LEFT, 1.0f, -1.0f);
        LayerDrawable layers = new LayerDrawable(new Drawable[]{background, secondary, progress});
        layers.setId(0, android.R.id.background);
        layers.setId(1, android.R.id.secondaryProgress);
        layers.setId(2, android.R.id.progress);
        timeSeekBar.setVisibility(View.VISIBLE);
        timeSeekBar.setProgressDrawable(layers);
        timeSeekBar.getProgressDrawable().setBounds(bounds);
    }

    public void initViewState() {
        // The progress drawable is built here, after initViews, because it needs timeSeekBar and
        // resources.
        setupProgressDrawable();
        updateCoverVisibility();
        backButton.setVisibility(View.VISIBLE);
        backImage.setVisibility(View.INVISIBLE);
    }

    /**
     * Reads the current device rather than an argument, so it can differ from a status captured
     * earlier; the source is trimmed and upper-cased before the compare.
     */
    private boolean isSpotify() {
        boolean b = false;
        PlayStatus deviceInfoExt = getPlayStatus();
        if (deviceInfoExt != null) {
            String s = deviceInfoExt.getSource();
            if (!TextUtils.isEmpty(s) && s.trim().toUpperCase().equals("SPOTIFY")) {
                b = true;
            }
        }
        return b;
    }

    /**
     * For a source where isSpotify() doesn't hold, shows the rotating and circle covers on a black
     * background and hides the middle and ihr images. middleImage still gets its placeholder so it
     * is ready when the other layout is used.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void updateCoverVisibility() {
        volumeBar.setImageResource(R.drawable.icon_channel_vol2);

        if (isSpotify()) {
            showSpotifyCover();
        } else {
            collapseButton.setVisibility(View.VISIBLE);
            rotateCover.setVisibility(View.VISIBLE);
            shadowImage.setVisibility(View.VISIBLE);
            circleCover.setVisibility(View.VISIBLE);
            RelativeLayout contentBg = (RelativeLayout) rootView.findViewById(R.id.vcontent_bg);
            contentBg.setBackgroundColor(WAApplication.instance.getResources().getColor(R.color.black));
            middleImage.setVisibility(View.GONE);
            ihrImage.setVisibility(View.GONE);
            middleImage.setImageResource(R.drawable.audioplay_playhome_001_spotify);
        }
    }

    /**
     * Shows only the middle image, placed below the source row and scaled to fit; the shadow and
     * both round covers are hidden.
     */
    private void showSpotifyCover() {
        shadowImage.setVisibility(View.GONE);
        rotateCover.setVisibility(View.GONE);
        circleCover.setVisibility(View.GONE);
        ihrImage.setVisibility(View.GONE);
        middleImage.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) middleImage.getLayoutParams();
        layoutParams.addRule(RelativeLayout.BELOW, R.id.rl_source);
        middleImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    /**
     * Title, album and creator of the last track whose cover was requested. Null means the default
     * cover was shown since then.
     */
    private AlbumInfo lastTrackInfo = new AlbumInfo();

    /**
     * Returns false when nextInfo begins a new track: the first call after a reset, or a title,
     * album or creator that differs. It copies nextInfo before returning. It returns true when
     * nothing changed or nextInfo is null. updateCoverArt loads the cover only on false.
     */
    private boolean isInfoChanged(AlbumInfo nextInfo) {
        if (nextInfo == null)
            return true;
        if (lastTrackInfo == null) {
            lastTrackInfo = new AlbumInfo();
            lastTrackInfo.copyFrom(nextInfo);
            return false;
        }

        if (!lastTrackInfo.title.equals(nextInfo.title)
                || !lastTrackInfo.album.equals(nextInfo.album)
                || !lastTrackInfo.creator.equals(nextInfo.creator)) {
            lastTrackInfo.copyFrom(nextInfo);
            return false;
        }

        return true;
    }

    private ImageView ihrImage = null;
    /**
     * URL of the last cover requested, compared in loadCover so repeated refreshes don't reload
     * the same image.
     */
    private String lastCoverUrl = "";

    private void updateCoverArt(PlayStatus playStatus) {
        // Statuses where isAlexaOrPandora holds always go to loadCover, which still skips a URL
        // equal to the last one. A track with no title, artist or album resets lastTrackInfo and
        // shows the default cover.
        if (playStatus.isAlexaOrPandora()) {
            String url = playStatus.albumInfo.albumArtUri;
            loadCover(url
            );
        } else if (TextUtils.isEmpty(playStatus.albumInfo.title)
                && TextUtils.isEmpty(playStatus.albumInfo.artist)
                && TextUtils.isEmpty(playStatus.albumInfo.album)) {
            if (lastTrackInfo != null)
                lastTrackInfo = null;
            showDefaultCover();
        } else if (!isInfoChanged(playStatus.albumInfo)) {
            String url = playStatus.albumInfo.albumArtUri;

            loadCover(url);
        }

    }

    private void loadCover(final String coverUrl) {
        // A URL equal to the last one is skipped. A null URL always passes, since it never equals
        // lastCoverUrl here, and is then stored as the last URL.
        if (coverUrl != null && coverUrl.equals(lastCoverUrl))
        {
        } else {
            lastCoverUrl = coverUrl;
            ImageLoadConfig imageLoadConfig = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                    .setSkipMemoryCache(false)
                    .setAsBitmap(true)
                    .setPlaceHolderResId(R.drawable.audioplay_playhome_001)
                    .setErrorResId(R.drawable.audioplay_playhome_001)
                    .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                    .build();
            // The target view is chosen when the request starts, so a layout change during loading
            // doesn't redirect the image.
            final ImageView view = isSpotify() ? middleImage : circleCover;
            BitmapLoadingListener bitmapLoadingListener = new BitmapLoadingListener() {
                @Override
                public void onSuccess(Bitmap bitmap) {
                    // Results for a URL that is no longer the latest are dropped, so a slow older
                    // load cannot replace a newer cover.
                    if (TextUtils.equals(coverUrl, lastCoverUrl)) {
                        showBitmap(bitmap, view);
                        // The blur runs on its own thread, and setShadowBitmap posts the shadow
                        // image back to the handler.
                        new BlurThread(bitmap).start();
                    }
                }

                @Override
                public void onError() {
                    if (TextUtils.equals(coverUrl, lastCoverUrl)) {
                        showBitmap(null, view);
                        setShadowBitmap(null);
                    }
                }
            };
            GlideMgtUtil.loadBitmap(getActivity().getApplicationContext(), coverUrl, imageLoadConfig, bitmapLoadingListener);
        }
    }

    /**
     * Returns early when the fragment is detached. The bitmap goes to setBlurBitmap on the
     * caller's thread, and the ImageView change is posted to the handler; a null bitmap sets the
     * default cover instead.
     */
    private void showBitmap(final Bitmap bitmap, final ImageView view) {
        if (view == null)
            return;
        if (getActivity() == null)
            return;
        setBlurBitmap(bitmap);
        handler.post(new Runnable() {
            @Override
            public void run() {
                int defaultId = getDefaultCoverResId();
                if (bitmap == null) {
                    DefaultImageHelper.setDefaultImage(view, getActivity(), defaultId);
                } else {
                    view.setImageBitmap(bitmap);
                }
            }
        });
    }

    /**
     * Everything runs on the handler. The round covers always get placeholders; the shadow and
     * cover bitmap are reset only while a device status exists.
     */
    private void showDefaultCover() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.i("RADIODE load", "2");
                circleCover.setImageResource(R.drawable.audioplay_playhome_001);
                ihrImage.setImageResource(getDefaultCoverResId());
                int defaultId = getLaunchImageResId();
                if (getPlayStatus() == null) {

                } else {
                    if (shadowImage != null)
                        DefaultImageHelper.setDefaultImage(shadowImage, getActivity(), defaultId);
                    setCoverBitmap((Bitmap) null);
                }
            }
        });
    }

    /**
     * Returns the launch image id whatever the status; the status lookup doesn't change the
     * result.
     */
    public int getLaunchImageResId() {
        int id = R.drawable.launchflow_launchimage_001_an;
        PlayStatus deviceInfoExt = getPlayStatus();
        if (deviceInfoExt == null) {
        } else {
        }

        return id;
    }

    /**
     * Returns the same cover placeholder id in every case; the status lookup doesn't change it.
     */
    public int getDefaultCoverResId() {
        int id = R.drawable.audioplay_playhome_001;
        PlayStatus deviceInfoExt = getPlayStatus();
        if (deviceInfoExt == null) {
        } else {
        }

        return id;
    }

    private void updateTitleInfo(PlayStatus playStatus, String from) {
        if (songNameText != null) {
            String title = playStatus.albumInfo.title;
            if (TextUtils.isEmpty(title)) {
                title = "";
            }

            songNameText.setText(title);

            // The source icon, favourite and list buttons are hidden only when the sub type is
            // empty and the source is empty, "UNKNOWN" or "NONE".
            if (StringUtils.isEmpty(playStatus.getSourceSubType())
                    && (StringUtils.isEmpty(playStatus.getSource())
                    || playStatus.getSource().equals("UNKNOWN") || playStatus.getSource().equals(
                    "NONE"))) {

                sourceImage.setVisibility(View.INVISIBLE);
                favoriteButton.setVisibility(View.INVISIBLE);
                songListButton.setVisibility(View.INVISIBLE);
            } else {
                sourceImage.setVisibility(View.VISIBLE);
                favoriteButton.setVisibility(View.VISIBLE);
                songListButton.setVisibility(View.VISIBLE);
            }
        }

        String sourceSubType = playStatus.getSourceSubType();
        String artist = playStatus.albumInfo.artist;
        // The artist is replaced by a localised title only for sub types accepted by SourceTypes.isTuneIn, and
        // only under a Chinese locale.
        if (org.teleal.cling.support.c.a.f.SourceTypes.isTuneIn(sourceSubType)
                && DeviceLocale.isTargetRegion()) {
            artist = getString(R.string.title_tune);
        }

        if (singerNameText != null) {
            singerNameText.setText(artist);
        }
        if (albumText != null) {
            albumText.setText(playStatus.albumInfo.album);
        }
    }

    // Loop mode
    private void updateLoopIcon(PlayStatus playStatus) {
        if (modeButton == null)
            return;

        switch (playStatus.getPlayMode()) {
            case 0:
                setModeIcon(R.drawable.select_icon_playtrl_cvtlooplist,
                        0);
                break;

            case 1:
                setModeIcon(R.drawable.select_icon_playtrl_cvtloopsingle,
                        1);
                break;

            case 2:
                setModeIcon(R.drawable.select_icon_playtrl_cvtshuffle,
                        2);
                break;
            case 3:
                playStatus.setPlayMode(2);
                setModeIcon(R.drawable.select_icon_playtrl_cvtshuffle,
                        3);
                break;

            default:
                playStatus.setPlayMode(0);
                setModeIcon(R.drawable.select_icon_playtrl_cvtlooplist,
                        0);
                break;
        }
    }

    /**
     * Maps cyclePlayMode's four values to icons; mode 1, or any value outside the cycle, is stored
     * back as 0.
     */
    private void updateShuffleIcon(PlayStatus playStatus) {
        if (modeButton == null)
            return;
        switch (playStatus.getPlayMode()) {
            case 0:
                setModeDrawable(R.drawable.select_icon_playtrl_cvtlooplist,
                        0);
                break;

            case 2:
                setModeDrawable(R.drawable.select_icon_playtrl_cvtloopshufflelist,
                        2);
                break;

            case 3:
                setModeDrawable(R.drawable.select_icon_playtrl_cvtshuffle,
                        3);
                break;

            case 4:
                setModeDrawable(R.drawable.select_icon_playtrl_cvtloopsingle_x,
                        4);
                break;

            default:
                playStatus.setPlayMode(0);
                setModeDrawable(R.drawable.select_icon_playtrl_cvtlooplist,
                        0);
                break;
        }
    }

    private void updateVolumeProgress(PlayStatus playStatus) {
        if (volumeSeekBar != null)
            volumeSeekBar.setProgress(playStatus.getVolume());
    }

    /**
     * Both branches set the icon that getSourceIcon picked, the DLNA icon included.
     */
    private void updateSourceIcon(PlayStatus playStatus) {
        if (sourceImage != null) {
            int sourceIcon = getSourceIcon(playStatus);
            if (sourceIcon != R.drawable.icon_source_type_dlna)
                sourceImage.setImageResource(sourceIcon);
            else
                sourceImage.setImageResource(sourceIcon);
        }
    }

    private void updateFavoriteState(PlayStatus playStatus) {
        String source = playStatus.getSourceSubType();
        // A like-able track shows its stored like status while the button is enabled, or -1 when
        // it is disabled. Album info of another type leaves the icon unchanged.
        if (org.teleal.cling.support.c.a.f.SourceTypes.isLikeable(source)) { // LIKE
            if (playStatus.albumInfo instanceof LikeableSongInfo) {
                LikeableSongInfo lkible = (LikeableSongInfo) playStatus.albumInfo;
                if (favoriteButton.isEnabled()) {
                    String likestatus = lkible.likeStatus;
                    if (likestatus.trim().equals("1"))
                        setFavoriteState(1);
                    else if (likestatus.trim().equals("0"))
                        setFavoriteState(0);
                } else
                    setFavoriteState(-1);
            }
        } else if (org.teleal.cling.support.c.a.f.SourceTypes.isVTuner(source)) { // Vtuner
            // This check is asynchronous; the icon is set later by checkVtunerStation's callbacks.
            checkVtunerStation(source, playStatus.albumInfo.songId);
        } else {
            String temp = playStatus.getPlayUri();
            AlbumInfo info = playStatus.albumInfo;
            if (org.teleal.cling.support.c.a.f.SourceTypes.isAppSongs(source))
                info.playUri = temp;
            else if (org.teleal.cling.support.c.a.f.SourceTypes.isLikeable(source))
                info.playUri = temp;
            else if (org.teleal.cling.support.c.a.f.SourceTypes.isTuneIn(source)) {
                info.playUri = temp;
            } else
                info.playUri = temp;

            // The station store is checked for sub types where isTuneIn holds, the song store
            // otherwise. A disabled button shows the -1 icon whatever the lookup says.
            boolean isTunein = false;
            if (org.teleal.cling.support.c.a.f.SourceTypes.isTuneIn(source))
                isTunein = favoriteManager
                        .isTuneInStation(info);
            else
                isTunein = favoriteManager
                        .isFavorite(info);

            if (favoriteButton.isEnabled()) {
                if (isTunein) {
                    setFavoriteState(1);
                } else {
                    setFavoriteState(0);
                }
            } else {
                setFavoriteState(-1);
            }
        }
    }

    private void updateTitleBar() {
        if (titleText != null) {
            // With the global entry enabled and a device whose status lacks both checked features
            // and has no extra info, the device title is shown; otherwise the play-mode image
            // replaces it. A device with null status changes nothing. FeatureFlags takes
            // secondaryFeatures, streamsCapability and primaryFeatures, in that order.
            if (AppConfig.globalEntryEnabled) {
                if (playModeImage != null) {
                    DeviceInfo device = WAApplication.instance.currentDevice;
                    if (device == null) {
                        titleText.setText("");
                        titleText.setVisibility(View.VISIBLE);
                        playModeImage.setVisibility(View.GONE);
                    } else {
                        if (device.status != null) {
                            int status = device.status.primaryFeatures;
                            int sport = device.status.streamsCapability;
                            int capacity = device.status.secondaryFeatures;
                            FeatureFlags f = new FeatureFlags(capacity, sport, status);
                            if (!FeatureChecker.hasFeature(f, 1) && !FeatureChecker.hasFeature(f, 2)
                                    && TextUtils.isEmpty(device.status.extraInfo)) {
                                titleText.setVisibility(View.VISIBLE);
                                playModeImage.setVisibility(View.GONE);
                                updateHeaderTitle();
                            } else {
                                titleText.setVisibility(View.GONE);
                                playModeImage.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            } else {
                updateHeaderTitle();
                updateQualityText();
            }
        }
    }

    //Qobuz
    private void updateQualityText() {
        if (qualityText != null) {
            PlayStatus deviceInfoExt = getPlayStatus();
            if (!deviceInfoExt.getSourceSubType().contains("Qobuz")) {
                qualityText.setVisibility(View.GONE);
            } else {
                qualityText.setVisibility(View.VISIBLE);
                switch (deviceInfoExt.albumInfo.quality) {
                    case 1:
                        qualityText.setText(resources
                                .getString(R.string.mp3_320kbps));
                        break;
                    case 2:
                        qualityText.setText(resources
                                .getString(R.string.cd_16_bits_44kHZ));
                        break;
                    case 3:
                        qualityText.setText(resources
                                .getString(R.string.hires_24_bits_to_96));
                        break;
                    case 4:
                        qualityText.setText(resources
                                .getString(R.string.hires_24_bits_to_192));
                        break;

                }
            }
        }
    }

    /**
     * Shows the device name, or the alias when the name is blank, or an empty string when both are
     * blank or no device is selected.
     */
    private void updateHeaderTitle() {
        if (titleText != null) {
            if (WAApplication.instance.currentDevice != null) {
                String name = WAApplication.instance.currentDevice.name;
                if (name.trim().length() == 0) {
                    String alias = WAApplication.instance.currentDevice.alias;
                    if (alias.trim().length() == 0) {
                        titleText.setText("");
                    } else {
                        titleText.setText(alias);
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
     * The single source of status for this screen; it is null whenever no device is selected.
     */
    private PlayStatus getPlayStatus() {
        DeviceInfo deviceInfo = WAApplication.instance.currentDevice;
        PlayStatus deviceInfoExt = null;
        if (deviceInfo != null) {
            deviceInfoExt = deviceInfo.playStatus;
        }
        return deviceInfoExt;
    }

    @Override
    public void update(Observable observable, Object data) {
        if (handler == null)
            return;
        final PlayStatus deviceInfoExt = getPlayStatus();
        if (deviceInfoExt == null) {
            Log.e("vfrag", "deviceInfoExt==>null ");
        } else if (data instanceof UpdateEvent) {
            UpdateEvent evt = (UpdateEvent) data;
            UpdateType type = evt.getType();
            if (type.equals(UpdateType.TYPE_UPDATE_ALBUMINFO)) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        updateTitleInfo(deviceInfoExt, "from onUpdate");
                    }
                });
            } else if (type.equals(UpdateType.TYPE_UPDATE_SEEKTIME)) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        updateProgress(deviceInfoExt);
                    }
                });

            } else if (type.equals(UpdateType.TYPE_UPDATE_PLAYSTATUS)) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        updatePlayButton(deviceInfoExt.getPlayState());
                    }
                });

            } else if (type.equals(UpdateType.TYPE_UPDATE_VOLUME)) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        updateVolumeProgress(deviceInfoExt);
                    }
                });

            } else if (type
                    .equals(UpdateType.TYPE_UPDATE_COVER_COMMON_BLURBG)
                    || type.equals(UpdateType.TYPE_UPDATE_COVER)) {
                // 封面类事件在此不做处理
            } else if (type.equals(UpdateType.TYPE_UPDATE_ALIAS)) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        updateTitleBar();
                        if (getActivity() != null) {
                            getActivity().sendBroadcast(new Intent("ct header alias"));
                            getActivity().sendBroadcast(new Intent("bottom alias"));
                        }

                    }
                });
            } else {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        updateUIAll();
                    }
                });
            }
        } else if (data instanceof SettingEvents.PlayerEvent) {
            // Player setting events call refreshEmptyState, which has an empty body.
            refreshEmptyState();
        }
    }

    /**
     * Called from BlurThread's background thread and from the load error path. The shadow image
     * change is posted to the handler, but setCoverBitmap is called straight away on the caller's
     * thread. When isSpotify() holds, the shadow always gets the default image.
     */
    private void setShadowBitmap(final Bitmap bitmap) {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    int defaultId = getLaunchImageResId();
                    if (isSpotify()) {
                        DefaultImageHelper.setDefaultImage(shadowImage, getActivity(), defaultId);
                    } else {
                        if (shadowImage != null) {
                            if (bitmap == null) {
                                DefaultImageHelper.setDefaultImage(shadowImage, getActivity(), defaultId);
                            } else {
                                shadowImage.setImageBitmap(bitmap);
                            }
                        }
                    }

                }
            });
            setCoverBitmap(bitmap);
        }
    }

    public void refreshEmptyState() {
    }

    /**
     * 共同的模糊背景
     */
    class BlurThread extends Thread {
        private Bitmap bitmap;

        BlurThread(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        public void run() {
            super.run();
            // The blur is skipped when there is no bitmap or the fragment is detached; the result
            // goes through setShadowBitmap.
            if (bitmap != null && getActivity() != null) {
                Bitmap blurBitmap = BitmapBlur.blur(bitmap, getActivity());
                setShadowBitmap(blurBitmap);
            }
        }
    }

    /**
     * Shows a two-button dialog that stays open on outside touches. The option button opens the
     * subscribe link with a VIEW intent, and cancel just dismisses it. show() runs before the
     * title view and texts are set.
     */
    private void showDeezerSubscribeDialog() {
        if (getActivity() == null)
            return;

        final MessageDialog dialog = new MessageDialog(getActivity(), R.style.CustomDialog);
        dialog.show();
        dialog.titleView.setSingleLine(false);
        dialog.setTitle(StringResources.getString(WAApplication.instance, 0, "deezer_subscribe_to_premium_to_get_unlimited_skip"));
        dialog.setMessage("");
        dialog.setCancelText(getString(R.string.cancel));
        dialog.setOptionText(StringResources.getString(WAApplication.instance, 0, "deezer_subscribe"));
        dialog.setTwoButtonMode(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setActionListener(new MessageDialog.DialogActionListener() {
            @Override
            public void onCancel() {
                dialog.dismiss();
            }

            @Override
            public void onOption() {
                dialog.dismiss();
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                Uri content_url = Uri.parse("http://dzr.fm/airable");
                intent.setData(content_url);
                startActivity(intent);
            }
        });
    }
}
