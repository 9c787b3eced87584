/*
 * A full-screen now-playing fragment for the current device when its play status reports the
 * "ALEXA" or "ALEXA_PANDORA" source style (isAlexaOrPandora). It shows the title, artist, radio
 * name, cover art with a blurred backdrop, the track-position bar, the volume slider and the
 * transport buttons. Updates arrive from two places that feed the same refresh methods: local
 * broadcasts caught by a receiver that lives from onResume to onPause, and UpdateNotifier events
 * that arrive through the Observer callback and are posted onto the handler. Every refresh reads
 * the shared WAApplication.instance.currentDevice afresh. updateUIAll is the full repaint, and its
 * call order matters because coverState chooses both the cover target and whether the rotation
 * runs. User input goes back out through DeviceChannel controllers and MultiroomApi, and the local
 * PlayStatus is updated at once so the screen does not wait for the device.
 */
package com.galsaza.view.pagesmsccenter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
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

import com.utils.glide.BitmapLoadingListener;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.views.view.CircleImageView;
import com.views.view.images.BitmapBlur;
import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.api.MultiroomApi;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.PlayStatus;
import com.galsaza.model.TimeFormat;
import com.galsaza.model.event.UpdateEvent;
import com.galsaza.model.event.UpdateNotifier;
import com.galsaza.model.event.UpdateType;
import com.galsaza.model.language.LanguageDetail;
import com.galsaza.service.DeviceChannel;
import com.galsaza.service.DeviceManager;
import com.galsaza.service.volume.PlayerEventListener;
import com.galsaza.service.volume.SeekBarChangeAdapter;
import com.galsaza.utils.DeviceLocale;
import com.galsaza.utils.statusbar.StatusBarHelper;
import com.galsaza.view.alarm.util.StringUtils;
import com.galsaza.view.pagesmsccontent.BottomPlayFragment;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.images.DefaultImageHelper;
import app.core.AppConfig;
import app.core.AppFlags;
import app.core.ThemeColors;

import java.util.Observable;
import java.util.Observer;

/**
 * View fields are looked up again on every onCreateView from a rootView that is kept across view
 * re-creation, so they keep pointing into that same inflated tree.
 */
public class AlexaPlayView extends BaseImageFragment implements Observer {
    private RelativeLayout songTimeBox;
    private TextView timeTickView;
    private TextView timeTotalView;
    private SeekBar seekTimeBar;
    private ImageView modeButton;
    private ImageView moreButton;
    private ImageView prevButton;
    private ImageView nextButton;
    private ImageView playButton;
    private SeekBar volumeSeekBar;
    private LinearLayout volumeBox;
    private ImageView volumeBarImage;
    private LinearLayout contentLayout;
    /**
     * Inflated once and reused, so a later onCreateView returns the same tree with its current
     * state instead of building a fresh layout.
     */
    private View rootView;

    private ImageView shadowImage;
    private ImageView shadowPercentImage;

    private Button backButton;
    private Button collapseButton;
    private TextView titleView;
    private ImageView subsourceView;
    private ImageView favoriteView;
    private ImageView songListView;

    private TextView songNameView;
    private TextView singerNameView;
    private RelativeLayout coverContainer = null;
    private CircleImageView rotateCoverView = null;
    private CircleImageView circleImageView = null;
    private ImageView ihrImageView = null;
    private TextView radioNameView = null;
    Resources resources = null;
    /**
     * The handleMessage override only passes to super; the handler is used for post and
     * postDelayed, running UI work and the 5-second volume-box timeout on the thread that created
     * the fragment.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    boolean receiverRegistered = false;

    /**
     * Handles the local update broadcasts registered in onResume, splitting them into cheap
     * partial refreshes (tick, volume) and a full updateUIAll for everything else.
     */
    BroadcastReceiver updateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A static flag read from BottomPlayFragment; while it is set, this receiver ignores
            // every action, including the volume-bar hide request.
            if (BottomPlayFragment.isVolumeBarShown) {
                return;
            }

            // These action strings must match the filter registered in onResume() character for
            // character, including the trailing spaces.
            if (action.equals("alexa pandora skip limit")) {
                // The skip-limit hint is shown only when the broadcast's uuid matches the device
                // on screen, so hints meant for other rooms are dropped.
                DeviceInfo deviceInfo = WAApplication.instance.currentDevice;

                String message = intent.getStringExtra("skip_limit_hint");
                String uuid = intent.getStringExtra("uuid");
                if (uuid != null && deviceInfo != null
                        && uuid.equals(deviceInfo.uuid)) {
                    if (message != null) {
                        WAApplication.instance.showHint(getActivity(), true, message);
                    }
                }
            } else if (action.equals("play controller volume bar hide")) {
                // Returns at once because hiding the box needs no play status and should not
                // trigger a repaint.
                hideVolumeBox();
                return;
            } else if (action.equals("volume button open and update infos")) {
                return;
            }

            // The skip-limit branch does not return, so after showing the hint it reaches this
            // point and ends in a full updateUIAll.
            PlayStatus playStatus = getPlayStatus();
            if (playStatus == null) {
                Log.e("vfrag", "deviceInfoExt==>null ");
                return;
            }

