/*
 * Drives a full-screen now-playing screen for the current device's iHeartRadio playback. It reads
 * the shared PlayStatus of WAApplication.instance.currentDevice and repaints the title, track
 * text, time bar, volume, control buttons, source icon, album cover and favorite state. Refreshes
 * arrive three ways: onResume and setUserVisibleHint call updateUIAll, a BroadcastReceiver
 * registered between onResume and onPause reacts to device actions, and update() takes UpdateEvent
 * objects from the UpdateNotifier it joins in onCreate and leaves in onDestroy. Taps go through
 * one click listener that sends commands over the device channels, with skip-limit and
 * explicit-content checks for iHeart stations. Most view changes from callbacks are posted on the
 * handler.
 */
package com.galsaza.view.pagesmsccenter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.skin.StringResources;
import com.utils.glide.BitmapLoadingListener;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.views.view.images.BitmapBlur;
import com.galsaza.Creative.R;
import com.galsaza.api.MultiroomApi;
import com.galsaza.api.iheart.AccountManager;
import com.galsaza.api.iheart.IHeartRadioManager;
import com.galsaza.iheart.service.IHeartRequests;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.PlayStatus;
import com.galsaza.model.TimeFormat;
import com.galsaza.model.event.UpdateEvent;
import com.galsaza.model.event.UpdateNotifier;
import com.galsaza.model.event.UpdateType;
import com.galsaza.model.iheart.IHeartUserInfo;
import com.galsaza.model.iheart.SkipCounts;
import com.galsaza.model.iheart.station.FavoriteItem;
import com.galsaza.model.iheart.station.IHeartLiveStation;
import com.galsaza.service.DeviceChannel;
import com.galsaza.service.DeviceManager;
import com.galsaza.service.callback.DlnaCallback;
import com.galsaza.service.volume.PlayerEventListener;
import com.galsaza.service.volume.SeekBarChangeAdapter;
import com.galsaza.utils.http.HttpClient;
import com.galsaza.view.alarm.util.StringUtils;
import com.galsaza.view.dialog.MessageDialog;
import com.galsaza.view.pagesmsccontent.BottomPlayFragment;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.iheartsignup.ExplicitContentFragment;
import com.galsaza.view.pagesmsccontent.dialog.DialogHelper;
import com.galsaza.view.pagesmsccontent.images.DefaultImageHelper;

import app.core.AppConfig;
import app.core.AppFlags;
import app.core.ThemeColors;

import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements Observer so that UpdateNotifier can push UpdateEvent objects into update(). The
 * inflated root view is cached in a field and reused across view recreations, so every find and
 * listener step runs again on the same view tree.
 */
public class IHeartRadioPlayView extends BaseImageFragment implements Observer {

    /**
     * Inflated once with a null parent and kept for the life of the fragment. Later onCreateView
     * calls detach it from its old parent instead of inflating a new tree.
     */
    private View rootView;
    private LinearLayout contentLayout;
    private Button backButton;
    private Button collapseButton;
    private TextView titleText;
    private ImageView moreButton;

    // volume box
    private LinearLayout volumeBox;
    private ImageView volumeBar;
    private SeekBar volumeSeekBar;

    // bottom
    private ImageView favoriteButton;
    private ImageView modeButton;
    private ImageView prevButton;
    private ImageView playButton;
    private ImageView nextButton;
    private RelativeLayout songTimeBox;
    private TextView timeTickText;
    private TextView timeTotalText;
    private SeekBar timeSeekBar;
    private ImageView songListButton;

    // 歌名，歌手
    private TextView singerNameText;
    private TextView songNameText;

    private ImageView sourceImage;
    private TextView sourceTitleText;
    private ImageView shadowPercentImage;

    private RelativeLayout imagesLayout = null;
    private ImageView albumImage = null;
    private ImageView shadowImage;

    /**
     * Filled in onCreate from the application's resources, not the activity's.
     */
    Resources resources = null;
    /**
     * Every posted UI update and the volume-box timeout go through this handler. handleMessage
     * only delegates to super, so only posted Runnables have any effect here.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pairs with deleteObserver in onDestroy. java.util.Observable holds strong references to
        // its observers, so leaving out the removal would keep a destroyed fragment receiving
        // updates.
        UpdateNotifier.getInstance().addObserver(this);
        resources = WAApplication.instance.getResources();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        UpdateNotifier.getInstance().deleteObserver(this);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A View can have only one parent. Reusing rootView therefore means removing it from the
        // container it was last added to; otherwise adding it again throws IllegalStateException.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_iheartradio_play_view, null);
        } else {
            if (rootView.getParent() != null) {
                ViewGroup vg = (ViewGroup) rootView.getParent();
                vg.removeView(rootView);
            }
        }

        // These three run on every onCreateView, including when rootView is reused. Listeners are
        // set again each time, and each run adds a new one-shot global layout listener.
        findViews();
        setListeners();
        initView();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag stops a second registration while one is still active. onPause unregisters and
        // clears it, so each resume/pause pair registers exactly once. Intent action strings match
        // only when they are exactly equal, spaces included, so they must match the senders'
        // strings character for character.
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

            // Registered on the hosting activity, so getActivity() must be non-null when onResume
            // runs.
            getActivity().registerReceiver(updateReceiver, filter);

            receiverRegistered = true;
        }

        Log.i("IHeartRadioPlayView", "OnReume updateUIAll");
        // A full repaint on each resume brings the screen up to date with any state that changed
        // while the receiver was unregistered.
        updateUIAll("OnReume");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so the
        // flag guards the call.
        if (receiverRegistered) {
            getActivity().unregisterReceiver(updateReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * Cancels any pending auto-hide first, so an older timeout cannot close a box that was just
     * reopened. Opening the box schedules a new hide after 5000 ms. A box in INVISIBLE state
     * matches neither branch and is left unchanged.
     */
    private void toggleVolumeBox() {
        handler.removeCallbacks(hideVolumeRunnable);

        if (volumeBox.getVisibility() == View.VISIBLE) {
            volumeBox.setVisibility(View.GONE);
            setMoreIcon(R.drawable.select_icon_playtrl_cvtmore_vol);
        } else if (volumeBox.getVisibility() == View.GONE) {
            volumeBox.setVisibility(View.VISIBLE);
            setMoreIcon(R.drawable.audioplay_playhome_016_highlighted_an);

            handler.postDelayed(hideVolumeRunnable, 5000);
        }
    }