            // Only the tick and volume actions get targeted updates; any other registered action,
            // such as album cover or play mode, repaints the whole view.
            if (action.equals("tick time update ")) {
                updateSeekBar(playStatus);
            } else if (action.equals("volume update ")) {
                updateVolume(playStatus);
            } else {
                Log.i("IHeartRadioPlayView", "BroadcastReceiver updateUIAll");
                updateUIAll("BroadcastReceiver");
            }
        }
    };

    /**
     * Stops the parent container from taking over the gesture while the volume slider is dragged;
     * returning false lets the touched view still handle the event itself.
     */
    View.OnTouchListener volumeBoxTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            v.getParent().requestDisallowInterceptTouchEvent(true);
            return false;
        }
    };

    /**
     * Scheduled 5000 ms after the volume box opens or a volume drag ends; callers remove it first
     * so an older timer cannot close a box that was just reopened.
     */
    Runnable hideVolumeBoxTask = new Runnable() {
        @Override
        public void run() {
            volumeBox.setVisibility(View.GONE);
            setMoreIcon(R.drawable.select_icon_playtrl_cvtmore_vol);
        }
    };

    /**
     * Wrapped in SeekBarChangeAdapter for the volume slider. Each value change is sent straight to
     * the device through seekToPosition, which despite its name sets the volume.
     */
    PlayerEventListener sliderCallback = new PlayerEventListener() {

        @Override
        public void onValueChanged(int value) {
            seekToPosition(value);
        }

        @Override
        public void onTrackingStop() {
            // The volume lock is held from onTrackingHold until here; it is released and marked on
            // the current device when the finger lifts.
            DeviceInfo deviceInfo = getCurrentDevice();
            if (deviceInfo != null) {
                deviceInfo.playStatus.volumeLock.setLocked(false);
                deviceInfo.playStatus.volumeLock.mark();
            }

            // Asks other screens to refresh their drag-related UI now that the volume drag has
            // finished.
            Intent mIntent = new Intent("Action_Update_DragUI_All");
            WAApplication.instance.sendBroadcast(mIntent);
            // Restarts the auto-hide timer that onTrackingStart cancelled, so the box closes 5
            // seconds after the last drag.
            handler.postDelayed(hideVolumeBoxTask, 5000);
        }

        @Override
        public void onTrackingStart() {
            // Cancelling here keeps the box open for as long as the user is dragging.
            handler.removeCallbacks(hideVolumeBoxTask);
        }

        @Override
        public void onTrackingHold() {
            DeviceInfo deviceInfo = getCurrentDevice();
            if (deviceInfo != null) {
                deviceInfo.playStatus.volumeLock.setLocked(true);
                deviceInfo.playStatus.volumeLock.mark();
            }
        }
    };
    /**
     * Cleared while the user drags the position bar so updateSeekBar stops moving the thumb under
     * the finger; the time labels still update.
     */
    private boolean seekAutoUpdate = true;

    // 监听用户调节seek
    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The drop point is read from seekTimeBar itself. For example, with max 240 and a drop
            // at 120 the device is asked to seek to 120.
            long progress = seekTimeBar.getProgress();
            try {
                DeviceChannel chanel = WAApplication.instance.getSeekController();
                if (chanel != null) {
                    // Dropping at the very end is treated as a skip: with max 240 and progress 240
                    // next() is sent instead of seek(240). An empty bar (max 0, progress 0) seeks
                    // to 0 and does not skip.
                    if (progress == seekTimeBar.getMax() && progress != 0) {
                        chanel.next();
                    } else {
                        chanel.seek((int) progress);
                    }
                    // Requests fresh position and transport state so the device reports the new
                    // position instead of the one from before the seek.
                    chanel.refreshPositionInfo();
                    chanel.refreshTransportInfo();
                }
            } catch (Exception e) {
            } finally {
                timeTickView.setText(TimeFormat.formatTick(progress));
                PlayStatus deviceInfoExt = getPlayStatus();
                setSeekAutoUpdate(true);

                if (deviceInfoExt != null) {
                    // Moves the local position to the drop point at once and releases the tick and
                    // seek locks that onStartTrackingTouch took.
                    deviceInfoExt.seekTo(progress);
                    deviceInfoExt.seekLock.mark();
                    deviceInfoExt.seekLock.setLocked(false);
                    deviceInfoExt.tickLock.setLocked(false);
                }
            }

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Auto-update stops even if there is no seek controller, but the tick and seek locks
            // are taken only when a channel exists.
            setSeekAutoUpdate(false);

            DeviceChannel chanel = WAApplication.instance.getSeekController();
            if (chanel != null) {
                chanel.refreshPositionInfo();
                chanel.refreshTransportInfo();

                PlayStatus deviceInfoExt = getPlayStatus();
                if (deviceInfoExt != null) {
                    deviceInfoExt.tickLock.setLocked(true);
                    deviceInfoExt.seekLock.setLocked(true);
                }
            }
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
        }
    };

    /**
     * Time of the last accepted song-list click, used for the 1000 ms debounce.
     */
    long lastClickTime = 0;
    // 按键监听
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            // Every click needs a current device; with none, the click is ignored.
            DeviceInfo tempDevice = getCurrentDevice();
            if (tempDevice == null || v == null)
                return;

            final PlayStatus ds = tempDevice.playStatus;
            if (v == modeButton) {

            } else if (v == prevButton) {
                // Previous is sent only when prevLock reports ready, and marking it first blocks
                // repeats until the lock allows another; next has no such gate.
                if (tempDevice.playStatus.prevLock.isReady()) {
                    tempDevice.playStatus.prevLock.mark();
                    WAApplication.instance.getController().previous();
                }
            } else if (v == nextButton) {
                WAApplication.instance.getController().next();
            } else if (v == moreButton) {
                toggleVolumeBox();
            } else if (v == contentLayout) {
                hideVolumeBox();
            } else if (v == playButton) {
                if (tempDevice != null) {
                    // Marks the play lock before sending the command.
                    tempDevice.playStatus.playLock.mark();
                    // touch 后播放状态
                    String status = ds.getStatus();
                    // A three-state toggle: STOPPED and PAUSED_PLAYBACK send play() and become
                    // PLAYING, and PLAYING sends pause() and becomes PAUSED_PLAYBACK. Any other
                    // status sends nothing and keeps its value.
                    if (status.equals("STOPPED")) {
                        // 如果是stop,变成 play
                        WAApplication.instance.getController().play();
                        status = "PLAYING";
                    } else if (status.equals("PLAYING")) {
                        // 如果play,變成pause
                        WAApplication.instance.getController().pause();
                        status = "PAUSED_PLAYBACK";

                    } else if (status.equals("PAUSED_PLAYBACK")) {
                        // 如果paused playback,變成 play
                        WAApplication.instance.getController().play();
                        status = "PLAYING";

                    }
                    // Writes the expected status locally and redraws the button at once, without
                    // waiting for the device to report its new state.
                    ds.setStatus(status);
                    updatePlayButton(ds);
                }
            } else if (v == backButton) {
                if (getActivity() instanceof MusicContentPagersActivity) {
                    (( MusicContentPagersActivity) getActivity())
                            .hidePlayView(true);

                }
            } else if (v == songListView) {
                // Debounce: a second tap 400 ms after an accepted one is ignored, and a tap 1200
                // ms later opens the list again.
                long current = System.currentTimeMillis();
                if (current - lastClickTime > 1000) {
                    lastClickTime = current;
                } else {
                    return;
                }
                Intent intent = new Intent(getActivity(), CurrPlayListActivity.class);
                startActivity(intent);
            } else if (v == favoriteView) {
            } else if (v == collapseButton) {
                // Collapses the sliding panel that hosts this view.
                BottomPlayFragment.setPanelExpanded(getActivity(), false);
            } else if (v == titleView) {
                (( MusicContentPagersActivity) getActivity()).showDeviceList(true);
            }
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with deleteObserver in onDestroy().
        UpdateNotifier.getInstance().addObserver(this);
        // Application resources, used later for colours, dimensions and drawables even when the
        // fragment's own context is not ready.
        resources = WAApplication.instance.getResources();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        UpdateNotifier.getInstance().deleteObserver(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        // The tree is inflated without a parent, and container layout params are not applied here.
        if (rootView == null) {
            rootView = inflater.inflate(
                    R.layout.frag_alexa_play_view, null);
        } else {
            // A view can have only one parent, so the kept rootView is removed from its previous
            // container before being returned for re-attachment.
            if (rootView.getParent() != null)
                ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        // findViews must run first because bindListeners and initView use its fields; it also
        // restyles the seek bars every time.
        findViews();
        bindListeners();
        initView();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag keeps the receiver from being registered twice; onPause() unregisters it and clears
        // the flag.
        if (receiverRegistered == false) {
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
            filter.addAction("alexa pandora skip limit");
            getActivity().registerReceiver(updateReceiver, filter);
            receiverRegistered = true;
        }

        Log.i("IHeartRadioPlayView", "OnReume updateUIAll");
        // Broadcasts sent while paused were not received, so resuming always repaints everything
        // from the current play status.
        updateUIAll("OnReume");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Matches the registration in onResume(); unregistering a receiver that is not registered throws.
        if (receiverRegistered) {
            getActivity().unregisterReceiver(updateReceiver);
            receiverRegistered = false;
        }
    }

    private void toggleVolumeBox() {
        // Cancels any pending auto-hide first, so toggling never leaves an old timer running.
        handler.removeCallbacks(hideVolumeBoxTask);
        if (volumeBox.getVisibility() == View.VISIBLE) {
            volumeBox.setVisibility(View.GONE);
            setMoreIcon(R.drawable.select_icon_playtrl_cvtmore_vol);
        } else if (volumeBox.getVisibility() == View.GONE) {
            volumeBox.setVisibility(View.VISIBLE);
            setMoreIcon(R.drawable.audioplay_playhome_016_highlighted_an);
            handler.postDelayed(hideVolumeBoxTask, 5000);
        }
    }

    /**
     * Safe to call before onCreateView, as setUserVisibleHint may do; the pending timeout is
     * cleared even then.
     */
    private void hideVolumeBox() {
        handler.removeCallbacks(hideVolumeBoxTask);
        if (volumeBox == null)
            return;

        volumeBox.setVisibility(View.GONE);
        setMoreIcon(R.drawable.select_icon_playtrl_cvtmore_vol);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {

            // The repaint is delayed 200 ms after becoming visible instead of running inside the
            // visibility callback.
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    Log.i("IHeartRadioPlayView", "setUserVisibleHint updateUIAll");
                    updateUIAll("setUserVisibleHint");
                }
            }, 200);
        }

        // Runs whether the page is becoming visible or hidden, so the volume box never stays open
        // across a page switch.
        hideVolumeBox();
    }

    private void updateUIAll(final String from) {
        if (getActivity() == null)
            return;

        // packageName comes from the base class and only tags the log lines.
        Log.i("BasePlayView", packageName + " updateUIAll " + from);
        PlayStatus playStatus = getPlayStatus();
        if (playStatus == null) {
            Log.i("BasePlayView", packageName + " updateUIAll --- deviceInfoExt == null");
            return;
        } else {
            // A non-matching source hands control to BottomPlayFragment.switchPlayView when
            // AppConfig.redirectNonAlexa is set, and nothing here is repainted.
            if (!playStatus.isAlexaOrPandora() && AppConfig.redirectNonAlexa) {
                Log.i("BasePlayView", packageName + " updateUIAll --- is not AlexaOrPandora");
                BottomPlayFragment.switchPlayView(getActivity(), playStatus);
                return;
            }

            // Repainting continues only when albumInfo is a LanguageDetail; the radio name and
            // control flags below read its fields.
            if (!(playStatus.albumInfo instanceof LanguageDetail)) {
                Log.i("BasePlayView", packageName + " updateUIAll --- deviceInfoExt.albumInfo is not AlexaAlbumInfo");
                return;
            }
        }

        if (getActivity() != null) {
            // The same two alias broadcasts are sent by the alias branch of update(), so header
            // and bottom-bar listeners refresh the device name together with this view.
            Intent intent = new Intent("ct header alias");
            getActivity().sendBroadcast(intent);

            Intent intent2 = new Intent("bottom alias");
            getActivity().sendBroadcast(intent2);
        }

        // Order matters here. updateRotateState runs before updatePlayButton, so coverState is
        // set before rotateCoverState checks it. updateRotateState must also run before
        // updateSongCover, because loadCover picks its target view from coverState.
        updateAliasTitle();
        updateTitles(playStatus, "onResume");
        updateSeekBar(playStatus);
        updateVolume(playStatus);
        updateControls(playStatus);
        updateFavorite(playStatus);
        updateRotateState();
        updatePlayButton(playStatus);
        updateSongCover(playStatus);
        updateCover(playStatus);
    }

    /**
     * Shows the device alias, falling back to the device name. With no current device the title is
     * cleared.
     */
    private void updateAliasTitle() {
        if (titleView == null || getActivity() == null)
            return;

        DeviceInfo deviceInfo = getCurrentDevice();
        if (deviceInfo == null) {
            titleView.setText("");
            return;
        }

        String name = deviceInfo.alias;
        // Whitespace counts as empty: an alias of "  " falls back to the name, and a blank name
        // ends as "".
        if (name.trim().length() == 0) {
            name = deviceInfo.name;
            if (name.trim().length() == 0) {
                name = "";
            }
        }
        titleView.setText(name);
    }

    private void updateTitles(PlayStatus playStatus, final String from) {
        if (getActivity() == null)
            return;

        if (songNameView != null) {
            // A null or empty title is shown as an empty string.
            String title = playStatus.albumInfo.title;
            if (TextUtils.isEmpty((title))) {
                title = "";
            }

            songNameView.setText(title);
            // The subsource icon, favourite and song-list buttons are hidden when there is no
            // subsource and the main source is empty, "UNKNOWN" or "NONE"; any other combination
            // shows all three.
            if (StringUtils.isEmpty(playStatus.getSubSource())
                    && (StringUtils.isEmpty(playStatus.getSource())
                    || playStatus.getSource().equals("UNKNOWN") || playStatus
                    .getSource().equals("NONE"))) {
                subsourceView.setVisibility(View.INVISIBLE);
                favoriteView.setVisibility(View.INVISIBLE);
                songListView.setVisibility(View.INVISIBLE);
            } else {
                subsourceView.setVisibility(View.VISIBLE);
                favoriteView.setVisibility(View.VISIBLE);
                songListView.setVisibility(View.VISIBLE);
            }
        }
        if (singerNameView != null) {
            String sourceName = playStatus.getSubSource();

            String artist = playStatus.albumInfo.artist;
            // For a subsource that SourceTypes.isTuneIn accepts, and only when
            // DeviceLocale.isTargetRegion is true, the artist line shows the localized
            // "tunein_TuneIn" string instead of the track artist.
            if (org.teleal.cling.support.c.a.f.SourceTypes.isTuneIn(sourceName)
                    && DeviceLocale.isTargetRegion()) {
                artist = StringResources.getString("tunein_TuneIn");
            }

            singerNameView.setText(artist);
        }

        if (radioNameView != null) {
            String radioName = "";
            // The radio name is read only for isAlexa statuses with LanguageDetail album info;
            // everything else shows an empty line.
            if(playStatus.isAlexa() && playStatus.albumInfo instanceof LanguageDetail){
                // curr radio
                radioName = ((LanguageDetail) playStatus.albumInfo).radio;
            }
            // "unknown" in any letter case is blanked rather than shown.
            if(radioName.equalsIgnoreCase("unknown")){
                radioName = "";
            }
            // Html.fromHtml renders any markup or character entities in the name instead of
            // showing them raw.
            radioNameView.setText(Html.fromHtml(radioName));
        }
    }

    /**
     * Draws tick and total and moves the bar, cleaning up two inconsistent cases first: tick equal
     * to total, and tick past total.
     */
    private void updateSeekBar(PlayStatus playStatus) {
        if (playStatus == null) {
            return;
        }

        if (timeTotalView == null || timeTickView == null || seekTimeBar == null
                || getActivity() == null) {
            return;
        }

        long tick = playStatus.getTickTime();
        long total = playStatus.getTotalTime();

        String tickStr = timeTickView.getText().toString();
        String totalStr = timeTotalView.getText().toString();
        // When tick equals total the on-screen labels decide. Identical labels mean nothing is
        // playing, so both become 0. Otherwise the shown tick is parsed: with tick = total = 180
        // and a parsed label of 70, 71 < 180 keeps 70 and stores it back into playStatus. A parsed
        // value of 179 gives 180, which is not less than 180, so both become 0.
        if (tick == total) {
            boolean isEqual = tickStr.trim().equals(totalStr.trim());
            if (isEqual) {
                tick = 0;
                total = 0;
            } else {
                tick = TimeFormat.parse(tickStr);
                if (tick + 1 < total) {
                    playStatus.setTickTime(tick);
                } else {
                    tick = 0;
                    total = 0;
                }
            }
        }

        // A tick past the end, for example 200 of 180, resets both to 0 instead of drawing an
        // overfull bar.
        if (tick > total) {
            tick = 0;
            total = 0;
        }

        // The bar's max follows the total, so progress and max share units and seekBarListener can
        // compare them directly.
        timeTotalView.setText(TimeFormat.formatTotal(total));
        seekTimeBar.setMax((int) total);
        timeTickView.setText(TimeFormat.formatTick(tick));
        // A thumb at most 2 units ahead of the reported tick is left where it is. With progress 72
        // and tick 70, posDiff is 2 and setProgress is skipped, which avoids small jumps backwards
        // after a seek; a thumb behind or further ahead is moved.
        if (seekAutoUpdate) {
            int posDiff = (int) (seekTimeBar.getProgress() - tick);
            if (posDiff > 0 && posDiff <= 2) {
                return;
            }
            seekTimeBar.setProgress((int) tick);
        }
    }

    /**
     * The volume slider takes the device volume as is, with no scaling to the slider's range.
     */
    private void updateVolume(PlayStatus playStatus) {
        if (getActivity() == null)
            return;
        if (volumeSeekBar != null) {
            volumeSeekBar.setProgress(playStatus.getVolume());
        }
    }

    /**
     * Seek, mode and favourite are always disabled and the song list always enabled; the transport
     * buttons depend on the source. Visibility is changed only in the flag branch, so the other
     * branches leave it as it was.
     */
    private void updateControls(PlayStatus playStatus) {
        if (playStatus != null) {
            seekTimeBar.setEnabled(false);
            modeButton.setEnabled(false);
            favoriteView.setEnabled(false);
            songListView.setEnabled(true);

            String source = playStatus.getSource();
            // "ALEXA_PANDORA" allows play and next but never previous.
            if (source.equals("ALEXA_PANDORA")) {
                nextButton.setEnabled(true);
                prevButton.setEnabled(false);
                playButton.setEnabled(true);
            } else if (source.equals("ALEXA")) {
                if (playStatus.albumInfo instanceof LanguageDetail) {
                    // LanguageDetail.position is read as a bit set of allowed controls.
                    int flags = ((LanguageDetail) playStatus.albumInfo).position;
                    Log.i("BasePlayView", "controls: " + flags);
                    // A negative value shows all three buttons but disables them.
                    if (flags < 0) {
                        playButton.setVisibility(View.VISIBLE);
                        playButton.setEnabled(false);
                        prevButton.setVisibility(View.VISIBLE);
                        prevButton.setEnabled(false);
                        nextButton.setVisibility(View.VISIBLE);
                        nextButton.setEnabled(false);
                    } else {
                        // Bit 0 is play, bit 2 previous, bit 4 next. For example, flags 5 (binary
                        // 101) shows play and previous and hides next, and flags 16 shows only
                        // next.
                        playButton.setVisibility(isFlagSet(flags, 0) ? View.VISIBLE : View.INVISIBLE);
                        playButton.setEnabled(isFlagSet(flags, 0));

                        prevButton.setVisibility(isFlagSet(flags, 2) ? View.VISIBLE : View.INVISIBLE);
                        prevButton.setEnabled(isFlagSet(flags, 2));

                        nextButton.setVisibility(isFlagSet(flags, 4) ? View.VISIBLE : View.INVISIBLE);
                        nextButton.setEnabled(isFlagSet(flags, 4));
                    }
                }
            } else {
                // Any other source disables all three transport buttons.
                nextButton.setEnabled(false);
                prevButton.setEnabled(false);
                playButton.setEnabled(false);
            }
        }
    }

    /**
     * Despite its name this only sets the subsource icon, chosen by getSourceIcon.
     */
    private void updateFavorite(PlayStatus playStatus) {
        if (subsourceView != null) {
            if (playStatus != null) {
                int resid = getSourceIcon(playStatus);
                setSubsourceBackground(resid);
            }
        }
    }

    /**
     * With no status or no button the paused icon is shown; the rotation is left alone.
     */
    private void updatePlayButton(PlayStatus playStatus) {

        if (playStatus == null || playButton == null) {
            setPlayIcon(R.drawable.select_icon_playtrl_cvtpaused);
            return;
        }

        String status = playStatus.getStatus();
        if (status == null || status.length() < 1) {
            setPlayIcon(R.drawable.select_icon_playtrl_cvtpaused);
            return;
        }

        // Each status maps to a rotation code for rotateCoverState: 1 start (PLAYING), 2 pause, 3
        // cancel (STOPPED) and 4 reset for any other value. Rotation runs only when
        // AppConfig.rotateCoverEnabled.
        if (status.equals("STOPPED")) {
            setPlayIcon(R.drawable.select_icon_playtrl_cvtpaused);
            if (AppConfig.rotateCoverEnabled)
                rotateCoverState(3);
        } else if (status.equals("PLAYING")) {
            setPlayIcon(R.drawable.select_icon_playtrl_cvtplay);
            if (AppConfig.rotateCoverEnabled)
                rotateCoverState(1);
        } else if (status.equals("PAUSED_PLAYBACK")) {
            setPlayIcon(R.drawable.select_icon_playtrl_cvtpaused);
            if (AppConfig.rotateCoverEnabled)
                rotateCoverState(2);
        } else {
            setPlayIcon(R.drawable.select_icon_playtrl_cvtpaused);
            if (AppConfig.rotateCoverEnabled)
                rotateCoverState(4);
        }

        // The previous icon is reset on every call, whatever the status.
        setPrevIcon(R.drawable.select_icon_playtrl_cvtprev);
    }

    /**
     * Both modes set coverState to 0; AppFlags.hideShadow only decides whether the blurred
     * backdrop and its overlay are shown.
     */
    private void updateRotateState() {
        if (AppFlags.hideShadow)
            showRotateMode();
        else
            showCoverMode();

    }

    /**
     * Only isAlexaOrPandora statuses load art here; updateUIAll has already filtered out others
     * unless redirection is off.
     */
    private void updateSongCover(PlayStatus playStatus) {
        Log.i("BasePlayView", "updateSongCover");
        if (playStatus.isAlexaOrPandora()) {
            Log.i("BasePlayView", "updateSongCover --- isAlexaOrPandora : [" + playStatus.albumInfo.albumArtUri + "]");
            loadCover(playStatus);
        }
    }

    /**
     * Only the mode icon is updated here; the art itself comes from updateSongCover.
     */
    private void updateCover(PlayStatus playStatus) {
        if (playStatus != null) {
            updateModeButton(playStatus);
        }
    }

    /**
     * Replaces each bar's track with three layers: gray background, gray secondary progress and a
     * theme-accent progress fill.
     */
    private void styleSeekBars() {
        if (seekTimeBar != null) {
            ColorDrawable backgroundDrawable = new ColorDrawable(
                    resources.getColor(R.color.gray));
            ColorDrawable secondaryDrawable = new ColorDrawable(
                    resources.getColor(R.color.gray));
            ColorDrawable progressDrawable = new ColorDrawable(
                    ThemeColors.activeAccent);
            // A ScaleDrawable with horizontal scale 1 and vertical scale -1 scales only in width,
            // so the progress level shows as a left-anchored fill of that fraction of the track.
            ScaleDrawable clipProgressDrawable = new ScaleDrawable(
                    progressDrawable, Gravity.LEFT, 1f, -1);

            LayerDrawable seekBarDrawable = new LayerDrawable(new Drawable[]{
                    backgroundDrawable, secondaryDrawable,
                    clipProgressDrawable});
            // ProgressBar finds its layers by these ids; without them the progress layer would not
            // follow the bar's value.
            seekBarDrawable.setId(0, android.R.id.background);
            seekBarDrawable.setId(1, android.R.id.secondaryProgress);
            seekBarDrawable.setId(2, android.R.id.progress);

            // A new drawable has empty bounds until the next layout pass, so the old bounds are
            // copied over to keep the track visible right away.
            Rect r = seekTimeBar.getProgressDrawable().getBounds();
            seekTimeBar.setProgressDrawable(seekBarDrawable);
            seekTimeBar.getProgressDrawable().setBounds(r);
        }

        // Same three-layer track for the volume slider.
        if (volumeSeekBar != null) {
            ColorDrawable backgroundDrawable = new ColorDrawable(
                    resources.getColor(R.color.gray));
            ColorDrawable secondaryDrawable = new ColorDrawable(
                    resources.getColor(R.color.gray));
            ColorDrawable progressDrawable = new ColorDrawable(
                    ThemeColors.activeAccent);
            ScaleDrawable clipProgressDrawable = new ScaleDrawable(
                    progressDrawable, Gravity.LEFT, 1f, -1);

            LayerDrawable seekBarDrawable = new LayerDrawable(new Drawable[]{
                    backgroundDrawable, secondaryDrawable,
                    clipProgressDrawable});
            seekBarDrawable.setId(0, android.R.id.background);
            seekBarDrawable.setId(1, android.R.id.secondaryProgress);
            seekBarDrawable.setId(2, android.R.id.progress);

            Rect r = volumeSeekBar.getProgressDrawable().getBounds();
            volumeSeekBar.setProgressDrawable(seekBarDrawable);
            volumeSeekBar.getProgressDrawable().setBounds(r);
        }
    }

    /**
     * Called on every onCreateView; all lookups are into the kept rootView, so repeated calls
     * return the same views.
     */
    public void findViews() {
        collapseButton = (Button) rootView.findViewById(R.id.vcollapse);
        circleImageView = (CircleImageView) rootView
                .findViewById(R.id.vcircle_img);
        rotateCoverView = (CircleImageView) rootView
                .findViewById(R.id.vrotate_cover);

        ihrImageView = (ImageView) rootView.findViewById(R.id.vihr_img);

        subsourceView = (ImageView) rootView.findViewById(R.id.vsubsource);
        radioNameView = (TextView) rootView.findViewById(R.id.vradio_name);

        songTimeBox = (RelativeLayout) rootView.findViewById(R.id.vsong_timebox);

        shadowImage = (ImageView) rootView.findViewById(R.id.vshadow);
        shadowPercentImage = (ImageView) rootView
                .findViewById(R.id.vshadow_percent);

        backButton = (Button) rootView.findViewById(R.id.vbtn_back);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);

        // 歌曲 封面区域
        coverContainer = (RelativeLayout) rootView
                .findViewById(R.id.rl_images);

        // 播放控件

        timeTickView = (TextView) rootView
                .findViewById(R.id.vsong_timetick);
        timeTotalView = (TextView) rootView
                .findViewById(R.id.vsong_timetotal);
        seekTimeBar = (SeekBar) rootView.findViewById(R.id.vseek_time);
        modeButton = (ImageView) rootView.findViewById(R.id.vsong_mode);
        prevButton = (ImageView) rootView.findViewById(R.id.vsong_prev);
        playButton = (ImageView) rootView.findViewById(R.id.vsong_play);
        nextButton = (ImageView) rootView.findViewById(R.id.vsong_next);
        moreButton = (ImageView) rootView.findViewById(R.id.vsong_more);

        // 歌曲信息区域
        contentLayout = (LinearLayout) rootView.findViewById(R.id.vcontent);
        singerNameView = (TextView) rootView.findViewById(R.id.vsinger_name);
        songNameView = (TextView) rootView.findViewById(R.id.vsong_name);

        // 音量控制框
        volumeBox = (LinearLayout) rootView.findViewById(R.id.vvolbox);
        volumeBarImage = (ImageView) rootView.findViewById(R.id.vvolume_bar);
        volumeSeekBar = (SeekBar) rootView.findViewById(R.id.vseek_vol);
        favoriteView = (ImageView) rootView.findViewById(R.id.vfavorite);
        songListView = (ImageView) rootView.findViewById(R.id.vsong_list);
        // Styling here means the custom tracks are reapplied whenever the view is rebuilt.
        styleSeekBars();

    }

    /**
     * All buttons share clickListener, which tells them apart by identity, so any view added here
     * also needs a branch there.
     */
    public void bindListeners() {
        collapseButton.setOnClickListener(clickListener);
        moreButton.setOnClickListener(clickListener);
        modeButton.setOnClickListener(clickListener);
        nextButton.setOnClickListener(clickListener);
        playButton.setOnClickListener(clickListener);
        prevButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
        contentLayout.setOnClickListener(clickListener);
        songListView.setOnClickListener(clickListener);
        favoriteView.setOnClickListener(clickListener);
        titleView.setOnClickListener(clickListener);

        seekTimeBar.setOnSeekBarChangeListener(seekBarListener);
        // The volume slider goes through SeekBarChangeAdapter, which turns raw seek-bar callbacks
        // into the PlayerEventListener events of sliderCallback.
        volumeSeekBar
                .setOnSeekBarChangeListener(new SeekBarChangeAdapter(
                        sliderCallback));

        // Consuming every touch that reaches the root keeps taps from falling through to views
        // behind this full-screen page.
        rootView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Lets volume drags work inside containers that would otherwise take over the gesture.
        volumeBox.setOnTouchListener(volumeBoxTouchListener);
        // Cover sizing needs the real heights of the bars, which exist only after the first
        // layout; the listener removes itself so the resize happens once per listener.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    int coverHeight = -1;

                    @Override
                    public void onGlobalLayout() {
                        // resize the cover only on the first layout pass
                        if (coverHeight == -1) {
                            coverHeight = songTimeBox.getHeight();
                            resizeCover(coverHeight);
                            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        }
                    }
                });

    }

    /**
     * Sizes the three cover views from the space left on screen. With a computed size of 880, the
     * ratio gives 850 for the rotating cover and the iHR image and 552 (0.65 × 850) for the inner
     * circle.
     */
    private void resizeCover(int i) {
        if (getActivity() == null)
            return;

        // The ratio trims a little from the computed space on the default theme.
        float ratio = 0.9666667f;
        int coverSize = (int) (calcCoverSize() * ratio);
        // The custom theme skips the ratio and uses the size from calcCoverSizeWithMargin instead.
        if (AppFlags.customTheme)
            coverSize = calcCoverSizeWithMargin();

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rotateCoverView.getLayoutParams();
        params.height = coverSize;
        params.width = params.height;
        rotateCoverView.setLayoutParams(params);

        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) ihrImageView.getLayoutParams();
        params2.height = coverSize;
        params2.width = params2.height;
        ihrImageView.setLayoutParams(params2);

        RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) circleImageView.getLayoutParams();
        // The inner circle is kept at 65% of the outer cover, so it sits inside the rotating ring.
        params3.height = (int) (0.65f * coverSize);
        params3.width = params3.height;
        circleImageView.setLayoutParams(params3);
    }

    /**
     * Starts from the display height, subtracts every bar that shares the screen plus a margin and
     * the status bar, and returns a square side that fits both that height and the screen width.
     */
    private int calcCoverSize() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenHeight = dm.heightPixels;
        int screenWidth = dm.widthPixels;

        View headerBar = rootView.findViewById(R.id.play_view_header);
        if (headerBar != null)
            screenHeight -= headerBar.getHeight();
        View songBar = rootView.findViewById(R.id.rl_source);
        if (songBar != null)
            screenHeight -= songBar.getHeight();
        View optionBar = rootView.findViewById(R.id.rl_option);
        if (optionBar != null)
            screenHeight -= optionBar.getHeight();
        if (songTimeBox != null)
            screenHeight -= songTimeBox.getHeight();
        View controlBar = rootView.findViewById(R.id.rl_play_control);
        if (controlBar != null)
            screenHeight -= controlBar.getHeight();

        // The volume bar may be GONE with zero height, so it is measured unconstrained to reserve
        // its natural height anyway.
        if (volumeBarImage != null) {
            volumeBarImage.measure(0, 0);
            screenHeight -= volumeBarImage.getMeasuredHeight();
        }

        // A fixed margin is subtracted before the status bar; the position value read below is not
        // used in the result.
        int margin = resources.getDimensionPixelSize(R.dimen.px80);
        screenHeight -= margin;
        // Obtain status bar info
        StatusBarHelper statusBarHelper = new StatusBarHelper(
                (Activity) rootView.getContext());
        StatusBarHelper.StatusBarInfo statusBarInfo = statusBarHelper.getInfo();
        if (statusBarInfo != null) {
            int height = statusBarInfo.getHeight();
            int pos = statusBarInfo.getPosition();
            screenHeight -= height;
        }

        // Example: on 1080×1920 with 900 px of bars, an 80 px margin and a 60 px status bar, 880
        // is left; that is not more than 1080, so 880 is returned. If more height than width were
        // left, the width minus a smaller margin would be used.
        if (screenHeight > screenWidth) {
            margin = resources.getDimensionPixelSize(R.dimen.px40);
            return screenWidth - margin;
        } else {
            return screenHeight;
        }

    }

    /**
     * The same calculation as calcCoverSize with smaller margins (px60 for height, px20 for
     * width), used by the custom theme without the extra ratio.
     */
    private int calcCoverSizeWithMargin() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenHeight = dm.heightPixels;
        int screenWidth = dm.widthPixels;

        View headerBar = rootView.findViewById(R.id.play_view_header);
        if (headerBar != null)
            screenHeight -= headerBar.getHeight();
        View songBar = rootView.findViewById(R.id.rl_source);
        if (songBar != null)
            screenHeight -= songBar.getHeight();
        View optionBar = rootView.findViewById(R.id.rl_option);
        if (optionBar != null)
            screenHeight -= optionBar.getHeight();
        if (songTimeBox != null)
            screenHeight -= songTimeBox.getHeight();
        View controlBar = rootView.findViewById(R.id.rl_play_control);
        if (controlBar != null)
            screenHeight -= controlBar.getHeight();

        if (volumeBarImage != null) {
            volumeBarImage.measure(0, 0);
            screenHeight -= volumeBarImage.getMeasuredHeight();
        }

        int margin = resources.getDimensionPixelSize(R.dimen.px60);
        screenHeight -= margin;

        // Obtain status bar info
        StatusBarHelper statusBarHelper = new StatusBarHelper(
                (Activity) rootView.getContext());
        StatusBarHelper.StatusBarInfo statusBarInfo = statusBarHelper.getInfo();
        if (statusBarInfo != null) {
            int height = statusBarInfo.getHeight();
            int pos = statusBarInfo.getPosition();
            screenHeight -= height;
        }

        // A wide spare height is capped at the screen width minus the px20 margin.
        if (screenHeight > screenWidth) {
            margin = resources.getDimensionPixelSize(R.dimen.px20);
            return screenWidth - margin;
        } else {
            return screenHeight;
        }

    }

    /**
     * Sends a new volume (not a track position) to the current device. A master also updates every
     * slave from DeviceManager to the same absolute value.
     */
    private void seekToPosition(int position) {
        DeviceInfo device = getCurrentDevice();
        if (device != null) {
            DeviceChannel channel = WAApplication.instance.getController();
            final int diff = position - device.playStatus.getVolume();
            // Only the "master" role fans out to slaves; any other role changes only its own
            // volume.
            if (device.role
                    .equals("master")) {
                // Each slave's local volume is set at once and its network call is posted to the
                // handler, so the slider callback returns before any MultiroomApi request runs.
                for (DeviceInfo slave : DeviceManager.getInstance().getSlaves(
                        device.uuid)) {
                    int diffSlave = slave.playStatus.getVolume() - diff;
                    slave.playStatus.setVolume(position);
                    final DeviceInfo tmpDevice = device;
                    final DeviceInfo tmpSlave = slave;
                    final int poss = position;
                    // The device, slave and value are copied into final locals so each posted
                    // runnable sends the values from its own loop pass.
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            MultiroomApi
                                    .setSlaveVolume(tmpDevice, tmpSlave, poss);
                        }
                    });
                }
                // The master's local volume is set even when there is no controller channel to
                // send it through.
                device.playStatus.setVolume(position);
                if (channel != null)
                    channel.setVolume(position);
            } else {
                // A non-master's volume is changed only when the application-wide volumeLocked
                // flag is clear; otherwise the drag does nothing.
                if (!WAApplication.instance.volumeLocked) {
                    device.playStatus.setVolume(position);
                    if (channel != null)
                        channel.setVolume(position);
                }
            }
        }
    }

    private void setSeekAutoUpdate(boolean b) {
        seekAutoUpdate = b;
    }

    /**
     * The value 20 passed to setSmoothness is applied to both circular cover views before the
     * theme is applied.
     */
    public void initView() {
        circleImageView.setSmoothness(20);
        rotateCoverView.setSmoothness(20);

        applyTheme();

    }

    /**
     * Applies custom-theme styling only; without AppFlags.customTheme the layout's own styling
     * stays.
     */
    private void applyTheme() {
        if (AppFlags.customTheme) {
            Drawable d = WAApplication.instance
                    .getResources()
                    .getDrawable(
                            R.drawable.devicemanage_devicelist_009_default_an);
            // The thumb drawable is rescaled to a px70 square; scaleDrawable expects a
            // BitmapDrawable.
            d = scaleDrawable(d, (int) getResources().getDimension(R.dimen.px70),
                    (int) getResources().getDimension(R.dimen.px70));
            if (d != null) {
                volumeSeekBar.setThumb(d);
                // Side padding of px15 keeps the larger thumb from being clipped at either end of
                // the track.
                volumeSeekBar.setPadding(
                        (int) resources.getDimension(R.dimen.px15), 0,
                        (int) resources.getDimension(R.dimen.px15), 0);
            }

            // The shadow overlay starts transparent; showBlurBackground puts the dark overlay back
            // once a blurred cover arrives.
            shadowPercentImage.setImageDrawable(new ColorDrawable(getResources()
                    .getColor(R.color.transparent)));
            shadowImage.setImageResource(R.drawable.zolo_background);

            timeTickView.setTextColor(ThemeColors.inactiveGray);
            timeTotalView.setTextColor(ThemeColors.inactiveGray);

            float size = getResources().getDimension(R.dimen.ts_15);
            timeTickView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            timeTotalView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

            titleView.setTypeface(Typeface.DEFAULT);
            size = getResources().getDimension(R.dimen.ts_bigger);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

            float size2 = getResources().getDimension(R.dimen.ts_bigger);
            songNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size2);
            float size3 = getResources().getDimension(R.dimen.ts_15);
            singerNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size3);

            backButton.setText("");
            backButton.setBackground(getResources().getDrawable(
                    R.drawable.play_home_back_select));

        }
    }

    /**
     * Loads the album art for the current track through GlideMgtUtil, then shows it in the cover
     * view and blurs it for the backdrop.
     */
    private void loadCover(final PlayStatus status) {
        final String imageUrl = status.albumInfo.albumArtUri;
        // defaultImageName (a base-class field) holds the last requested URL, so repeated
        // refreshes for the same track do not reload the image.
        if (imageUrl != null && imageUrl.equals(defaultImageName)) {
            return;
        }

        // The "un_known" placeholder URL is not loaded for isAlexa statuses, and the current cover
        // stays.
        if ("un_known".equals(imageUrl) && status.isAlexa())
            return;

        // The URL is recorded before loading starts, so the callbacks can recognise results for a
        // track the user has already moved past.
        imageLoaded = false;
        defaultImageName = imageUrl;

        ImageView target = null;
        // coverState 0 uses the inner circle; 1 or 2 uses the iHR image view; any other value
        // leaves no target, and showCover then does nothing. Both mode methods set 0, so the
        // circle view is used whenever updateRotateState has run.
        if (coverState == 0) {
            target = circleImageView;
        } else if (coverState == 1 || coverState == 2) {
            target = ihrImageView;
        }

        final ImageView tempView = target;
        // Memory and source disk caching are kept on, the result is requested as a Bitmap and the
        // error image is set from getErrorCoverRes.
        ImageLoadConfig config = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                .setSkipMemoryCache(false)
                .setAsBitmap(true)
                .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                .setErrorResId(getErrorCoverRes())
                .build();
        GlideMgtUtil.loadBitmap(getActivity().getApplicationContext(), imageUrl, config, new BitmapLoadingListener() {

            @Override
            public void onSuccess(Bitmap bitmap) {
                // A result is used only if its URL is still the latest requested one; answers to
                // older requests are dropped.
                if (TextUtils.equals(imageUrl, defaultImageName)) {
                    showCover(bitmap, tempView);
                    // Blurring runs on a separate thread so the UI thread is not blocked; its
                    // result comes back through showBlurBackground.
                    new BlurThread(bitmap).start();
                }
            }

            @Override
            public void onError() {
                if (TextUtils.equals(imageUrl, defaultImageName)) {
                    // On failure the cover gets its error placeholder and the backdrop its default
                    // image.
                    showCover(null, tempView);
                    showBlurBackground(null);
                }
            }

        });
    }

    /**
     * Needs a target view and an attached activity; otherwise nothing is drawn or stored.
     */
    private void showCover(final Bitmap bitmap, final ImageView imageView) {
        if (imageView == null || getActivity() == null)
            return;

        // The base class gets the bitmap (null on failure) before the view is updated.
        setCoverBitmap(bitmap);
        // Posted to the handler so the view is touched only on the handler's thread, even if the
        // loader calls back elsewhere.
        handler.post(new Runnable() {

            @Override
            public void run() {
                int placeHoldId = getErrorCoverRes();
                if (bitmap == null)
                    DefaultImageHelper.setDefaultImage(
                            imageView, getActivity(), placeHoldId);
                else
                    imageView.setImageBitmap(bitmap);
            }
        });
    }

    /**
     * May be called from BlurThread, so the views are changed only inside the posted runnable.
     */
    private void showBlurBackground(final Bitmap bitmap) {
        if (getActivity() == null || handler == null || shadowImage == null)
            return;

        handler.post(new Runnable() {

            @Override
            public void run() {
                int placeHoldId = getCoverPlaceholder();
                // With no bitmap the backdrop shows the theme placeholder and the custom theme
                // makes the overlay transparent; with a bitmap the blurred image is shown under
                // the dark overlay.
                if (bitmap == null) {
                    if (AppFlags.customTheme) {
                        shadowPercentImage
                                .setImageDrawable(new ColorDrawable(getResources()
                                        .getColor(R.color.transparent)));
                    }

                    DefaultImageHelper.setDefaultImage(
                            shadowImage, getActivity(), placeHoldId);
                } else {
                    shadowImage.setImageBitmap(bitmap);
                    if (AppFlags.customTheme) {
                        shadowPercentImage
                                .setImageResource(R.drawable.icon_black_a65);
                    }

                }
            }
        });

        // Stored through setBlurBitmap on the calling thread, which may be BlurThread rather than
        // the UI thread.
        setBlurBitmap(bitmap);
    }

    /**
     * Holds the source bitmap for one blur pass; a new thread is started for each loaded cover.
     */
    class BlurThread extends Thread {
        private Bitmap bitmap;

        BlurThread(Bitmap b) {
            bitmap = b;
        }

        @Override
        public void run() {
            super.run();

            if (bitmap == null || getActivity() == null)
                return;

            // The blur needs the activity as its context, and the check above skips it once the
            // fragment is detached.
            Bitmap result = BitmapBlur.blur(bitmap, getActivity());
            showBlurBackground(result);
        }
    }

    /**
     * Mode 0 is list loop, 1 single loop and 2 shuffle. Other values are rewritten into the play
     * status as well as drawn.
     */
    private void updateModeButton(PlayStatus playStatus) {
        if (modeButton == null)
            return;

        int mode = playStatus.getPlayMode();
        switch (mode) {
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
                // Mode 3 is stored back as 2 and shown with the shuffle icon.
                playStatus.setPlayMode(2);
                setModeIcon(R.drawable.select_icon_playtrl_cvtshuffle);
                break;
            default:

                // Any unknown mode, for example -1 or 7, is stored as 0 and shown as list loop.
                playStatus.setPlayMode(0);
                setModeIcon(R.drawable.select_icon_playtrl_cvtlooplist);
        }
    }

    /**
     * Ids of 0 or below and null views are ignored; the drawable is tinted through
     * StringResources.tint before it becomes the background.
     */
    private void setViewBackground(int resId, View vw) {
        if (resId <= 0)
            return;
        if (vw == null)
            return;

        Drawable d = resources.getDrawable(resId);
        if (d == null)
            return;

        d = StringResources.tint(d);
        if (d != null && vw != null)
            vw.setBackground(d);
    }

    /**
     * Does the same as setViewBackground, with subsourceView fixed as the target.
     */
    private void setSubsourceBackground(int resId) {
        if (resId <= 0)
            return;
        if (subsourceView == null)
            return;

        Drawable d = resources.getDrawable(resId);
        if (d == null)
            return;

        d = StringResources.tint(d);
        if (d != null && subsourceView != null)
            subsourceView.setBackground(d);
    }

    /**
     * The more, play, prev and mode helpers only pick the target view for setViewBackground.
     */
    private void setMoreIcon(int i) {
        setViewBackground(i, moreButton);
    }

    private void setPlayIcon(int i) {
        setViewBackground(i, playButton);
    }

    private void setPrevIcon(int i) {
        setViewBackground(i, prevButton);
    }

    private void setModeIcon(int i) {
        setViewBackground(i, modeButton);
    }

    /**
     * Observer callback from UpdateNotifier, which can run on whatever thread notifies; every view
     * change is therefore posted to the handler.
     */
    @Override
    public void update(Observable observable, Object data) {
        if (getActivity() == null || handler == null)
            return;
        // The play status is taken once here, and the posted runnables use this object even if the
        // current device changes before they run.
        final PlayStatus ds = getPlayStatus();
        if (ds == null) {
            Log.e("vfrag", "deviceInfoExt==>null ");
            return;
        }
        // Data that is not an UpdateEvent is ignored.
        if (data instanceof UpdateEvent) {
            UpdateType type = ((UpdateEvent) data).getType();

            if (type.equals(UpdateType.TYPE_UPDATE_ALBUMINFO)) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        updateTitles(ds, "from onUpdate");
                    }
                });
            } else if (type.equals(UpdateType.TYPE_UPDATE_SEEKTIME)) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        updateSeekBar(ds);
                    }
                });
            } else if (type.equals(UpdateType.TYPE_UPDATE_PLAYSTATUS)) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        updatePlayButton(ds);
                    }
                });
            } else if (type.equals(UpdateType.TYPE_UPDATE_VOLUME)) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        updateVolume(ds);
                    }
                });
            } else if (type.equals(UpdateType.TYPE_UPDATE_ALIAS)) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        updateAliasTitle();
                        if (getActivity() != null) {
                            Intent intent = new Intent("ct header alias");
                            getActivity().sendBroadcast(intent);

                            Intent intent2 = new Intent("bottom alias");
                            getActivity().sendBroadcast(intent2);
                        }
                    }
                });
            } else if (type.equals(UpdateType.TYPE_UPDATE_COVER_COMMON_BLURBG)) {
            } else if (type.equals(UpdateType.TYPE_UPDATE_COVER)) {
            } else {
                // Cover and blurred-background events are deliberately ignored above, and any
                // other event type triggers a full repaint.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        Log.i("IHeartRadioPlayView", "update updateUIAll");
                        updateUIAll("update");
                    }
                });
            }
        }
    }

    /**
     * Reads the shared current device on each call, so a device switch takes effect at the next
     * refresh; returns null when no device is selected.
     */
    private PlayStatus getPlayStatus() {
        DeviceInfo deviceInfo = WAApplication.instance.currentDevice;
        if (deviceInfo != null)
            return deviceInfo.playStatus;
        return null;
    }

    private DeviceInfo getCurrentDevice() {
        return WAApplication.instance.currentDevice;
    }

    /**
     * Picks the small source badge, falling back to a transparent drawable. For example, source
     * "alexa_pandora" still matches after toUpperCase, while "ALEXA" must match exactly and a
     * subsource containing "SiriusXM" selects that badge.
     */
    private int getSourceIcon(PlayStatus status) {
        int resId = R.drawable.transparent;
        String mainSource = status.getSource();

        if (mainSource.toUpperCase().equals("ALEXA_PANDORA")) {
            resId = R.drawable.sourcemanage_sourcehome_pandora_026;
        } else if (mainSource.toString().equals("ALEXA")) {
            String subsource = status.getSubSource();

            // Substring checks, so any subsource text containing "iHeartRadio" matches;
            // iHeartRadio is tested first.
            if (subsource.contains("iHeartRadio")) {
                resId = R.drawable.sourcemanage_sourcehome_iheartradio;
            } else if (subsource.contains("SiriusXM")) {
                resId = R.drawable.sourcemanage_sourcehome_siriusxm;
            }
        }

        return resId;
    }

    /**
     * -1 until updateRotateState runs, so rotations requested before the first full repaint are
     * skipped; both mode methods set it to 0.
     */
    private int coverState = -1;

    /**
     * Shows the blurred backdrop and its overlay together with both circular covers, and hides the
     * iHR image.
     */
    private void showCoverMode() {
        coverState = 0;
        shadowImage.setVisibility(View.VISIBLE);
        shadowPercentImage.setVisibility(View.VISIBLE);

        rotateCoverView.setVisibility(View.VISIBLE);
        circleImageView.setVisibility(View.VISIBLE);
        ihrImageView.setVisibility(View.GONE);
    }

    /**
     * Same cover layout as showCoverMode but without the backdrop and overlay.
     */
    private void showRotateMode() {
        coverState = 0;
        shadowImage.setVisibility(View.GONE);
        shadowPercentImage.setVisibility(View.GONE);

        rotateCoverView.setVisibility(View.VISIBLE);
        circleImageView.setVisibility(View.VISIBLE);
        ihrImageView.setVisibility(View.GONE);
    }

    /**
     * Backdrop placeholder used by showBlurBackground when no blurred bitmap is available.
     */
    public int getCoverPlaceholder() {
        int id;
        if (AppFlags.customTheme)
            id = R.drawable.zolo_background;
        else
            id = R.drawable.launchflow_launchimage_001_an;
        return id;
    }

    /**
     * Used both as the Glide error image and as the placeholder that showCover sets when the
     * bitmap is null.
     */
    public int getErrorCoverRes() {
        int resId = R.drawable.audioplay_playhome_001;

        PlayStatus playStatus = getPlayStatus();
        if (playStatus == null) {
            return resId;
        }

        return resId;
    }

    /**
     * Codes are 1 start, 2 pause, 3 cancel and 4 reset, applied to both circular covers on the
     * handler's thread.
     */
    private void rotateCoverState(final int state) {
        // Only coverState 0 allows rotation; before updateRotateState has run the request is
        // dropped.
        if (coverState != 0 || handler == null)
            return;

        handler.post(new Runnable() {

            @Override
            public void run() {
                switch (state) {
                    case 1:
                        if (AlexaPlayView.this.circleImageView != null) {
                            AlexaPlayView.this.circleImageView.roatateStart();
                        }
                        if (AlexaPlayView.this.rotateCoverView != null) {
                            AlexaPlayView.this.rotateCoverView.roatateStart();
                        }
                        break;
                    case 2:
                        if (AlexaPlayView.this.circleImageView != null) {
                            AlexaPlayView.this.circleImageView.roatatePause();
                        }
                        if (AlexaPlayView.this.rotateCoverView != null) {
                            AlexaPlayView.this.rotateCoverView.roatatePause();
                        }
                        break;
                    case 3:
                        if (AlexaPlayView.this.circleImageView != null) {
                            AlexaPlayView.this.circleImageView.roatateCancel();
                        }
                        if (AlexaPlayView.this.rotateCoverView != null) {
                            AlexaPlayView.this.rotateCoverView.roatateCancel();
                        }
                        break;
                    case 4:
                        if (AlexaPlayView.this.circleImageView != null) {
                            AlexaPlayView.this.circleImageView.resetRoatate();
                        }
                        if (AlexaPlayView.this.rotateCoverView != null) {
                            AlexaPlayView.this.rotateCoverView.resetRoatate();
                        }
                        break;
                }
            }
        });

    }

    /**
     * Tests a single bit; positions 6 and above always give false. Example: flag 20 (binary 10100)
     * with position 2 uses mask 4, and 20 & 4 = 4 gives true, while position 0 uses mask 1 and
     * gives false.
     */
    private boolean isFlagSet(int flag, int position) {
        boolean ret = false;
        if (position < 6) {
            int mask = 1 << position;
            if ((flag & mask) == mask) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Rescales a bitmap drawable to the given pixel size. A 100×100 image asked for 70×70 is
     * scaled by 0.7 in each direction with filtering.
     */
    private Drawable scaleDrawable(Drawable d, int newWidth, int newHeight) {
        int width = d.getIntrinsicWidth();
        int height = d.getIntrinsicHeight();

        // The drawable must be a BitmapDrawable; any other type fails this cast.
        Bitmap oldbmp = ((BitmapDrawable) d).getBitmap();

        Matrix matrix = new Matrix();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        matrix.postScale(scaleWidth, scaleHeight);

        Bitmap newbmp = Bitmap.createBitmap(oldbmp, 0, 0, width, height,
                matrix, true);
        return new BitmapDrawable(null, newbmp);
    }

}