    /**
     * Can be called before findViews has run, for example from setUserVisibleHint before the view
     * exists. That is why volumeBox is null-checked. Cancelling the callback first is harmless
     * when nothing is pending.
     */
    private void hideVolumeBox() {
        handler.removeCallbacks(hideVolumeRunnable);
        if (volumeBox == null)
            return;

        volumeBox.setVisibility(View.GONE);
        setMoreIcon(R.drawable.select_icon_playtrl_cvtmore_vol);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.i("IHeartRadioPlayView", "setUserVisibleHint updateUIAll");
                    updateUIAll("setUserVisibleHint");
                }
            }, 200);
        }
        hideVolumeBox();
    }

    /**
     * True only between the registerReceiver call in onResume and the matching unregister in
     * onPause.
     */
    boolean receiverRegistered = false;

    /**
     * Does nothing at all while BottomPlayFragment.isVolumeBarShown is true. Otherwise the hide
     * action closes the volume box, the volume-button action is ignored, and every other action
     * needs a current PlayStatus. A tick update moves only the time bar, a volume update moves
     * only the volume bar, and any other registered action causes a full repaint.
     */
    BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();

            if (!BottomPlayFragment.isVolumeBarShown) {
                if (action.equals("play controller volume bar hide")) {
                    hideVolumeBox();
                } else if (!action.equals("volume button open and update infos")) {
                    PlayStatus t = getPlayStatus();
                    if (t == null) {
                        Log.e("vfrag", "deviceInfoExt==>null ");
                    } else {
                        if (action.equals("tick time update ")) {
                            updateSeekBar(t);
                        } else if (action.equals("volume update ")) {
                            updateVolume(t);
                        } else {
                            Log.i("IHeartRadioPlayView", "BroadcastReceiver updateUIAll");
                            updateUIAll("BroadcastReceiver");
                        }
                    }
                }
            }
        }

    };

    /**
     * Returns at once when detached. If the playing source is Alexa/Pandora with redirect enabled,
     * or is not the new iHeartRadio with the legacy redirect enabled, control passes to
     * BottomPlayFragment.switchPlayView and nothing is painted. The order of the update steps
     * matters: updateControlButtons enables the time bar and disables the favorite button, then
     * updateTimeBoxVisibility may disable the bar again for custom radio, and refreshFavorite may
     * re-enable the favorite button through a posted update.
     */
    private void updateUIAll(String methodName) {
        if (getActivity() == null) {
            return;
        }

        PlayStatus t = getPlayStatus();
        if (t != null) {
            /**
             * 播放其他源返回正常页面
             */
            if (t.isAlexaOrPandora() && AppConfig.alexaPandoraRedirect) {
                Log.i("BasePlayView", packageName + " updateUIAll isAlexaOrPandora  " + methodName);
                BottomPlayFragment.switchPlayView(getActivity(), t);
            } else if (!t.isNewIHeartRadio() && AppConfig.legacyIHeartRedirect) {
                Log.i("BasePlayView", packageName + " updateUIAll is not NewIHeartRadio  " + methodName);
                BottomPlayFragment.switchPlayView(getActivity(), t);
            } else {
                updateTitle();
                // artist , song name single line
                updateTrackInfo(t, "onResume");
                updateSeekBar(t);
                updateVolume(t);
                updateControlButtons(t); // seekbar, mode, prev, play,next
                updateSourceIcon(t);
                updatePlayButton(t);
                updateAlbumCover(t);
                updateModeButton(t);
                refreshFavorite(t);
                updateTimeBoxVisibility(t);
            }
        }
    }

    /**
     * Cleared while the user drags the time bar and set again on release, so updateSeekBar stops
     * moving the thumb under the user's finger.
     */
    private boolean seekUpdateEnabled = true;

    /**
     * Uses the device alias and falls back to the device name when the alias is blank after
     * trimming. If both are blank the title is empty. Example: alias "  " and name "Kitchen" shows
     * "Kitchen". With no current device the title is cleared.
     */
    private void updateTitle() {
        if (titleText != null) {
            DeviceInfo deviceExt = getCurrentDevice();
            if (deviceExt == null) {
                titleText.setText("");
            } else {
                String name = deviceExt.alias;

                if (name.trim().length() == 0) {
                    name = deviceExt.name;

                    if (name.trim().length() == 0) {
                        name = "";
                    }
                }
                String alias = name;
                titleText.setText(alias);
            }
        }

    }

    /**
     * Time in milliseconds of the last accepted song-list tap. It starts at 0, so the first tap
     * always passes the 1000 ms check.
     */
    long lastClickTime = 0;

    /**
     * One listener serves every control and picks the branch by comparing view identity. It
     * returns without effect when the fragment is detached or there is no current device.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {

            Activity activity = getActivity();
            if (activity == null) {
                return;
            }

            DeviceInfo deviceInfo = getCurrentDevice();

            if (deviceInfo == null || v == null) {
                return;
            }

            PlayStatus deviceInfoExt = deviceInfo.playStatus;

            // The prevClickGuard limits repeat taps; the click is marked before any command is
            // sent. When the source equals "iHeartRadio" no previous command is sent, but the
            // click still counts against the guard.
            if (v == prevButton) {
                /**
                 * 防止频繁点击，在主线程执行
                 */
                if (deviceInfo.playStatus.prevClickGuard.isClickable()) {
                    deviceInfo.playStatus.prevClickGuard.markClicked();
                    String source = deviceInfoExt.getSource();
                    if (!source.equals("iHeartRadio")) {
                        WAApplication.instance.getDeviceChannel().previous();
                    }
                }
            } else if (v == nextButton) {
                // Sorts the station type first. Custom radio asks the server for skip counts
                // before skipping, an iHeart playlist browses the current queue before skipping,
                // and everything else calls next() at once.
                String source = deviceInfoExt.getSource();

                boolean customRadio = false;
                boolean customPlaylist = false;

                if (deviceInfoExt.isNewIHeartRadio()) {
                    IHeartLiveStation station = (IHeartLiveStation) deviceInfoExt.albumInfo;

                    if (deviceInfoExt.isIHeartCustomRadio()) {
                        customRadio = true;
                    } else if (deviceInfoExt.isIHeartPlaylist()) {
                        customPlaylist = true;
                    }
                }

                if (customRadio) {
                    String id = deviceInfoExt.albumInfo.songId + "";
                    // Skip counts are requested for the station and the current song id, turned
                    // into a string by concatenation. On failure nothing happens, so the track is
                    // not skipped.
                    IHeartRequests.getSkipCounts(((IHeartLiveStation) deviceInfoExt.albumInfo).stationId, id, "182", new IHeartRequests.ResultCallback() {
                        @Override
                        public void onSuccess(Object result) {
                            // Results that are not SkipCounts are ignored. The daily limit is
                            // checked before the station limit. For example, dailySkipsLeft 0 with
                            // stationSkipsLeft 3 shows the daily-limit toast and does not skip.
                            if (result instanceof SkipCounts) {
                                SkipCounts skipCounts = (SkipCounts) result;
                                if (skipCounts.dailySkipsLeft <= 0) {
                                    String tip = StringResources.getString("iheartradio_Sorry__you_ve_reached_your_daily_skip_limit__Want_to_know_more__Visit_help_iheartradio_com_");
                                    WAApplication.instance.showToast(getActivity(), true, tip, 17);
                                } else if (skipCounts.stationSkipsLeft <= 0) {
                                    String tip = StringResources.getString("iheartradio_Sorry__you_ve_reached_your_skip_limit_for_this_station__Want_to_know_more__Visit_help_iheartradio_co");
                                    WAApplication.instance.showToast(getActivity(), true, tip, 17);
                                } else {
                                    WAApplication.instance.getDeviceChannel().next();
                                }
                            }
                        }

                        @Override
                        public void onFailure(Throwable throwable) {

                        }
                    });
                } else if (customPlaylist) {
                    // next() is sent only after the queue browse succeeds. A failed browse leaves
                    // the track playing.
                    WAApplication.instance.getDlnaChannel().browseQueue("CurrentQueue", new DlnaCallback() {
                        @Override
                        public void onSuccess(Map t) {
                            WAApplication.instance.getDeviceChannel().next();
                        }

                        @Override
                        public void onFailure(Throwable excepiton) {

                        }
                    });
                } else {
                    WAApplication.instance.getDeviceChannel().next();
                }
            } else if (v == moreButton) {
                /**
                 * 音量控制条隐藏和显示
                 */
                toggleVolumeBox();

            } else if (v == contentLayout) {
                /**
                 * 隐藏音量控制条隐
                 */
                hideVolumeBox();

            } else if (v == playButton) {
                /**
                 * 播放暂停停止
                 */
                if (deviceInfo != null) {
                    // The click is marked on playClickGuard, but isClickable is not checked here.
                    // For an iHeart playlist, PLAYING sends stop and any other state plays
                    // CurrentQueue from index 0.
                    deviceInfo.playStatus.playClickGuard.markClicked();

                    String playState = deviceInfoExt.getPlayState();

                    if (deviceInfoExt.isIHeartPlaylist()) {
                        if (playState.equals("PLAYING")) {
                            WAApplication.instance.getDeviceChannel().stop();
                            playState = "";
                        } else {
                            WAApplication.instance.getDeviceChannel().playQueue("CurrentQueue", 0);
                            playState = "";
                        }
                    } else if (playState.equals("STOPPED")) {
                        // A new iHeart station that is not a playlist checks the stored
                        // explicit-content setting. "0" opens the explicit dialog and returns
                        // without touching local state. "1" plays CurrentQueue from index 0. Any
                        // other value, or no user info, sends nothing and leaves the state as
                        // STOPPED.
                        if (deviceInfoExt.isNewIHeartRadio() && !deviceInfoExt.isIHeartPlaylist()) {
                            IHeartUserInfo userInfo = deviceInfo.iheartUserInfo;
                            if (userInfo != null && userInfo.explicitContent.equals("0")) {
                                Log.i("IHEART_NEW", "播放时判断Explicit Content的设置");
                                showExplicitDialog(StringResources.getString("iheartradio_Explicit_Content_Restricted"), StringResources.getString("iheartradio_Custom_radio_may_contain_explicit_lyrics__You_can_turn_on_explicit_content_in_Options_"),
                                        StringResources.getString("playview_Cancel"),
                                        StringResources.getString("playview_Options"));
                                return;
                            }
                            if (userInfo != null && userInfo.explicitContent.equals("1")) {
                                WAApplication.instance.getDeviceChannel().playQueue("CurrentQueue", 0);
                                playState = "";
                            }
                        } else {
                            WAApplication.instance.getDeviceChannel().play();
                            playState = "";
                        }
                    } else if (playState.equals("PLAYING")) {
                        WAApplication.instance.getDeviceChannel().pause();
                        playState = "";
                    } else if (playState.equals("PAUSED_PLAYBACK")) {
                        // Resuming a paused new iHeart station runs the same explicit-content
                        // check as starting it. Only the "0" setting blocks; every other case
                        // falls through to play().
                        if (deviceInfoExt.isNewIHeartRadio() && !deviceInfoExt.isIHeartPlaylist()) {
                            IHeartUserInfo userInfo = deviceInfo.iheartUserInfo;
                            if (userInfo != null && userInfo.explicitContent.equals("0")) {
                                Log.i("IHEART_NEW", "播放时判断Explicit Content的设置");
                                showExplicitDialog(StringResources.getString("iheartradio_Explicit_Content_Restricted"), StringResources.getString("iheartradio_Custom_radio_may_contain_explicit_lyrics__You_can_turn_on_explicit_content_in_Options_"),
                                        StringResources.getString("playview_Cancel"),
                                        StringResources.getString("playview_Options"));
                                return;
                            }
                        }
                        WAApplication.instance.getDeviceChannel().play();
                        playState = "";
                    }

                    // After a command is sent, the local state is blanked, and updatePlayButton
                    // shows the paused drawable for an empty state until the device reports its
                    // real state. Branches that sent nothing keep the previous state.
                    deviceInfoExt.setPlayState(playState);
                    updatePlayButton(deviceInfoExt);
                }
            } else if (v == backButton) {
                // Only a MusicContentPagersActivity host can hide the play view; with any other
                // host, tapping back does nothing.
                if (getActivity() instanceof MusicContentPagersActivity) {
                    ((MusicContentPagersActivity) getActivity()).hidePlayView(true);
                }
            } else if (v == songListButton) {
                // Opens the current play list at most once per 1000 ms. Example: taps at 0 ms, 600
                // ms and 1200 ms after the first accepted tap open the list at 0 and 1200; the tap
                // at 600 ms is ignored.
                long currentClickTime = System.currentTimeMillis();

                if (currentClickTime - lastClickTime > 1000) {
                    lastClickTime = currentClickTime;

                    Intent ShowTrackList = new Intent(getActivity(), CurrPlayListActivity.class);
                    startActivity(ShowTrackList);
                }

            } else if (v == favoriteButton) {

                // Acts only when the title or track id is non-empty and the track source is
                // iHeart. The button is disabled until the favorite flow enables it again, through
                // updateFavoriteButton or the delete dialog's cancel.
                String trackId = deviceInfoExt.getTrackId();
                String name = deviceInfoExt.albumInfo.title;

                if ((!TextUtils.isEmpty(name) || !TextUtils.isEmpty(trackId))
                        && org.teleal.cling.support.c.a.f.SourceTypes.isIHeartRadio(deviceInfoExt.getTrackSource())) {
                    Log.i("IHEART_NEW", "iheartradio收藏....");
                    favoriteButton.setEnabled(false);

                    syncFavorite(true);
                }
            } else if (v == collapseButton) {
                // Collapses the bottom panel that holds this view instead of leaving the activity.
                BottomPlayFragment.setPanelExpanded(getActivity(), false);
            }
        }
    };

    /**
     * Posted 5000 ms after the volume box opens or a volume drag ends. It is removed when a drag
     * starts and whenever the box is toggled or hidden.
     */
    Runnable hideVolumeRunnable = new Runnable() {
        public void run() {
            volumeBox.setVisibility(View.GONE);
            setMoreIcon(R.drawable.select_icon_playtrl_cvtmore_vol);

        }
    };

    /**
     * Attached to the volume seek bar through SeekBarChangeAdapter. Each new progress value is
     * sent as a volume through setPlayPosition. volumeLock is locked with a timestamp while
     * updates are locked, and unlocked with a new timestamp when tracking stops. Tracking stop
     * also broadcasts Action_Update_DragUI_All and restarts the 5 s auto-hide.
     */
    PlayerEventListener dragListener = new PlayerEventListener() {
        @Override
        public void onVolumeChanged(int progress) {
            setPlayPosition(progress);
        }

        @Override
        public void onTrackingStopped() {
            DeviceInfo deviceInfo = getCurrentDevice();
            if (deviceInfo != null) {
                deviceInfo.playStatus.volumeLock.setLocked(false);
                deviceInfo.playStatus.volumeLock.markTime();
            }

            WAApplication.instance.sendBroadcast(new Intent("Action_Update_DragUI_All"));

            handler.postDelayed(hideVolumeRunnable, 5000);
        }

        @Override
        public void onTrackingStarted() {
            // Cancelling the auto-hide when a drag starts keeps the box open while the user holds
            // the slider.
            handler.removeCallbacks(hideVolumeRunnable);
        }

        @Override
        public void onUpdatesLocked() {
            DeviceInfo deviceInfo = getCurrentDevice();
            if (deviceInfo != null) {
                deviceInfo.playStatus.volumeLock.setLocked(true);
                deviceInfo.playStatus.volumeLock.markTime();
            }
        }
    };

    /**
     * Asks the parent not to intercept touches on the volume box, so an enclosing scrolling or
     * paging container does not take the slider drag. Returning false lets the touch continue to
     * the target view.
     */
    View.OnTouchListener disallowInterceptListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            v.getParent().requestDisallowInterceptTouchEvent(true);
            return false;
        }
    };

    /**
     * Dragging the time bar locks the shared position and seek state so incoming position reports
     * do not fight the user. The locks are set only when a DLNA channel exists, but they are
     * always released on touch-up.
     */
    SeekBar.OnSeekBarChangeListener timeSeekListener = new SeekBar.OnSeekBarChangeListener() {
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        // Stops updateSeekBar from moving the thumb, then asks the device for fresh position and
        // transport info before locking.
        public void onStartTrackingTouch(SeekBar seekBar) {
            setSeekUpdateEnabled(false);

            DeviceChannel deviceChannel = WAApplication.instance.getDlnaChannel();

            if (deviceChannel != null) {
                deviceChannel.refreshPositionInfo();
                deviceChannel.refreshTransportInfo();

                PlayStatus playStatus = getPlayStatus();
                if (playStatus != null) {
                    playStatus.positionLock.setLocked(true);

                    playStatus.seekLock.setLocked(true);
                }
            }
        }

        // Releasing at the very end of a non-empty track skips to the next one instead of seeking.
        // Example: with max 240, release at 240 calls next(), and release at 120 calls seek(120).
        // The finally block still runs after the catch returns, so the tick text, stored tick
        // time, locks and seekUpdateEnabled are restored even after a failed command.
        public void onStopTrackingTouch(SeekBar seekBar) {
            long position = timeSeekBar.getProgress();
            try {
                DeviceChannel deviceChannel = WAApplication.instance.getDlnaChannel();

                if (deviceChannel != null) {
                    if (position == timeSeekBar.getMax() && position != 0) {
                        deviceChannel.next();
                    } else {
                        deviceChannel.seek((int) position);
                    }

                    deviceChannel.refreshPositionInfo();
                    deviceChannel.refreshTransportInfo();
                }
            } catch (Exception exception) {
                return;
            } finally {
                timeTickText.setText(TimeFormat.formatTime(position));
                PlayStatus playStatus = getPlayStatus();
                setSeekUpdateEnabled(true);
                if (playStatus != null) {
                    playStatus.setTickTime(position);

                    playStatus.seekLock.markTime();
                    playStatus.seekLock.setLocked(false);

                    playStatus.positionLock.setLocked(false);
                }
            }
        }
    };

    /**
     * Despite the name, this sets volume. A device whose role is not "master" is updated only when
     * WAApplication.instance.volumeLocked is false. A master first gives every slave from
     * DeviceManager the same value, locally and through a posted MultiroomApi.setSlaveVolume call,
     * then sets its own volume. An empty slave list only updates the master.
     */
    private void setPlayPosition(final int position) {
        final DeviceInfo master;

        master = getCurrentDevice();

        if (master != null) {
            DeviceChannel deviceChannel = WAApplication.instance.getDeviceChannel();

            int difference = position - master.playStatus.getVolume();

            if (!master.role.equals("master")) {
                if (!WAApplication.instance.volumeLocked) {
                    master.playStatus.setVolume(position);
                    if (deviceChannel != null) {
                        deviceChannel.setVolume(position);
                    }
                }
            } else {
                List<DeviceInfo> slaveDeviceList = DeviceManager.getInstance().getSlaveDevices(master.uuid);

                for (final DeviceInfo slaveDeviceInfo : slaveDeviceList) {
                    slaveDeviceInfo.playStatus.getVolume();
                    slaveDeviceInfo.playStatus.setVolume(position);

                    handler.post(new Runnable() {
                        public void run() {
                            MultiroomApi.setSlaveVolume(master, slaveDeviceInfo, position);
                        }
                    });
                }

                master.playStatus.setVolume(position);
                if (deviceChannel != null) {
                    deviceChannel.setVolume(position);
                }
            }
        }
    }

    /**
     * The only writer of seekUpdateEnabled; it is called from the time-bar listener on touch start
     * and touch end.
     */
    private void setSeekUpdateEnabled(boolean seekUpdateEnabled) {
        this.seekUpdateEnabled = seekUpdateEnabled;
    }

    /**
     * Binds every widget from the inflated layout. setListeners and the update methods dereference
     * most of these without null checks, so each id must exist in frag_iheartradio_play_view.
     */
    public void findViews() {
        collapseButton = (Button) rootView.findViewById(R.id.vcollapse);

        albumImage = (ImageView) rootView.findViewById(R.id.vihr_img);

        sourceImage = (ImageView) rootView.findViewById(R.id.vsource);
        sourceTitleText = (TextView) rootView
                .findViewById(R.id.vsource_title);
        songTimeBox = (RelativeLayout) rootView
                .findViewById(R.id.vsong_timebox);

        shadowImage = (ImageView) rootView.findViewById(R.id.vshadow);
        shadowPercentImage = (ImageView) rootView
                .findViewById(R.id.vshadow_percent);

        backButton = (Button) rootView
                .findViewById(R.id.vbtn_back);
        titleText = (TextView) rootView
                .findViewById(R.id.vtitle);

        imagesLayout = (RelativeLayout) rootView.findViewById(R.id.rl_images);

        timeTickText = (TextView) rootView.findViewById(R.id.vsong_timetick);
        timeTotalText = (TextView) rootView.findViewById(R.id.vsong_timetotal);
        timeSeekBar = (SeekBar) rootView.findViewById(R.id.vseek_time);
        modeButton = (ImageView) rootView.findViewById(R.id.vsong_mode);
        prevButton = (ImageView) rootView.findViewById(R.id.vsong_prev);
        playButton = (ImageView) rootView.findViewById(R.id.vsong_play);
        nextButton = (ImageView) rootView.findViewById(R.id.vsong_next);
        moreButton = (ImageView) rootView.findViewById(R.id.vsong_more);
        contentLayout = (LinearLayout) rootView.findViewById(R.id.vcontent);

        singerNameText = (TextView) rootView.findViewById(R.id.vsinger_name);
        songNameText = (TextView) rootView.findViewById(R.id.vsong_name);
        volumeBox = (LinearLayout) rootView.findViewById(R.id.vvolbox);
        volumeBar = (ImageView) rootView.findViewById(R.id.vvolume_bar);
        volumeSeekBar = (SeekBar) rootView.findViewById(R.id.vseek_vol);
        favoriteButton = (ImageView) rootView.findViewById(R.id.vfavorite);
        songListButton = (ImageView) rootView.findViewById(R.id.vsong_list);
    }

    /**
     * Must run after findViews. A single clickListener handles all nine click targets, and both
     * seek bars get their own listeners.
     */
    public void setListeners() {
        collapseButton.setOnClickListener(clickListener);
        moreButton.setOnClickListener(clickListener);
        nextButton.setOnClickListener(clickListener);
        playButton.setOnClickListener(clickListener);
        prevButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
        contentLayout.setOnClickListener(clickListener);
        songListButton.setOnClickListener(clickListener);
        favoriteButton.setOnClickListener(clickListener);

        timeSeekBar.setOnSeekBarChangeListener(timeSeekListener);
        volumeSeekBar
                .setOnSeekBarChangeListener(new SeekBarChangeAdapter(dragListener));

        // Consumes every touch that no child handled, so touches on empty areas of the play screen
        // do not reach views underneath it.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        volumeBox.setOnTouchListener(disallowInterceptListener);

        // Waits for the first layout, sizes the album image from the measured imagesLayout height,
        // then removes itself. viewHeight starts at -1 so the sizing runs only once per listener.
        // removeOnGlobalLayoutListener needs API level 16 or higher.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    int viewHeight = -1;

                    @Override
                    public void onGlobalLayout() {
                        if (viewHeight == -1) {
                            viewHeight = imagesLayout.getHeight();
                            adjustAlbumSize(viewHeight);
                            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                });
    }

    /**
     * Makes the album image square, with each side 0.8333333 of the container height cut to an
     * int. Example: a 600 px high container gives a cover about 500 px on each side.
     */
    private void adjustAlbumSize(int viewHeight) {
        RelativeLayout.LayoutParams rlp2 = (RelativeLayout.LayoutParams) albumImage
                .getLayoutParams();
        rlp2.height = (int) (0.8333333f * viewHeight);
        rlp2.width = rlp2.height;

        albumImage.setLayoutParams(rlp2);
    }

    public void initView() {
        applyBackButtonStyle();
    }

    /**
     * With the flag set, the text back button becomes a drawable-only button.
     */
    private void applyBackButtonStyle() {
        if (AppFlags.useImageBackButton) {
            backButton.setText("");
            backButton.setBackground(getResources().getDrawable(R.drawable.play_home_back_select));
        }
    }

    /**
     * Shows the title, or an empty string when it is empty. When the source is empty and the play
     * medium is empty, "UNKNOWN" or "NONE", the source icon, favorite and song-list buttons are
     * made INVISIBLE, which keeps their layout space. The artist text is set as given.
     */
    private void updateTrackInfo(PlayStatus deviceInfoExt, String from) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        /**
         * 歌名
         */
        if (songNameText != null) {
            String name = deviceInfoExt.albumInfo.title;
            if (TextUtils.isEmpty(name)) {
                name = "";
            }
            songNameText.setText(name);

            if (StringUtils.isEmpty(deviceInfoExt.getSource())
                    && (StringUtils.isEmpty(deviceInfoExt.getPlayMedium())
                    || deviceInfoExt.getPlayMedium().equals("UNKNOWN")
                    || deviceInfoExt.getPlayMedium().equals("NONE"))) {
                sourceImage.setVisibility(View.INVISIBLE);
                favoriteButton.setVisibility(View.INVISIBLE);
                songListButton.setVisibility(View.INVISIBLE);
            } else {
                sourceImage.setVisibility(View.VISIBLE);
                favoriteButton.setVisibility(View.VISIBLE);
                songListButton.setVisibility(View.VISIBLE);
            }
        }

        if (singerNameText != null) {
            String source = deviceInfoExt.getSource();
            String subStatus = deviceInfoExt.albumInfo.artist;

            singerNameText.setText(subStatus);
        }
    }

    /**
     * Derives the shown position and total from the status. When position equals total, including
     * both 0, the tick already on screen is used instead. If the shown tick and total texts match,
     * both become 0. Otherwise the shown tick is parsed, and kept and written back only if it is
     * more than 1 below total. Example: total 180 and shown tick 100 gives 100. A shown tick of
     * 179 gives 0 and 0.
     */
    private void updateSeekBar(PlayStatus deviceInfoExt) {
        long shownTotal = 0;

        if (deviceInfoExt == null || timeTotalText == null || timeTickText == null || timeSeekBar == null) {
            return;
        }

        long position = deviceInfoExt.getPosition();
        long total = deviceInfoExt.getDuration();

        String curString = timeTickText.getText().toString();
        String totalString = timeTotalText.getText().toString();

        // position equal to duration: fall back to the tick time already shown
        if (position == total) {
            if (curString.trim().equals(totalString.trim())) {
                total = position = 0;
            } else {
                position = TimeFormat.parseTime(curString);
                if (position + 1 < total) {
                    deviceInfoExt.setPosition(position);
                } else {
                    total = position = 0;
                }
            }
        }

        // A position past the total resets the position to 0 and leaves shownTotal at 0. The bar
        // max is therefore 0 for inconsistent data.
        if (position > total) {
            position = 0;
        } else {
            shownTotal = total;
        }

        totalString = TimeFormat.formatDuration(shownTotal);
        timeTotalText.setText(totalString);

        timeSeekBar.setMax((int) (shownTotal));

        curString = TimeFormat.formatTime(position);
        timeTickText.setText(curString);

        // Skips the update while the user is dragging. A thumb 1 or 2 units ahead of the new
        // position is left alone. Example: progress 101 and position 100 gives delta 1 and no
        // change, while progress 97 gives delta -3 and the thumb moves to 100.
        if (seekUpdateEnabled) {
            int delta = (int) (timeSeekBar.getProgress() - position);

            boolean notToUpdateSeekBar = delta > 0 && delta <= 2;

            if (!notToUpdateSeekBar) {
                timeSeekBar.setProgress((int) (position));
            }
        }
    }

    /**
     * Mirrors the status volume onto the slider. setProgress does not count as a user change, so
     * the drag listener does not send it back to the device.
     */
    private void updateVolume(PlayStatus deviceInfo_Ext) {
        if (volumeSeekBar != null) {
            volumeSeekBar.setProgress(deviceInfo_Ext.getVolume());
        }
    }

    /**
     * Always enables the time bar first. For RADIO-NETWORK or STATION-NETWORK with an iHeart
     * source, only play and next stay enabled; mode, prev, favorite and the song list end
     * disabled. Any other play medium disables every control button. Those two media with a
     * non-iHeart source leave the buttons as they were. getPlayMedium must not return null here.
     */
    private void updateControlButtons(PlayStatus t) {
        if (t != null) {
            String playmedium = t.getPlayMedium();

            timeSeekBar.setEnabled(true);

            if (!playmedium.equals("RADIO-NETWORK")) {
                if (playmedium.equals("STATION-NETWORK")) {
                    String source = t.getSource();
                    if (source != null && source.contains("iHeartRadio")) {
                        modeButton.setEnabled(false);
                        prevButton.setEnabled(false);
                        playButton.setEnabled(true);

                        favoriteButton.setEnabled(false);
                        nextButton.setEnabled(true);

                        songListButton.setEnabled(true);
                        songListButton.setEnabled(false);
                    }
                } else {
                    modeButton.setEnabled(false);
                    prevButton.setEnabled(false);
                    nextButton.setEnabled(false);
                    playButton.setEnabled(false);

                    favoriteButton.setEnabled(false);
                    songListButton.setEnabled(false);
                }
            } else {
                String source = t.getSource();
                if (source != null && source.contains("iHeartRadio")) {
                    modeButton.setEnabled(false);
                    prevButton.setEnabled(false);
                    playButton.setEnabled(true);

                    favoriteButton.setEnabled(false);
                    nextButton.setEnabled(true);

                    songListButton.setEnabled(true);
                    songListButton.setEnabled(false);
                }
            }
        }
    }

    /**
     * For new iHeart playback the source title is the album name, with " Radio" added for custom
     * radio. Example: album "Rock" becomes "Rock Radio". The icon is chosen by getSourceIcon for
     * every source.
     */
    private void updateSourceIcon(PlayStatus t) {
        if (sourceImage == null) {
            return;
        }

        if (t == null) {
            return;
        }

        if (t.isNewIHeartRadio()) {
            String value = t.albumInfo.album;
            if (t.isIHeartCustomRadio()) {
                value += " Radio";
            }
            sourceTitleText.setText(value);
        }

        int sourceIconID = getSourceIcon(t);
        sourceImage.setBackgroundResource(sourceIconID);
    }

    /**
     * Only PLAYING selects a play drawable, with an iHeart playlist variant. STOPPED,
     * PAUSED_PLAYBACK, any other value, empty, null, or a missing status or button all select the
     * paused drawable. The prev and next icons are refreshed only when the state is non-empty.
     */
    private void updatePlayButton(PlayStatus t) {
        if (t == null || playButton == null) {
            setPlayIcon(R.drawable.select_icon_playtrl_cvtpaused);
            return;
        }

        String playStatus = t.getPlayState();

        if (playStatus != null && playStatus.length() > 0) {
            if (playStatus.equals("STOPPED")) {
                setPlayIcon(R.drawable.select_icon_playtrl_cvtpaused);
            } else if (playStatus.equals("PLAYING")) {
                if (t.isIHeartPlaylist()) {
                    setPlayIcon(R.drawable.select_icon_playctrl_niheartradio_cvtplay);
                } else {
                    setPlayIcon(R.drawable.select_icon_playtrl_cvtplay);
                }
            } else if (playStatus.equals("PAUSED_PLAYBACK")) {
                setPlayIcon(R.drawable.select_icon_playtrl_cvtpaused);
            } else {
                setPlayIcon(R.drawable.select_icon_playtrl_cvtpaused);
            }

            setPrevIcon(R.drawable.select_icon_playtrl_cvtprev);
            updateNextButton(t);
        } else {
            setPlayIcon(R.drawable.select_icon_playtrl_cvtpaused);
        }
    }

    /**
     * The iHeart playlist gets its own next drawable; every other source uses the common one.
     */
    private void updateNextButton(PlayStatus t) {
        if (t.isIHeartPlaylist()) {
            setNextIcon(R.drawable.select_icon_playctrl_niheartradio_next);
        } else {
            setNextIcon(R.drawable.select_icon_playtrl_cvtnext);
        }
    }

    /**
     * Clears the cover only when title, artist and album are all empty. Otherwise it loads
     * albumArtUri, which may itself be empty or null.
     */
    private void updateAlbumCover(PlayStatus t) {
        if (TextUtils.isEmpty(t.albumInfo.title) && TextUtils.isEmpty(t.albumInfo.artist) && TextUtils.isEmpty(t.albumInfo.album)) {
            clearAlbumCover();
        } else {
            loadAlbumCover(t.albumInfo.albumArtUri);
        }
    }


    /**
     * Favorite state exists only for new iHeart playback. syncFavorite(false) reads the state
     * without changing it.
     */
    private void refreshFavorite(PlayStatus playStatus) {
        if (playStatus == null) return;

        if (playStatus.isNewIHeartRadio()) {
            syncFavorite(false);
        }
    }

    /**
     * Playlists hide the time box but keep its space. Custom radio shows the box, disables the bar
     * and makes its thumb fully transparent (alpha 0). All other playback shows an enabled bar
     * with an opaque thumb (255). This runs after updateControlButtons and overrides its enabled
     * state.
     */
    private void updateTimeBoxVisibility(PlayStatus deviceInfoExt) {
        if (deviceInfoExt.isIHeartPlaylist()) {
            songTimeBox.setVisibility(View.INVISIBLE);
        } else if (deviceInfoExt.isIHeartCustomRadio()) {
            songTimeBox.setVisibility(View.VISIBLE);

            timeSeekBar.setEnabled(false);
            timeSeekBar.getThumb().setAlpha(0);
        } else {
            songTimeBox.setVisibility(View.VISIBLE);
            timeSeekBar.setEnabled(true);
            timeSeekBar.getThumb().setAlpha(255);
        }
    }

    /**
     * Needs a current device whose album info is an IHeartLiveStation. When stored user info has
     * both a session id and an account name, it toggles the favorite or refreshes it from the
     * cache and then the server. Otherwise it fetches user info. An "Auto_Define" status stores
     * and saves it, then runs again with the stored info. "not login" and "action timeout" call
     * showLoading with false. A failed fetch shows the button as not liked and disabled.
     */
    private void syncFavorite(final boolean toggle) {
        final DeviceInfo device = getCurrentDevice();
        if (device == null || device.playStatus == null) {
            return;
        }

        if (!(device.playStatus.albumInfo instanceof IHeartLiveStation)) {
            return;
        }

        IHeartUserInfo userInfo = null;
        userInfo = device.iheartUserInfo;
        if (userInfo != null && !StringUtils.isEmpty(userInfo.sessionId) && !StringUtils.isEmpty(userInfo.accountName)) {
            Log.i("IHEART_NEW", "1. 保存了盒子用户信息");
            if (toggle) {
                toggleFavorite();
            } else {
                refreshFavoriteState(true, true);
            }
        } else {
            Log.i("IHEART_NEW", "1. 没有保存盒子用户信息");
            IHeartRadioManager.getInstance().fetchUserInfo(device, "iHeartRadio", new IHeartRadioManager.IHeartUserInfoCallback() {
                @Override
                public void onSuccess(final IHeartUserInfo userInfo) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (userInfo.status.equals("Auto_Define")) {
                                    device.iheartUserInfo = userInfo;
                                    savePresetUser(device, userInfo);
                                    syncFavorite(toggle);
                                } else if (userInfo.status.equals("not login")) {
                                    WAApplication.instance.showLoading(getActivity(), false, null);
                                } else if (userInfo.status.equals("action timeout")) {
                                    WAApplication.instance.showLoading(getActivity(), false, null);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onFailure(Throwable ex) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                updateFavoriteButton(false, false);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Saves only profile id, account name, session id and the explicit-content flag, copied into a
     * new object and keyed by the device uuid.
     */
    private void savePresetUser(DeviceInfo deviceInfo, IHeartUserInfo userInfo) {
        String deviceId = deviceInfo.uuid;

        IHeartUserInfo tmp = new IHeartUserInfo();
        tmp.profileId = userInfo.profileId;
        tmp.accountName = userInfo.accountName;
        tmp.sessionId = userInfo.sessionId;
        tmp.explicitContent = userInfo.explicitContent;

        AccountManager.getInstance().saveUserInfo(tmp, deviceId);
    }

    /**
     * The local pass paints the button at once from the cached favorite list. The server pass
     * reloads favorites and then reads the cache again rather than the returned list, so the
     * button reflects what the cache holds after the request. Both passes enable the button; a
     * failed server request leaves it as the local pass set it.
     */
    private void refreshFavoriteState(boolean inLocalCache, boolean inServer) {
        final PlayStatus status = getPlayStatus();
        if (status == null) {
            return;
        }

        if (!(status.albumInfo instanceof IHeartLiveStation)) {
            return;
        }

        final IHeartLiveStation station = (IHeartLiveStation) status.albumInfo;

        if (inLocalCache) {
            List<FavoriteItem> tmp = IHeartRequests.getCachedFavorites(status.getDeviceUuid());
            boolean liked = isInFavorites(station.stationId, tmp);
            updateFavoriteButton(liked, true);
        }

        if (inServer) {
            IHeartRequests.getFavoriteStations(status.getDeviceUuid(), 999, 0, false, new IHeartRequests.ListCallback<FavoriteItem>() {
                @Override
                public void onSuccess(List<FavoriteItem> t, boolean hasNextPage) {
                    List<FavoriteItem> tmp = IHeartRequests.getCachedFavorites(status.getDeviceUuid());
                    boolean liked = isInFavorites(station.stationId, tmp);
                    updateFavoriteButton(liked, true);
                }

                @Override
                public void onFailure(Throwable throwable) {

                }
            });
        }
    }

    /**
     * Reads the liked state from the cached list only. A liked station goes to a delete
     * confirmation, and any other station is added directly.
     */
    private void toggleFavorite() {
        PlayStatus status = getPlayStatus();
        if (status == null) {
            return;
        }

        if (!(status.albumInfo instanceof IHeartLiveStation)) {
            return;
        }

        IHeartLiveStation station = (IHeartLiveStation) status.albumInfo;

        List<FavoriteItem> tmp = IHeartRequests.getCachedFavorites(status.getDeviceUuid());
        boolean liked = isInFavorites(station.stationId, tmp);


        if (liked) {
            showDeleteDialog(station);
        } else {
            addFavorite(station);
        }
    }

    /**
     * Linear search by station id that skips null entries. A null or empty list gives false.
     * stationId is the receiver of equals, so it must not be null.
     */
    private boolean isInFavorites(String stationId, List<FavoriteItem> tmp) {

        if (tmp != null && tmp.size() != 0) {
            for (int i = 0; i < tmp.size(); i++) {
                FavoriteItem item = tmp.get(i);
                if (item == null) {
                    continue;
                }

                if (stationId.equals(item.stationId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Always posted to the handler, so callers on request threads can use it. The liked flag picks
     * the favorite or unfavorite drawable, and clickable sets the button's enabled state.
     */
    private void updateFavoriteButton(final boolean liked, final boolean clickable) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                favoriteButton.setEnabled(clickable);
                if (liked) {
                    showFavoriteIcon(R.drawable.select_niheartradio_favorite, 1);
                } else {
                    showFavoriteIcon(R.drawable.select_niheartradio_unfavorite, 0);
                }
            }
        });
    }

    /**
     * A two-button dialog that cannot be dismissed by touching outside. Cancel enables the
     * favorite button again. Yes checks the cache again before deleting, so a station no longer in
     * the list is not deleted.
     */
    private void showDeleteDialog(final IHeartLiveStation station) {
        final MessageDialog dialog = new MessageDialog(getActivity(), R.style.CustomDialog);
        dialog.show();
        dialog.setTitle("");
        dialog.setMessage(StringResources.getString("playview_Are_you_sure_you_want_to_delete_this_preset_"));
        dialog.setCancelTextAndColor(StringResources.getString("playview_No"), ThemeColors.accentPrimary);
        dialog.setOptionTextAndColor(StringResources.getString("playview_Yes"), ThemeColors.accentPrimary);
        dialog.setTwoButtonMode(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setActionListener(new MessageDialog.DialogActionListener() {

            @Override
            public void onCancel() {
                dialog.dismiss();
                favoriteButton.setEnabled(true);
            }

            @Override
            public void onOption() {
                PlayStatus status = getPlayStatus();
                List<FavoriteItem> tmp = IHeartRequests.getCachedFavorites(status.getDeviceUuid());
                boolean liked = isInFavorites(station.stationId, tmp);

                if (liked) {
                    deleteFavorite(station);
                }

                dialog.dismiss();

            }
        });
    }

    /**
     * Created on first use and reused for every add request.
     */
    AddFavoriteCallback addFavoriteCallback = null;

    /**
     * Picks the request by station type, upper-cased, checking LIVE, then CUSTOM, then PODCAST.
     * Example: "custom" matches CUSTOM and calls addFavorite. A type matching none of them sends
     * no request.
     */
    private void addFavorite(final IHeartLiveStation station) {
        if (addFavoriteCallback == null) {
            addFavoriteCallback = new AddFavoriteCallback();
        }
        if (station.stationType.toUpperCase().contains("LIVE")) {
            IHeartRequests.addFavoriteLive(station.stationId, addFavoriteCallback);
        } else if (station.stationType.toUpperCase().contains("CUSTOM")) {
            IHeartRequests.addFavorite("", station.stationId, addFavoriteCallback);
        } else if (station.stationType.toUpperCase().contains("PODCAST")) {
            IHeartRequests.addFavorite("", station.stationId, addFavoriteCallback);
        }
    }

    /**
     * Both outcomes show a toast and reload favorites from the server, which also enables the
     * button again. On success, "iHeartRadio Favorite changed" is broadcast so other listeners can
     * reload.
     */
    class AddFavoriteCallback extends HttpClient.Callback {
        @Override
        public void onSuccess2(Object data) {
            WAApplication.instance.showToast(getActivity(), true, StringResources.getString("playview_Station_added_to_your_Favorite_Stations"));
            refreshFavoriteState(false, true);

            WAApplication.instance.sendBroadcast(new Intent("iHeartRadio Favorite changed"));
        }

        @Override
        public void onError2(Exception error) {
            WAApplication.instance.showToast(getActivity(), true, StringResources.getString("playview_Add_fail"));
            refreshFavoriteState(false, true);
        }
    }

    DeleteFavoriteCallback deleteFavoriteCallback;

    private void deleteFavorite(final IHeartLiveStation station) {
        String deleteId = "";

        if (station.stationType.toUpperCase().contains("LIVE")) {
            deleteId = "";
        } else if (station.stationType.toUpperCase().contains("CUSTOM")) {
            deleteId = "";
        } else if (station.stationType.toUpperCase().contains("PODCAST")) {
            deleteId = "";
        }
        if (StringUtils.isEmpty(deleteId)) {
            return;
        }

        if (deleteFavoriteCallback == null) {
            deleteFavoriteCallback = new DeleteFavoriteCallback();
        }
        IHeartRequests.deleteFavorite(deleteId, station.stationId, deleteFavoriteCallback);
    }

    /**
     * Mirrors AddFavoriteCallback with delete messages. On success it refreshes from the server
     * and broadcasts "iHeartRadio Favorite changed".
     */
    class DeleteFavoriteCallback extends HttpClient.Callback {

        @Override
        public void onSuccess2(Object data) {
            WAApplication.instance.showToast(getActivity(), true, StringResources.getString("playview_Station_deleted_from_your_Favorite_Stations"));
            refreshFavoriteState(false, true);
            WAApplication.instance.sendBroadcast(new Intent("iHeartRadio Favorite changed"));
        }

        @Override
        public void onError2(Exception error) {
            WAApplication.instance.showToast(getActivity(), true, StringResources.getString("preset_Delete_fail"));
            refreshFavoriteState(false, true);
        }
    }

    /**
     * Options opens ExplicitContentFragment in R.id.vfrag and disables the play view. That step
     * casts the host to MusicContentPagersActivity, so another host would throw
     * ClassCastException. Cancel only dismisses the dialog.
     */
    private void showExplicitDialog(String title, String message, String cancel, String option) {
        DialogHelper.showConfirmDialog(getActivity(), title, message, cancel, option, new MessageDialog.DialogActionListener() {

            @Override
            public void onCancel() {
                DialogHelper.dismissDialog();
            }

            @Override
            public void onOption() {
                ExplicitContentFragment exp = new ExplicitContentFragment();
                FragmentUtils.addFragment(getActivity(), R.id.vfrag, exp, true);

                ((MusicContentPagersActivity) getActivity()).setPlayViewEnabled(false);
                DialogHelper.dismissDialog();
            }
        });
    }

    /**
     * Resource ids that are zero or negative are ignored here and again in applyBackground, which
     * also skips a null button.
     */
    private void showFavoriteIcon(int iResId, int i) {
        if (iResId > 0) {
            setFavoriteIcon(iResId, i);
        }
    }

    /**
     * Shared by every icon setter below. Icons are set as backgrounds, not image sources.
     */
    private void applyBackground(int iResId, View button) {
        if (iResId > 0 && button != null) {
            button.setBackgroundResource(iResId);
        }
    }

    private void setFavoriteIcon(int iResId, int i) {
        applyBackground(iResId, favoriteButton);
    }

    private void setMoreIcon(int iResId) {
        applyBackground(iResId, moreButton);
    }

    private void setPlayIcon(int iResId) {
        applyBackground(iResId, playButton);
    }

    private void setPrevIcon(int iResId) {
        applyBackground(iResId, prevButton);
    }

    private void setNextIcon(int iResId) {
        applyBackground(iResId, nextButton);
    }

    private void setModeIcon(int iResId) {
        applyBackground(iResId, modeButton);
    }

    /**
     * Reads WAApplication.instance.currentDevice anew on each call, so a device switch takes
     * effect on the next call. Returns null when there is no current device.
     */
    private PlayStatus getPlayStatus() {
        DeviceInfo d = WAApplication.instance.currentDevice;

        PlayStatus t = null;
        if (d != null) {
            t = d.playStatus;
        }

        return t;
    }

    private DeviceInfo getCurrentDevice() {
        return WAApplication.instance.currentDevice;
    }

    /**
     * Any source containing "iHeartRadio" gets the iHeart source drawable. A null or other source
     * gets the DLNA drawable.
     */
    private int getSourceIcon(PlayStatus deviceInfoExt) {
        int sourceIconID = -1;

        String source = deviceInfoExt.getSource();

        if (source != null && source.contains("iHeartRadio")) {
            sourceIconID = R.drawable.sourcemanage_sourcehome_008_selected;
        } else {
            sourceIconID = R.drawable.icon_source_type_dlna;
        }

        return sourceIconID;
    }

    /**
     * Called on whatever thread notifies the observer, so every view change is posted to the
     * handler. The PlayStatus is captured at notification time. Non-UpdateEvent data and a missing
     * status are ignored. Both cover types are also ignored, while any type not matched explicitly
     * causes a full repaint.
     */
    @Override
    public void update(final Observable observable, Object data) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (handler == null) {
            return;
        }

        final PlayStatus deviceInfoExt = getPlayStatus();

        if (deviceInfoExt == null) {
            Log.e("vfrag", "deviceInfoExt==>null ");
            return;
        }

        if (!(data instanceof UpdateEvent)) {
            return;
        }

        UpdateEvent t = (UpdateEvent) data;

        UpdateType type = t.getType();

        if (type.equals(UpdateType.TYPE_UPDATE_ALBUMINFO)) {
            handler.post(new Runnable() {
                public void run() {
                    updateTrackInfo(deviceInfoExt, "from onUpdate");
                }
            });
        } else if (type.equals(UpdateType.TYPE_UPDATE_SEEKTIME)) {
            handler.post(new Runnable() {
                public void run() {
                    updateSeekBar(deviceInfoExt);
                }
            });
        } else if (type.equals(UpdateType.TYPE_UPDATE_PLAYSTATUS)) {
            handler.post(new Runnable() {
                public void run() {
                    updatePlayButton(deviceInfoExt);
                }
            });
        } else if (type.equals(UpdateType.TYPE_UPDATE_VOLUME)) {
            handler.post(new Runnable() {
                public void run() {
                    updateVolume(deviceInfoExt);
                }
            });
        } else if (type.equals(UpdateType.TYPE_UPDATE_ALIAS)) {
            // Besides the local title, other headers are told to refresh their alias through the
            // "ct header alias" and "bottom alias" broadcasts.
            handler.post(new Runnable() {
                public void run() {
                    updateTitle();

                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.sendBroadcast(new Intent("ct header alias"));

                        activity.sendBroadcast(new Intent("bottom alias"));
                    }
                }
            });
        } else if (!type.equals(UpdateType.TYPE_UPDATE_COVER_COMMON_BLURBG) && !type.equals(UpdateType.TYPE_UPDATE_COVER)) {
            handler.post(new Runnable() {
                public void run() {
                    Log.i("IHeartRadioPlayView", "update updateUIAll");
                    updateUIAll("update");
                }
            });
        }
    }

    class AlbumBlurThread extends Thread {
        private Bitmap bitmap;

        AlbumBlurThread(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        @TargetApi(17)
        public void run() {
            super.run();
            if (bitmap != null && getActivity() != null) {
                Bitmap thumbBmp = BitmapBlur.blur(bitmap, getActivity());
                updateShadowBitmap(thumbBmp);
            }
        }
    }

    /**
     * Skips the load when the uri equals the one last requested; a null uri always loads. Clearing
     * imageLoaded allows a later clearAlbumCover to run. Both callbacks check that their uri is
     * still the latest. Example: if A is requested and then B, a late result for A is dropped.
     */
    private void loadAlbumCover(final String uri) {
        if (!(uri != null && uri.equals(defaultImageName))) {
            imageLoaded = false;
            defaultImageName = uri;

            ImageLoadConfig config = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                    .setSkipMemoryCache(false)
                    .setAsBitmap(true)
                    .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                    .setPlaceHolderResId(R.drawable.global_album_default)
                    .setErrorResId(R.drawable.global_album_default)
                    .build();

            final ImageView albumView = albumImage;
            GlideMgtUtil.loadBitmap(getActivity().getApplicationContext(), uri, config, new BitmapLoadingListener() {
                @Override
                public void onSuccess(Bitmap bitmap) {
                    if (TextUtils.equals(uri, defaultImageName)) {
                        showAlbumBitmap(bitmap, albumView);
                        new AlbumBlurThread(bitmap).start();
                    }
                }

                @Override
                public void onError() {
                    if (TextUtils.equals(uri, defaultImageName)) {
                        showAlbumBitmap(null, albumView);
                        updateShadowBitmap((Bitmap) null);
                    }
                }
            });
        }
    }

    /**
     * setBlurBitmap runs at once on the calling thread. The ImageView change is posted, and a null
     * bitmap shows the default album drawable.
     */
    private void showAlbumBitmap(final Bitmap bitmap, final ImageView albumView) {
        if (albumView == null || getActivity() == null) {
            return;
        }

        setBlurBitmap(bitmap);

        handler.post(new Runnable() {
            public void run() {
                if (bitmap == null) {
                    DefaultImageHelper.setDefaultImage(albumView, getActivity(), R.drawable.global_album_default);
                } else {
                    albumView.setImageBitmap(bitmap);
                }
            }
        });
    }

    /**
     * Returns silently when detached or before the shadow view exists. The view change is posted,
     * but setCoverBitmap runs directly on the caller's thread.
     */
    private void updateShadowBitmap(final Bitmap bitmap) {
        if (!(getActivity() == null || handler == null || shadowImage == null)) {
            handler.post(new Runnable() {
                public void run() {
                    if (bitmap == null) {
                        DefaultImageHelper.setDefaultImage(shadowImage, getActivity(), R.drawable.icon_playtrl_i_bg);
                    } else {
                        shadowImage.setImageBitmap(bitmap);
                    }
                }
            });

            setCoverBitmap(bitmap);
        }
    }

    /**
     * Writes normalized values back into the status: mode 3 becomes 2 and shows the shuffle
     * drawable, and any value outside 0 to 3 becomes 0 and shows the loop-list drawable.
     */
    private void updateModeButton(PlayStatus t) {
        if (modeButton == null) {
            return;
        }

        switch (t.getPlayMode()) {
            case 0:
                setModeIcon(R.drawable.select_icon_playtrl_cvtlooplist);
                break;
            case 1:
                setModeIcon(R.drawable.select_icon_playtrl_cvtloopsingle);
                break;
            case 2:
                setModeIcon(R.drawable.select_icon_playtrl_cvtshuffle);
                break;
            case 3:
                t.setPlayMode(2);
                setModeIcon(R.drawable.select_icon_playtrl_cvtshuffle);
                break;
            default:
                t.setPlayMode(0);
                setModeIcon(R.drawable.select_icon_playtrl_cvtlooplist);
        }
    }

    /**
     * Runs once until the next loadAlbumCover resets imageLoaded. Resetting defaultImageName means
     * a later load of the previous uri is not skipped. The cover and shadow defaults are posted,
     * and the cover bitmap is cleared directly.
     */
    private void clearAlbumCover() {
        if (!imageLoaded) {
            imageLoaded = true;
            defaultImageName = "";

            final ImageView imageView = albumImage;
            handler.post(new Runnable() {
                public void run() {
                    if (imageView != null) {
                        imageView.setImageResource(R.drawable.global_album_default);
                    }

                    DefaultImageHelper.setDefaultImage(shadowImage, getActivity(),
                            R.drawable.icon_playtrl_i_bg);

                }
            });
            setCoverBitmap((Bitmap) null);
        }
    }

}
