/*
 * Drives a full-screen now-playing panel for the device held in
 * WAApplication.instance.currentDevice, reading its PlayStatus and sending user commands through
 * the application's DeviceChannel. State arrives two ways: broadcasts caught by playReceiver,
 * registered in onResume and removed in onPause, and UpdateEvent notifications from
 * UpdateNotifier, observed from onCreate until onDestroy. Both routes end in updateUIAll or in one
 * of the narrower update methods. Favorites go to a local PlaylistDao, to LikeRequest for likeable
 * songs, or to NetworkCallManager for vTuner stations. Cover art loads through GlideMgtUtil and is
 * blurred on a worker thread, and every UI change from another thread or a delayed timer goes
 * through the one shared handler.
 */
package com.galsaza.view.pagesmsccenter;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.graphics.drawable.DrawableCompat;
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

import com.skin.StringResources;
import com.utils.glide.BitmapLoadingListener;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.views.view.CircleImageView;
import com.views.view.images.BitmapBlur;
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
import com.galsaza.utils.statusbar.StatusBarHelper;
import com.galsaza.view.alarm.util.StringUtils;
import com.galsaza.view.dialog.AlertDialog2;
import com.galsaza.view.dialog.ConfirmDialog;
import com.galsaza.view.dialog.MessageDialog;
import com.galsaza.view.pagesmsccontent.BottomPlayFragment;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.images.DefaultImageHelper;

import app.core.AppConfig;
import app.core.AppFlags;
import app.core.ThemeColors;

import org.teleal.cling.support.c.a.f.SourceNames;
import org.teleal.cling.support.c.a.f.SourceTypes;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Several members used below, such as imageLoaded, defaultImageName, packageName, setCoverBitmap
 * and setBlurBitmap, are not declared in this class and come from BaseImageFragment's hierarchy.
 * The Observer interface is what lets UpdateNotifier call update().
 */
public class PlayControlView extends BaseImageFragment implements Observer {

    private ImageView shadowView = null;
    private ImageView shadowPercentView = null;
    private Button backButton = null;
    private Button collapseButton = null;
    private TextView titleText = null;
    private ImageView sourceImage = null;
    private RelativeLayout timeBox = null;
    private TextView tickTimeText = null;
    private TextView totalTimeText = null;
    private SeekBar timeSeekBar = null;
    private ImageView modeButton = null;
    private ImageView moreButton = null;
    private ImageView prevButton = null;
    private ImageView nextButton = null;
    private ImageView playButton = null;
    private ImageView favoriteButton = null;
    private ImageView playlistButton = null;
    private TextView songNameText = null;
    private TextView singerNameText = null;
    private SeekBar volumeSeekBar = null;
    private LinearLayout volumeBox = null;
    private ImageView volumeBarIcon = null;
    /**
     * Created in onCreate. It holds the local favorites: the TuneIn station list and the general
     * favorite songs used by the toggle and remove helpers.
     */
    private PlaylistDao favoriteManager;
    private LinearLayout contentLayout = null;
    /**
     * Kept across onCreateView calls so the layout is inflated only once per fragment instance.
     * Every other view field is looked up from it in findViews.
     */
    private View rootView = null;

    /**
     * Nothing in this class changes it, so every successful cover load starts a BlurCoverThread.
     */
    private boolean blurEnabled = true;
    private RelativeLayout imagesLayout = null;
    /**
     * rotateCover and circleCover are shown together in coverMode 0, and ihrCover alone in
     * coverMode 2. loadCoverImage and showDefaultCover pick their target from coverMode.
     */
    private CircleImageView rotateCover = null;
    private CircleImageView circleCover = null;
    private ImageView ihrCover = null;

    private TextView qualityText = null;
    /**
     * Application resources, taken in onCreate, so drawables and strings can be read before the
     * view exists and after it is detached.
     */
    Resources resources = null;
    /**
     * Bound to the looper of the thread that constructs the fragment and handles no messages
     * itself. It is used only for post and postDelayed: the volume-box auto-hide, the 30-second
     * like timeouts and UI work handed over from callbacks. removeCallbacksAndMessages(null) in
     * the like callbacks clears all of these at once.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
    /**
     * Guards against registering playReceiver twice, or unregistering it when it is not
     * registered, because onResume and onPause can each run more than once.
     */
    boolean receiverRegistered = false;
    /**
     * Action strings are matched exactly, including the trailing and doubled spaces, so they must
     * stay identical to the ones added in onResume. Skip-limit broadcasts fall through to the full
     * refresh after showing the hint.
     */
    BroadcastReceiver playReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // BottomPlayFragment.isVolumeBarShown is a static flag. While it is set, every
            // broadcast is dropped, including the hide request below.
            if (BottomPlayFragment.isVolumeBarShown)
                return;

            if (action.equals("alexa pandora skip limit")) {
                DeviceInfo device = WAApplication.instance.currentDevice;
                String hint = intent.getStringExtra("skip_limit_hint");
                String uuid = intent.getStringExtra("uuid");
                // The hint is shown only when the broadcast names the device currently shown. A
                // message for another speaker in the group is ignored, but the full refresh below
                // still runs.
                if (uuid != null && device != null && uuid.equals(device.uuid) && hint != null) {
                    WAApplication.instance.showToast(getActivity(), true, hint);
                }
            } else if (action.equals("play controller volume bar hide")) {
                hideVolumeBox();
                return;
            } else if (action.equals("volume button open and update infos")) {
                return;
            }

            // Every action from here on needs a current device, so without one the broadcast is
            // logged and dropped.
            final PlayStatus deviceInfo = getPlayStatus();
            if (deviceInfo == null) {
                Log.e("vfrag", "deviceInfoExt==>null ");
                return;
            }

            // Tick and volume broadcasts arrive often and update only their own widgets. Every
            // other registered action redraws the whole panel through updateUIAll.
            if (action.equals("tick time update ")) {
                updateProgress(deviceInfo);
            } else if (action.equals("volume update ")) {
                updateVolume(deviceInfo);
            } else {
                Log.i("IHeartRadioPlayView", "BroadcastReceiver updateUIAll");
                updateUIAll();
            }
        }
    };
    /**
     * Stops parents such as a pager or scroll container from taking over a drag that starts in the
     * volume box. Returning false lets the touch carry on to the seek bar inside.
     */
    View.OnTouchListener volumeTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            v.getParent().requestDisallowInterceptTouchEvent(true);
            return false;
        }
    };
    /**
     * Scheduled five seconds after the box opens or after a volume drag ends. toggleVolumeBox,
     * hideVolumeBox and onTouchDown cancel it first, so at most one copy is pending.
     */
    Runnable hideVolumeRunnable = new Runnable() {
        @Override
        public void run() {
            volumeBox.setVisibility(View.GONE);
            setMoreIcon(R.drawable.select_icon_playtrl_cvtmore_vol);
        }
    };
    /**
     * Attached to volumeSeekBar through the SeekBarChangeAdapter created in bindListeners. Each
     * progress change is forwarded to setVolume, so the device follows the thumb during the drag
     * and not only on release.
     */
    PlayerEventListener volumeServiceListener = new PlayerEventListener() {
        @Override
        public void onVolumeChanged(int progress) {
            setVolume(progress);
        }

        @Override
        public void onStopTracking() {
            // Releases the volume hold set in onStartTracking, tells other screens to redraw
            // through the Action_Update_DragUI_All broadcast, and re-arms the five-second
            // auto-hide.
            DeviceInfo device = getCurrentDevice();
            if (device != null) {
                device.playStatus.volumeHold.setHolding(false);
                device.playStatus.volumeHold.refresh();
            }
            WAApplication.instance.sendBroadcast(new Intent("Action_Update_DragUI_All"));
            handler.postDelayed(hideVolumeRunnable, 5 * 1000);
        }

        @Override
        public void onTouchDown() {
            // A new touch cancels the pending auto-hide, so the box cannot disappear under the
            // finger. onStopTracking schedules it again.
            handler.removeCallbacks(hideVolumeRunnable);
        }

        @Override
        public void onStartTracking() {
            // Marks the volume as held for as long as the finger is on the bar. onStopTracking
            // releases it, so the two calls always come as a pair.
            DeviceInfo device = getCurrentDevice();
            if (device != null) {
                device.playStatus.volumeHold.setHolding(true);
                device.playStatus.volumeHold.refresh();
            }
        }
    };
    /**
     * Cleared while the user drags the time bar and set again on release. updateProgress reads it,
     * so incoming ticks do not move the thumb under the finger.
     */
    private boolean seekUpdateEnabled = true;
    /**
     * Seeks only on release: onProgressChanged is empty, so dragging sends nothing to the device
     * until onStopTrackingTouch.
     */
    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The bar's max is set to the track duration in updateProgress, so the progress is a
            // position in the same units the channel's seekTo receives.
            long pos = timeSeekBar.getProgress();
            try {
                DeviceChannel deviceInfoExt = WAApplication.instance.getSeekChannel();
                if (deviceInfoExt != null) {
                    // Releasing at the very end skips to the next track instead of seeking. For
                    // example, with max 240, a release at 240 calls next() and a release at 120
                    // calls seekTo(120). When max and pos are both 0 (no known duration), it seeks
                    // to 0.
                    if (pos == timeSeekBar.getMax() && pos != 0)
                        deviceInfoExt.next();
                    else
                        deviceInfoExt.seekTo((int) (pos));
                    // The tick timer is restarted right after the command, so local ticking
                    // resumes from the new position.
                    deviceInfoExt.stopTickTimer();
                    deviceInfoExt.startTickTimer();
                }
            } catch (Exception e) {
            } finally {
                // The finally block always runs, even if the channel call threw. The elapsed text,
                // the seek-update flag and the holds are restored whatever the outcome.
                tickTimeText.setText(TimeFormat.formatElapsed(pos));
                final PlayStatus deviceInfo = getPlayStatus();
                setSeekUpdateEnabled(true);
                if (deviceInfo != null) {
                    // Stores the released position on the status and releases the seek and tick
                    // holds taken in onStartTrackingTouch.
                    deviceInfo.setSeekPosition(pos);
                    deviceInfo.seekHold.refresh();
                    deviceInfo.seekHold.setHolding(false);
                    deviceInfo.tickHold.setHolding(false);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // UI position updates stop before anything else. The holds are taken only when a seek
            // channel exists, but onStopTrackingTouch releases them either way.
            setSeekUpdateEnabled(false);

            DeviceChannel deviceInfoExt = WAApplication.instance.getSeekChannel();
            if (deviceInfoExt != null) {
                deviceInfoExt.stopTickTimer();
                deviceInfoExt.startTickTimer();
                PlayStatus deviceInfo = getPlayStatus();
                if (deviceInfo != null) {
                    deviceInfo.tickHold.setHolding(true);
                    deviceInfo.seekHold.setHolding(true);
                }
            }
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }
    };
    /**
     * Despite the name, it debounces the playlist button. It holds the time of the last accepted
     * tap in milliseconds.
     */
    long lastFavoriteClickTime = 0;
    /**
     * One listener serves every button, and it dispatches by comparing the clicked view with the
     * fields. Nothing happens when there is no current device.
     */
    View.OnClickListener controlClickListener = new View.OnClickListener() {


        @Override
        public void onClick(View v) {
            DeviceInfo device = getCurrentDevice();
            if (device == null || v == null)
                return;
            final PlayStatus deviceInfo = device.playStatus;
            // The mode button cycles through different value sets: Spotify uses 0, 2, 3 and 4, and
            // every other source uses 0, 1 and 2.
            if (v == modeButton) {
                if (isSpotify()) {
                    toggleModeSpotify();
                } else
                    toggleModeNormal();
            } else if (v == prevButton) {
                // Previous is sent only while prevHold reports ready, and the hold is refreshed
                // before the command, so rapid repeat taps pass through that same gate.
                if (device.playStatus.prevHold.isReady()) {
                    device.playStatus.prevHold.refresh();
                    WAApplication.instance.getDeviceChannel().previous();
                }
            } else if (v == nextButton) {
                // Deezer station playback has a skip limit carried on LanguageInfoExt. A skipLimit
                // above 0 opens the subscription dialog instead of skipping, and 0 sends next().
                // When the album info is some other type, the tap does nothing.
                if (deviceInfo.getTrackSource().equals("Deezer")
                        && deviceInfo.getSourceMode().equals("STATION-NETWORK")) {
                    if (deviceInfo.albumInfo instanceof LanguageInfoExt) {
                        LanguageInfoExt deezerInfo = (LanguageInfoExt) deviceInfo.albumInfo;
                        Log.i("Deezer", "Deezer skiplimit:" + deezerInfo.skipLimit);
                        if (deezerInfo.skipLimit > 0) {
                            showDeezerDialog();
                        } else
                            WAApplication.instance.getDeviceChannel().next();
                    }

                } else
                    WAApplication.instance.getDeviceChannel().next();
            } else if (v == moreButton) {
                // moreButton opens or closes the volume box. A tap on the content area only closes
                // it.
                toggleVolumeBox();
            } else if (v == contentLayout) {
                hideVolumeBox();
            } else if (v == playButton) {
                // Toggles locally before the device confirms: STOPPED and PAUSED_PLAYBACK send
                // play() and become PLAYING, and PLAYING sends pause() and becomes
                // PAUSED_PLAYBACK. Any other state sends nothing but still redraws the icon.
                // playHold is refreshed first.
                if (device != null) {
                    device.playStatus.playHold.refresh();
                    String ps = deviceInfo.getPlayState();
                    if (ps.equals("STOPPED")) {
                        WAApplication.instance.getDeviceChannel().play();
                        ps = "PLAYING";
                    } else if (ps.equals("PLAYING")) {
                        WAApplication.instance.getDeviceChannel().pause();
                        ps = "PAUSED_PLAYBACK";
                    } else if (ps.equals("PAUSED_PLAYBACK")) {
                        WAApplication.instance.getDeviceChannel().play();
                        ps = "PLAYING";
                    }
                    deviceInfo.setPlayState(ps);
                    updatePlayState(deviceInfo);
                }
            } else if (v == backButton) {
                // Only MusicContentPagersActivity knows how to close this view. Inside any other
                // activity the back button does nothing.
                if (getActivity() instanceof MusicContentPagersActivity) {
                    ((MusicContentPagersActivity) getActivity()).closePlayView(true);
                }
            } else if (v == playlistButton) {
                // Accepts at most one tap per second. For example, with the last accepted tap at
                // 5000 ms, a tap at 5800 is ignored and one at 6100 opens CurrPlayListActivity.
                long currClickTime=System.currentTimeMillis();
                if(currClickTime-lastFavoriteClickTime>1000){
                    lastFavoriteClickTime=currClickTime;
                    Intent intent = new Intent(getActivity(), CurrPlayListActivity.class);
                    startActivity(intent);
                }
            } else if (v == favoriteButton) {
                // With neither a title nor a URI there is nothing to identify the track, so the
                // tap is ignored.
                final String uri = deviceInfo.getPlayUri();
                if (TextUtils.isEmpty(deviceInfo.albumInfo.title) && TextUtils.isEmpty(uri))
                    return;
                String srcName = deviceInfo.getSource();
                // Every branch below makes the same assignment. The shared album info always
                // carries the current play URI before it reaches the favorite stores.
                AlbumInfo albumInfo=deviceInfo.albumInfo;
                if (SourceTypes.isAppSongs(srcName)) {
                    albumInfo.playUri=uri;
                } else if (SourceTypes.isLikeable(srcName)) {
                    albumInfo.playUri=uri;
                } else if (SourceTypes.isTuneIn(srcName)) {
                    albumInfo.playUri=uri;

                } else {
                    albumInfo.playUri=uri;
                }

                // Among app songs, only local music can become a favorite. Other app songs get a
                // refusal toast.
                if (SourceTypes.isAppSongs(srcName)) {
                    if (SourceTypes.isLocalMusic(srcName)) {
                        toggleFavoriteSong(srcName, albumInfo);
                    } else {
                        WAApplication.instance.showToast(getActivity(), true, StringResources.getString("playview_This_song_cannot_be_added_to_Favorites_"));
                    }
                } else if (SourceTypes.isLikeable(srcName)) {
                    // A like status of "1" asks to unlike, and "0" likes. Any other status, a
                    // disabled button or a non-LikeableSongInfo album info does nothing.
                    if (deviceInfo.albumInfo instanceof LikeableSongInfo) {
                        LikeableSongInfo likeableSongInfo = (LikeableSongInfo) deviceInfo.albumInfo;
                        String likeStatus = likeableSongInfo.likeStatus;
                        if (favoriteButton.isEnabled()) {
                            if (likeStatus.trim().equals("1")) {
                                confirmRemoveFavorite(srcName, likeableSongInfo, 0);
                            } else if (likeStatus.trim().equals("0")) {
                                likeSong(likeableSongInfo);
                            }
                        }
                    }
                } else if (SourceTypes.isTuneIn(srcName)) {//TuneIn
                    // Before the toggle, the source name on the album info is overwritten with
                    // "TuneIn", so the station list stores the entry under that name.
                    albumInfo.sourceName="TuneIn";
                    toggleTuneInFavorite(srcName, albumInfo);
                } else if (SourceTypes.isVTuner(srcName)) {//vTuner
                    // This progress dialog stays open across the network calls. Each outcome of
                    // addVtunerFavorite, addFavoriteById or the confirm dialog path dismisses it.
                    WAApplication.instance.showProgressDialog(getActivity(), true, StringResources.getString("playview_Please_wait"));
                    addVtunerFavorite(srcName, albumInfo.stationId);
                } else {//Other Source
                    toggleFavoriteSong(srcName, albumInfo);
                }

            } else if (v == collapseButton) {
                BottomPlayFragment.setPanelExpanded(getActivity(), false);
            }else if(v== titleText){
                ((MusicContentPagersActivity)getActivity()).showDeviceList(true);
            }
        }
    };
    /**
     * Selects which view shows the cover: -1 until one of the show*Cover methods runs, 0 for
     * circle or rotate, 2 for ihrCover. loadCoverImage and showDefaultCover also accept 1 as
     * ihrCover, though no method here assigns 1.
     */
    private int coverMode = -1;

    /**
     * The observer added here is removed in onDestroy. Update events can therefore arrive while
     * the view is detached, which is why update() checks getActivity first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UpdateNotifier.getInstance().addObserver(this);
        this.favoriteManager = new PlaylistDao();
        resources = WAApplication.instance.getResources();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        UpdateNotifier.getInstance().deleteObserver(this);
    }

    /**
     * Because rootView is cached, a re-created fragment view must first be detached from its old
     * parent, since Android rejects adding a view that already has one. findViews must run before
     * bindListeners and initCoverRotation, which both dereference the fields it fills.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            // Inflated without a parent, because the container's layout params are not needed at
            // this point. The view is returned to the fragment manager, which attaches it.
            rootView = inflater.inflate(R.layout.frag_play_control_new, null);
        } else {
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        }
        findViews();

        bindListeners();
        initCoverRotation();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver lives only between onResume and onPause. Broadcasts sent while the fragment
        // is paused are missed, which the updateUIAll call below makes up for.
        if (!receiverRegistered) {
            IntentFilter statusChangeFilter = new IntentFilter();
            statusChangeFilter.addAction("play medium update ");
            statusChangeFilter.addAction("volume update ");
            statusChangeFilter.addAction("album info update ");
            statusChangeFilter.addAction("album cover update ");
            statusChangeFilter.addAction("tracksource update ");
            statusChangeFilter.addAction("total time update ");
            statusChangeFilter.addAction("tick time update ");
            statusChangeFilter.addAction("play status update");
            statusChangeFilter.addAction("play mode update ");
            statusChangeFilter.addAction("alias   update");
            statusChangeFilter.addAction("all status   update");
            statusChangeFilter.addAction("mute update ");
            statusChangeFilter.addAction("play controller volume bar hide");
            statusChangeFilter.addAction("volume button open and update infos");
            statusChangeFilter.addAction("alexa pandora skip limit");
            getActivity().registerReceiver(playReceiver, statusChangeFilter);
            receiverRegistered = true;
        }
        Log.i("IHeartRadioPlayView", "OnReume updateUIAll");
        // Runs on every resume, whether or not the receiver was just registered, so the panel
        // never shows state left from before the pause.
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


    /**
     * Any pending hide is cancelled first so that only one timer is live. Opening schedules a hide
     * after five seconds. A box in the INVISIBLE state matches neither branch and is left
     * unchanged.
     */
    private void toggleVolumeBox() {
        handler.removeCallbacks(hideVolumeRunnable);
        if (volumeBox.getVisibility() == View.VISIBLE) {
            volumeBox.setVisibility(View.GONE);
            setMoreIcon(R.drawable.select_icon_playtrl_cvtmore_vol);
        } else if (volumeBox.getVisibility() == View.GONE) {
            volumeBox.setVisibility(View.VISIBLE);
            setMoreIcon(R.drawable.audioplay_playhome_016_highlighted_an);
            handler.postDelayed(hideVolumeRunnable, 5 * 1000);
        }
    }

    private void hideVolumeBox() {
        // The pending hide is cancelled before the null check, so a timer posted earlier is
        // removed even when the views are not bound yet.
        handler.removeCallbacks(hideVolumeRunnable);
        if (volumeBox == null)
            return;
        volumeBox.setVisibility(View.GONE);
        setMoreIcon(R.drawable.select_icon_playtrl_cvtmore_vol);
    }

    /**
     * Becoming visible schedules a full refresh 200 ms later. The volume box is closed on every
     * call, whether the fragment is becoming visible or hidden.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.i("IHeartRadioPlayView", "setUserVisibleHint updateUIAll");
                    updateUIAll();
                }
            }, 200);

        }
        hideVolumeBox();
    }


    /**
     * Central redraw. Alexa or Pandora playback, when alexaEnabled, and new iHeartRadio, when
     * iheartEnabled, are handed to BottomPlayFragment.switchPlayView and this panel is not
     * updated. Otherwise the alias broadcasts go out and the sections redraw in order:
     * updateControlEnabled must run before the icon and favorite updates, because those read
     * isEnabled().
     */
    private void updateUIAll() {
        if (getActivity() != null) {
            final PlayStatus deviceInfo = getPlayStatus();

            if (deviceInfo == null) {
                Log.i("BasePlayView", packageName + " updateUIAll --- deviceInfoExt == null");
            } else if (deviceInfo.isAlexaOrPandora() && AppConfig.alexaEnabled) {
                Log.i("BasePlayView", packageName + " updateUIAll --- isAlexaOrPandora");
                BottomPlayFragment.switchPlayView(getActivity(), deviceInfo);
            } else if (deviceInfo.isNewIHeartRadio() && AppConfig.iheartEnabled) {
                Log.i("BasePlayView", packageName + " updateUIAll --- isNewIHeartRadio");
                BottomPlayFragment.switchPlayView(getActivity(), deviceInfo);
            } else {
                if (getActivity() != null) {
                    Intent it = new Intent("ct header alias");
                    getActivity().sendBroadcast(it);
                    it = new Intent("bottom alias");
                    getActivity().sendBroadcast(it);
                }

                updateTitle();
                updateTrackInfo(deviceInfo, "onResume");
                updateProgress(deviceInfo);
                updateVolume(deviceInfo);
                updateControlEnabled(deviceInfo);
                updateSourceIcon(deviceInfo);
                updatePlayState(deviceInfo);
                // The cover view has to be chosen before the cover loads: loadCoverImage picks its
                // target from the coverMode that updateCoverView sets here.
                updateCoverView();
                updateSongCover(deviceInfo);
                updateModeControls(deviceInfo);
                updateFavoriteState(deviceInfo);

                // Reached for Alexa or Pandora only when alexaEnabled is false. The time bar is
                // locked after updateControlEnabled has enabled it, and the variant skin also
                // hides the favorite and playlist buttons.
                if (deviceInfo.isAlexaOrPandora()) {
                    timeSeekBar.setEnabled(false);
                    if (AppFlags.isVariantSkin) {
                        favoriteButton.setVisibility(View.INVISIBLE);
                        playlistButton.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Shows the device alias, falling back to its name when the alias is blank. For example, alias
     * "  " with name "Kitchen" shows "Kitchen", and a blank name gives an empty title.
     */
    private void updateTitle() {
        if(titleText==null){
            return;
        }
        DeviceInfo device = getCurrentDevice();
        if (device == null) {
            titleText.setText("");
            return;
        }
        String text = device.alias;
        if (text.trim().length() == 0) {
            text = device.name;
            if (text.trim().length() == 0)
                text = "";
        }

        titleText.setText(text);
    }


    /**
     * The source icon, favorite and playlist buttons are hidden only when the source name is empty
     * and the source mode is empty, UNKNOWN or NONE. This visibility step runs only when
     * songNameText was found.
     */
    private void updateTrackInfo(PlayStatus deviceInfo, String from) {
        if (songNameText != null) {// 歌名
            String songTitle = deviceInfo.albumInfo.title;
            if (TextUtils.isEmpty(songTitle)) {
                if (AppFlags.isVariantSkin && deviceInfo.isAlexaOrPandora())
                    songTitle = getString(R.string.zolo_amazon_playing_notitle);
                else
                    songTitle = "";
            }

            songNameText.setText(songTitle);

            // 源模式
            String src = deviceInfo.getSource();
            String sourceMode = deviceInfo.getSourceMode();
            if (StringUtils.isEmpty(src)
                    && (StringUtils.isEmpty(sourceMode) || sourceMode.equals("UNKNOWN") || sourceMode.equals("NONE"))) {
                sourceImage.setVisibility(View.INVISIBLE);
                favoriteButton.setVisibility(View.INVISIBLE);
                playlistButton.setVisibility(View.INVISIBLE);
            } else {
                sourceImage.setVisibility(View.VISIBLE);
                favoriteButton.setVisibility(View.VISIBLE);
                playlistButton.setVisibility(View.VISIBLE);
            }
        }

        if (singerNameText != null) {// 艺术家
            String src = deviceInfo.getSource();
            String artistName = deviceInfo.albumInfo.artist;
            // In the target region, TuneIn playback shows a fixed title string in place of the
            // artist field.
            if (SourceTypes.isTuneIn(src) && DeviceLocale.isTargetRegion()) {
                artistName = getString(R.string.title_tune);
            }
            singerNameText.setText(artistName);
        }
        updateQuality(deviceInfo);
    }

    /**
     * The quality line appears only when the source name contains "Qobuz". Codes 1 to 4 map to the
     * four quality strings, and any other code leaves the text from the previous track.
     */
    private void updateQuality(PlayStatus deviceInfo) {
        if (qualityText != null) {
            String src = deviceInfo.getSource();
            if (!src.contains("Qobuz")) {
                qualityText.setVisibility(View.GONE);
            } else {
                qualityText.setVisibility(View.VISIBLE);
                switch (deviceInfo.albumInfo.quality) {
                case 1: {
                    qualityText.setText(resources.getString(R.string.mp3_320kbps));
                }
                    break;
                case 2: {
                    qualityText.setText(resources.getString(R.string.cd_16_bits_44kHZ));
                }
                    break;
                case 3: {
                    qualityText.setText(resources.getString(R.string.hires_24_bits_to_96));
                }
                    break;
                case 4: {
                    qualityText.setText(resources.getString(R.string.hires_24_bits_to_192));
                }
                    break;
                default:
                    break;
                }
            }

        }
    }

    /**
     * Cleans up the position before drawing it. When position equals duration, equal displayed
     * texts reset both to 0. Otherwise the displayed tick text is parsed: if parseTime gives 190
     * for a 200 duration, 191 < 200, so 190 is kept and written back to the status. A position
     * past the duration also resets both to 0.
     */
    private void updateProgress(PlayStatus deviceInfo) {
        if (deviceInfo != null && totalTimeText != null && tickTimeText != null && timeSeekBar != null) {

            long pTime = deviceInfo.getPosition();
            long tTime = deviceInfo.getDuration();

            String tStr = tickTimeText.getText().toString();
            String dStr = totalTimeText.getText().toString();
            if (pTime == tTime) {
                if (tStr.trim().equals(dStr.trim())) {
                    pTime = 0;
                    tTime = 0;
                } else {
                    pTime = TimeFormat.parseTime(tStr);

                    if ((pTime + 1) < tTime)
                        deviceInfo.setPosition(pTime);
                    else {
                        pTime = 0;
                        tTime = 0;
                    }
                }
            }
            if (pTime > tTime) {
                pTime = 0;
                tTime = 0;
            }

            // A disabled time bar blanks both labels, except for Alexa or Pandora playback, which
            // still shows times.
            if (!timeSeekBar.isEnabled()) {
                if (!deviceInfo.isAlexaOrPandora()) {
                    totalTimeText.setText("");
                    tickTimeText.setText("");
                    return;
                }
                TimeFormat.parseTime(tStr);
                TimeFormat.parseTime(dStr);
            }

            totalTimeText.setText(TimeFormat.formatDuration(tTime));
            // The max is the duration, so progress, the seek listener's release position and
            // seekTo all use one scale.
            timeSeekBar.setMax((int) tTime);
            tickTimeText.setText(TimeFormat.formatElapsed(pTime));

            // The thumb moves only if it is behind the position or more than 2 ahead. For example,
            // progress 102 with position 100 gives a gap of 2 and stays put, while progress 99
            // with position 100 gives -1 and is set to 100.
            if (seekUpdateEnabled) {
                int gap = (int) (timeSeekBar.getProgress() - pTime);
                if (gap <= 0 || gap > 2)// avoid ui shine
                    timeSeekBar.setProgress((int) pTime);
            }
        }
    }

    /**
     * Mirrors the stored volume onto the bar. setProgress does not re-enter setVolume, because
     * SeekBarChangeAdapter forwards only changes made by the user.
     */
    private void updateVolume(PlayStatus deviceInfoExt) {
        if (volumeSeekBar != null) {
            int val = deviceInfoExt.getVolume();
            volumeSeekBar.setProgress(val);
        }
    }

    /**
     * Sets which controls are enabled for each source mode. The time bar is re-enabled at the
     * start of every call, and only LINE-IN, BLUETOOTH and OPTICAL disable it. Modes are compared
     * exactly, except SPOTIFY, which is trimmed and upper-cased. An unknown mode disables all six
     * buttons but leaves seeking on.
     */
    private void updateControlEnabled(PlayStatus deviceInfo) {
        if (deviceInfo == null) {
            return;
        }
        String mode = deviceInfo.getSourceMode();
        timeSeekBar.setEnabled(true);
        if (mode.equals("AIRPLAY")) {
            modeButton.setEnabled(false);
            prevButton.setEnabled(true);
            nextButton.setEnabled(true);
            playButton.setEnabled(true);
            favoriteButton.setEnabled(false);
            playlistButton.setEnabled(true);
        } else if (mode.equals("SONGLIST-LOCAL")) {
            modeButton.setEnabled(true);
            prevButton.setEnabled(true);
            nextButton.setEnabled(true);
            playButton.setEnabled(true);
            playlistButton.setEnabled(true);
            // A USB-disk source in a local song list cannot be a favorite, while other local
            // sources can.
            if (SourceTypes.isUsbDisk(deviceInfo.getSource()))
                favoriteButton.setEnabled(false);
            else
                favoriteButton.setEnabled(true);
        } else if (mode.equals("SONGLIST-LOCAL_TF")) {
            modeButton.setEnabled(true);
            prevButton.setEnabled(true);
            nextButton.setEnabled(true);
            playButton.setEnabled(true);
            playlistButton.setEnabled(true);
            if (SourceTypes.isUsbDisk(deviceInfo.getSource()))
                favoriteButton.setEnabled(false);
            else
                favoriteButton.setEnabled(true);
        } else if (mode.equals("THIRD-DLNA")) {
            modeButton.setEnabled(false);
            prevButton.setEnabled(false);
            nextButton.setEnabled(false);
            playButton.setEnabled(true);
            favoriteButton.setEnabled(false);
            playlistButton.setEnabled(true);
        } else if (mode.equals("LINE-IN") || mode.equals("BLUETOOTH") || mode.equals("OPTICAL")) {
            modeButton.setEnabled(false);
            prevButton.setEnabled(false);
            nextButton.setEnabled(false);
            playButton.setEnabled(false);
            favoriteButton.setEnabled(false);
            playlistButton.setEnabled(false);
            timeSeekBar.setEnabled(false);
            timeSeekBar.setProgress(0);
        } else if (mode.trim().toUpperCase().equals("SPOTIFY")) {
            modeButton.setEnabled(true);
            favoriteButton.setEnabled(false);
            prevButton.setEnabled(true);
            nextButton.setEnabled(true);
            playButton.setEnabled(true);
            playlistButton.setEnabled(true);
        } else if (SourceTypes.isQPlayOrQingting(mode)) {
            modeButton.setEnabled(false);
            prevButton.setEnabled(true);
            nextButton.setEnabled(true);
            playButton.setEnabled(true);
            favoriteButton.setEnabled(false);
            playlistButton.setEnabled(true);
        } else if (SourceTypes.isAlexaOrAliRpc(mode)) {
            modeButton.setEnabled(false);
            prevButton.setEnabled(true);
            nextButton.setEnabled(true);
            playButton.setEnabled(true);
            favoriteButton.setEnabled(false);
            playlistButton.setEnabled(true);
        } else if (mode.equals("ALEXA")) {
            modeButton.setEnabled(false);
            prevButton.setEnabled(false);
            nextButton.setEnabled(true);
            playButton.setEnabled(true);
            favoriteButton.setEnabled(false);
            playlistButton.setEnabled(false);
        } else if (mode.equals("ALEXA_PANDORA")) {
            modeButton.setEnabled(false);
            prevButton.setEnabled(false);
            nextButton.setEnabled(true);
            playButton.setEnabled(true);
            favoriteButton.setEnabled(false);
            playlistButton.setEnabled(true);
        } else if (mode.equals("SONGLIST-NETWORK")) {
            String src = deviceInfo.getSource();
            if (SourceTypes.isTuneIn(src)) {// TuneIn
                modeButton.setEnabled(false);
                prevButton.setEnabled(false);
                nextButton.setEnabled(false);
                playButton.setEnabled(true);
                favoriteButton.setEnabled(true);
                playlistButton.setEnabled(true);
            } else if (SourceTypes.isAppSongs(src)) {
                modeButton.setEnabled(true);
                prevButton.setEnabled(true);
                nextButton.setEnabled(true);
                playButton.setEnabled(true);
                favoriteButton.setEnabled(true);
                playlistButton.setEnabled(true);
            } else if (SourceTypes.isTidal(src)) {
                modeButton.setEnabled(true);
                prevButton.setEnabled(true);
                nextButton.setEnabled(true);
                playButton.setEnabled(true);
                favoriteButton.setEnabled(true);
                playlistButton.setEnabled(true);
            } else if (src.contains("Ximalaya")) {
                modeButton.setEnabled(true);
                prevButton.setEnabled(true);
                nextButton.setEnabled(true);
                playButton.setEnabled(true);
                favoriteButton.setEnabled(true);
                playlistButton.setEnabled(true);
            } else if (src.contains("Qingtingfm")) {
                prevButton.setEnabled(true);
                nextButton.setEnabled(true);
                playButton.setEnabled(true);
                modeButton.setEnabled(true);
                favoriteButton.setEnabled(false);
                playlistButton.setEnabled(true);
            } else if (src.contains("Tidal")) {
                modeButton.setEnabled(true);
                prevButton.setEnabled(true);
                nextButton.setEnabled(true);
                playButton.setEnabled(true);
                favoriteButton.setEnabled(false);
                playlistButton.setEnabled(true);
            } else if (src.contains("_RemoteLocal")) {
                modeButton.setEnabled(true);
                prevButton.setEnabled(true);
                nextButton.setEnabled(true);
                playButton.setEnabled(true);
                favoriteButton.setEnabled(true);
                playlistButton.setEnabled(true);
            } else if (src.contains("Rhapsody")) {
                modeButton.setEnabled(true);
                prevButton.setEnabled(true);
                playButton.setEnabled(true);
                nextButton.setEnabled(true);
                favoriteButton.setEnabled(false);
                playlistButton.setEnabled(true);
            } else if (src.contains("Qobuz")) {
                modeButton.setEnabled(true);
                prevButton.setEnabled(true);
                playButton.setEnabled(true);
                nextButton.setEnabled(true);
                favoriteButton.setEnabled(false);
                playlistButton.setEnabled(true);
            } else if (src.contains("Deezer")) {
                modeButton.setEnabled(true);
                prevButton.setEnabled(true);
                playButton.setEnabled(true);
                nextButton.setEnabled(true);
                playlistButton.setEnabled(true);
                favoriteButton.setEnabled(false);
            } else {
                modeButton.setEnabled(true);
                prevButton.setEnabled(true);
                nextButton.setEnabled(true);
                playButton.setEnabled(true);
                favoriteButton.setEnabled(true);
                playlistButton.setEnabled(true);
            }
        } else if (mode.equals("RADIO-NETWORK")) {
            String src = deviceInfo.getSource();
            if (src != null) {
                if (src.contains("Douban")) {
                    prevButton.setEnabled(false);
                    modeButton.setEnabled(false);
                    nextButton.setEnabled(true);
                    playButton.setEnabled(true);
                    favoriteButton.setEnabled(true);
                    playlistButton.setEnabled(true);
                } else if (src.contains("Pandora")) {
                    prevButton.setEnabled(false);
                    nextButton.setEnabled(true);
                    modeButton.setEnabled(false);
                    playButton.setEnabled(true);
                    favoriteButton.setEnabled(false);
                    playlistButton.setEnabled(true);
                } else if (src.contains("TuneIn")) {
                    modeButton.setEnabled(false);
                    prevButton.setEnabled(false);
                    nextButton.setEnabled(false);
                    playButton.setEnabled(true);
                    favoriteButton.setEnabled(true);
                    playlistButton.setEnabled(true);
                } else if (src.contains("vTuner")) {
                    modeButton.setEnabled(false);
                    prevButton.setEnabled(false);
                    nextButton.setEnabled(false);
                    playButton.setEnabled(true);
                    favoriteButton.setEnabled(true);
                    playlistButton.setEnabled(true);
                } else if (src.contains("iHeartRadio")) {
                    modeButton.setEnabled(false);
                    prevButton.setEnabled(false);
                    playButton.setEnabled(true);
                    favoriteButton.setEnabled(false);
                    nextButton.setEnabled(true);
                    playlistButton.setEnabled(true);
                    playlistButton.setEnabled(false);
                } else if (src.equalsIgnoreCase("RadioNet")) {
                    modeButton.setEnabled(false);
                    prevButton.setEnabled(false);
                    playButton.setEnabled(true);
                    favoriteButton.setEnabled(false);
                    nextButton.setEnabled(false);
                    playlistButton.setEnabled(true);
                    favoriteButton.setEnabled(false);
                } else if (src.contains("Qingtingfm")) {
                    modeButton.setEnabled(false);
                    playButton.setEnabled(true);
                    favoriteButton.setEnabled(false);
                    prevButton.setEnabled(false);
                    nextButton.setEnabled(false);
                    playlistButton.setEnabled(true);
                } else if (SourceTypes.isQobuz(src)) {
                    modeButton.setEnabled(true);
                    prevButton.setEnabled(true);
                    nextButton.setEnabled(true);
                    playButton.setEnabled(true);
                    favoriteButton.setEnabled(false);
                    playlistButton.setEnabled(true);
                }
            }
        } else if (mode.equals("STATION-NETWORK")) {
            String src = deviceInfo.getSource();
            if (src != null) {
                if (src.contains("Douban")) {
                    prevButton.setEnabled(false);
                    playButton.setEnabled(true);
                    modeButton.setEnabled(false);
                    nextButton.setEnabled(true);
                    favoriteButton.setEnabled(true);
                    playlistButton.setEnabled(true);
                } else if (src.contains("Pandora")) {
                    prevButton.setEnabled(false);
                    playButton.setEnabled(true);
                    nextButton.setEnabled(true);
                    modeButton.setEnabled(false);
                    favoriteButton.setEnabled(false);
                    playlistButton.setEnabled(true);
                } else if (src.contains("iHeartRadio")) {
                    modeButton.setEnabled(false);
                    prevButton.setEnabled(false);
                    playlistButton.setEnabled(true);
                    nextButton.setEnabled(true);
                    playButton.setEnabled(true);
                    favoriteButton.setEnabled(false);
                    playlistButton.setEnabled(false);
                } else if (src.contains("TuneIn")) {
                    modeButton.setEnabled(false);
                    prevButton.setEnabled(false);
                    nextButton.setEnabled(false);
                    playButton.setEnabled(true);
                    favoriteButton.setEnabled(true);
                    playlistButton.setEnabled(true);
                } else if (src.contains("Qingtingfm")) {
                    modeButton.setEnabled(false);
                    playButton.setEnabled(true);
                    favoriteButton.setEnabled(false);
                    prevButton.setEnabled(false);
                    nextButton.setEnabled(false);
                    playlistButton.setEnabled(true);
                } else if (src.contains("Rhapsody")) {// Rhapsody
                    modeButton.setEnabled(false);
                    prevButton.setEnabled(false);
                    playButton.setEnabled(true);
                    nextButton.setEnabled(true);
                    playlistButton.setEnabled(true);
                    favoriteButton.setEnabled(false);
                } else if (src.contains("Qobuz")) {// Qobuz
                    modeButton.setEnabled(true);
                    prevButton.setEnabled(true);
                    playButton.setEnabled(true);
                    nextButton.setEnabled(true);
                    favoriteButton.setEnabled(false);
                    playlistButton.setEnabled(true);
                } else if (src.contains("Deezer")) {// Deezer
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
            playlistButton.setEnabled(false);
        }
    }

    /**
     * A DLNA icon result, which also covers unmatched source names, hides the source image on the
     * variant skin. Other skins keep showing it, and setSourceIcon runs in both branches.
     */
    private void updateSourceIcon(PlayStatus deviceInfo) {
        if (sourceImage == null || deviceInfo == null) {
            return;
        }
        int iconRes = getSourceIconRes(deviceInfo);
        if (iconRes != R.drawable.icon_source_type_dlna){
            if(AppFlags.isVariantSkin)
                sourceImage.setVisibility(View.VISIBLE);
            setSourceIcon(iconRes);
        }else{
            if(AppFlags.isVariantSkin)
                sourceImage.setVisibility(View.INVISIBLE);
            setSourceIcon(iconRes);
        }
    }

    /**
     * Only PLAYING shows the play-state icon. Every other state, an empty state or a null status
     * shows the paused icon. With cover rotation on, the four states map to start, pause, cancel
     * and reset. The prev icon is re-applied on every call so its tint follows the current enabled
     * state.
     */
    private void updatePlayState(PlayStatus deviceInfo) {
        if (deviceInfo == null || playButton == null) {
            setPlayIcon(R.drawable.select_icon_playtrl_cvtpaused);
            return;
        }
        String ps = deviceInfo.getPlayState();
        if (ps == null || ps.length() <= 0) {
            setPlayIcon(R.drawable.select_icon_playtrl_cvtpaused);
            return;
        }
        if (ps.equals("STOPPED")) {
            setPlayIcon(R.drawable.select_icon_playtrl_cvtpaused);
            if (AppConfig.rotateCoverEnabled) {
                setCoverRotationState(STATE_STOP);
            }
        } else if (ps.equals("PLAYING")) {
            setPlayIcon(R.drawable.select_icon_playtrl_cvtplay);
            if (AppConfig.rotateCoverEnabled) {
                setCoverRotationState(STATE_PLAYING);
            }
        } else if (ps.equals("PAUSED_PLAYBACK")) {
            setPlayIcon(R.drawable.select_icon_playtrl_cvtpaused);
            if (AppConfig.rotateCoverEnabled) {
                setCoverRotationState(STATE_PAUSED);
            }
        } else {
            setPlayIcon(R.drawable.select_icon_playtrl_cvtpaused);
            if (AppConfig.rotateCoverEnabled) {
                setCoverRotationState(STATE_CLOSEREPEAT);
            }
        }

        setPrevIcon(R.drawable.select_icon_playtrl_cvtprev);
    }

    /**
     * Spotify uses the square ihrCover with no blurred background. The navy theme uses the
     * rotating cover without background, and every other theme uses the circle with the blurred
     * background.
     */
    private void updateCoverView() {
        if (isSpotify()) {
            showIHRCover();
        } else {
            if (!AppFlags.isNavyTheme) {
                showCircleCover();
            } else {
                showRotateCover();
            }
        }
    }

    /**
     * Alexa or Pandora always tries the art URL, even with empty metadata. Other sources with
     * empty title, artist and album show the default cover instead of loading.
     */
    private void updateSongCover(PlayStatus deviceInfo) {
        Log.i("BasePlayView", "updateSongCover");
        if (deviceInfo.isAlexaOrPandora()) {
            Log.i("BasePlayView", "updateSongCover --- isAlexaOrPandora");
            loadCoverImage(deviceInfo.albumInfo.albumArtUrl);
        } else if (TextUtils.isEmpty(deviceInfo.albumInfo.title)
                && TextUtils.isEmpty(deviceInfo.albumInfo.artist)
                && TextUtils.isEmpty(deviceInfo.albumInfo.album)) {
            showDefaultCover();
            return;
        } else {
            loadCoverImage(deviceInfo.albumInfo.albumArtUrl);
        }


    }

    private void updateModeControls(PlayStatus deviceInfo) {
        if (deviceInfo != null) {
            if (isSpotify()) {
                updateSpotifyModeIcon(deviceInfo);
            } else {
                setModeIconFromState(deviceInfo);
            }
        }
    }

    private void updateFavoriteState(PlayStatus deviceInfo) {
        if (deviceInfo != null) {
            updateFavoriteStatus(deviceInfo);
        }
    }


    /**
     * The SeekBar finds its layers by the background, secondaryProgress and progress ids. The
     * ScaleDrawable has horizontal scale 1 and no vertical scaling (-1), so its width follows the
     * level the bar sets: level 5000 of 10000 draws half the width. The old bounds are copied
     * because the new drawable has none until the next layout.
     */
    @SuppressWarnings("deprecation")
    private void setupSeekBarStyle() {
        if (timeSeekBar != null) {
            // Seekbar 的颜色
            ColorDrawable colorDrawable = new ColorDrawable(resources.getColor(R.color.gray));
            ColorDrawable colorDrawable2 = new ColorDrawable(resources.getColor(R.color.gray));
            ColorDrawable colorDrawable3 = new ColorDrawable(ThemeColors.activeAccent);
            ScaleDrawable sd = new ScaleDrawable(colorDrawable3, Gravity.LEFT, 1, -1);

            Drawable[] pgds = {colorDrawable, colorDrawable2, sd};

            LayerDrawable ld = new LayerDrawable(pgds);
            ld.setId(0, android.R.id.background);
            ld.setId(1, android.R.id.secondaryProgress);
            ld.setId(2, android.R.id.progress);

            Rect bounds = timeSeekBar.getProgressDrawable().getBounds();
            timeSeekBar.setProgressDrawable(ld);
            timeSeekBar.getProgressDrawable().setBounds(bounds);
        }

        if (volumeSeekBar != null) {
            // Volume Seekbar 的颜色
            ColorDrawable colorDrawable11 = new ColorDrawable(resources.getColor(R.color.gray));
            ColorDrawable colorDrawable21 = new ColorDrawable(resources.getColor(R.color.gray));
            ColorDrawable colorDrawable31 = new ColorDrawable(ThemeColors.activeAccent);
            ScaleDrawable sd2 = new ScaleDrawable(colorDrawable31, Gravity.LEFT, 1, -1);

            Drawable[] pgds2 = {colorDrawable11, colorDrawable21, sd2};

            LayerDrawable ld2 = new LayerDrawable(pgds2);
            ld2.setId(0, android.R.id.background);
            ld2.setId(1, android.R.id.secondaryProgress);
            ld2.setId(2, android.R.id.progress);

            Rect bounds2 = volumeSeekBar.getProgressDrawable().getBounds();
            volumeSeekBar.setProgressDrawable(ld2);
            volumeSeekBar.getProgressDrawable().setBounds(bounds2);
        }
    }


    /**
     * Every field lookup must finish before setupSeekBarStyle, which restyles both seek bars found
     * here.
     */
    public void findViews() {
        collapseButton = (Button) rootView.findViewById(R.id.vcollapse);

        circleCover = (CircleImageView) rootView.findViewById(R.id.vcircle_img);
        rotateCover = (CircleImageView) rootView.findViewById(R.id.vrotate_cover);
        ihrCover = (ImageView) rootView.findViewById(R.id.vihr_img);

        sourceImage = (ImageView) rootView.findViewById(R.id.vsource);
        qualityText = (TextView) rootView.findViewById(R.id.vquality);
        timeBox = (RelativeLayout) rootView.findViewById(R.id.vsong_timebox);
        shadowView = (ImageView) rootView.findViewById(R.id.vshadow);
        shadowPercentView = (ImageView) rootView.findViewById(R.id.vshadow_percent);
        backButton = (Button) rootView.findViewById(R.id.vbtn_back);
        titleText = (TextView) rootView.findViewById(R.id.vtitle);


        imagesLayout = (RelativeLayout) rootView.findViewById(R.id.rl_images);
        tickTimeText = (TextView) rootView.findViewById(R.id.vsong_timetick);
        totalTimeText = (TextView) rootView.findViewById(R.id.vsong_timetotal);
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
        volumeBarIcon = (ImageView) rootView.findViewById(R.id.vvolume_bar);

        volumeSeekBar = (SeekBar) rootView.findViewById(R.id.vseek_vol);
        favoriteButton = (ImageView) rootView.findViewById(R.id.vfavorite);
        playlistButton = (ImageView) rootView.findViewById(R.id.vsong_list);
        setupSeekBarStyle();
    }
    /**
     * Requires findViews first. The seek bars get separate listeners: timeSeekBar acts only on
     * release, and the volume bar goes through SeekBarChangeAdapter so it can also report
     * touch-down.
     */
    public void bindListeners() {
        collapseButton.setOnClickListener(controlClickListener);
        moreButton.setOnClickListener(controlClickListener);
        modeButton.setOnClickListener(controlClickListener);
        nextButton.setOnClickListener(controlClickListener);
        playButton.setOnClickListener(controlClickListener);
        prevButton.setOnClickListener(controlClickListener);
        backButton.setOnClickListener(controlClickListener);
        contentLayout.setOnClickListener(controlClickListener);
        playlistButton.setOnClickListener(controlClickListener);
        favoriteButton.setOnClickListener(controlClickListener);
        titleText.setOnClickListener(controlClickListener);

        timeSeekBar.setOnSeekBarChangeListener(seekBarListener);
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBarChangeAdapter(volumeServiceListener));

        // swallow touches so they do not reach views underneath
        rootView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // The root consumes every touch, so the volume box needs its own listener. It keeps
        // ancestors from taking over a horizontal volume drag.
        volumeBox.setOnTouchListener(volumeTouchListener);

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            int initialHeight = -1;
            @Override
            public void onGlobalLayout() {
                // initialHeight keeps the cover sizing to the first layout pass of this listener.
                // Later layouts, including volume box toggles, do not resize the covers. The
                // listener then removes itself.
                if (initialHeight==-1) {
                    initialHeight = timeBox.getHeight();
                    adjustCoverSize(initialHeight);
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }

        });
    }

    /**
     * The normal skin uses computeCoverSize scaled by 0.9666667, and the variant skin uses
     * computeCoverSizeAlt unscaled. For example, 620 becomes 599 after int truncation. The rotate
     * and ihr covers get that square size, and the circle gets 65% of it: a size of 600 gives a
     * 390 circle.
     */
    private void adjustCoverSize(int timeHeight){
        if ( getActivity() == null)return;

        int size = 0;
        size = (int) (computeCoverSize() * 0.9666667f);
        if(AppFlags.isVariantSkin)
            size = computeCoverSizeAlt();

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rotateCover.getLayoutParams();
        params.height = size;
        params.width = params.height;
        rotateCover.setLayoutParams(params);


        params = (RelativeLayout.LayoutParams) ihrCover.getLayoutParams();
        params.height = size;
        params.width = params.height;
        ihrCover.setLayoutParams(params);

        params=(RelativeLayout.LayoutParams) circleCover.getLayoutParams();

        params.height=(int) (size*0.65f);
        params.width=params.height;
        circleCover.setLayoutParams(params);
    }
    /**
     * 计算专辑图大小
     */
    private int computeCoverSize() {
        // Starts from the screen height and subtracts every fixed row, the measured volume icon, a
        // px80 margin and the status bar. A result wider than the screen becomes the width minus
        // px40. For example, 1920 - 900 - 80 - 60 = 880 fits a 1080 width, while 1200 would become
        // 1040. It needs a finished layout, since getHeight is 0 before one.
        int size;
        //整个页面高度
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int pageH = dm.heightPixels;
        int pageW = dm.widthPixels;

        //顶部高度
        View v1 = rootView.findViewById(R.id.play_view_header);
        if (null != v1) {
            pageH -= v1.getHeight();
        }
        //顶部可选设备源高度
        View v2 = rootView.findViewById(R.id.rl_source);
        if (null != v2) {
            pageH -= v2.getHeight();
        }
        //控制列表选项高度
        View v3 = rootView.findViewById(R.id.rl_option);
        if (null != v3) {
            pageH -= v3.getHeight();
        }
        //时间进度高度
        View v4= timeBox;
        if (null != v4) {
            pageH -= v4.getHeight();
        }
        View v5 = rootView.findViewById(R.id.rl_play_control);
        if (null != v5) {
            pageH -= v5.getHeight();
        }

        //音量控制高度
        if (null != volumeBarIcon) {
            // measure(0, 0) uses unspecified measure specs, which gives the icon's natural height
            // even while the volume box is GONE and the icon has no laid-out size.
            volumeBarIcon.measure(0, 0);
            pageH -= volumeBarIcon.getMeasuredHeight();
        }
        size = pageH - resources.getDimensionPixelSize(R.dimen.px80);

        StatusBarHelper.StatusBarInfo statusBarInfo = new StatusBarHelper((Activity) rootView.getContext()).getStatusBarInfo();
        if (statusBarInfo != null) {
            int h_statusBar = statusBarInfo.getHeight();
            int mode = statusBarInfo.getMode();
            // Only the status bar height is used. Its mode is read but does not change the size.
            size -= h_statusBar;
        }
        // Keeps the square cover within the screen width, with a px40 margin once it would
        // overflow.
        if (size > pageW) {
            size = pageW - resources.getDimensionPixelSize(R.dimen.px40);
        }
        return size;
    }

    // same as computeCoverSize, with smaller margins
    private int computeCoverSizeAlt() {
        int size;
        //整个页面高度
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int pageH = dm.heightPixels;
        int pageW = dm.widthPixels;

        //顶部高度
        View v1 = rootView.findViewById(R.id.play_view_header);
        if (null != v1) {
            pageH -= v1.getHeight();
        }
        //顶部可选设备源高度
        View v2 = rootView.findViewById(R.id.rl_source);
        if (null != v2) {
            pageH -= v2.getHeight();
        }
        //控制列表选项高度
        View v3 = rootView.findViewById(R.id.rl_option);
        if (null != v3) {
            pageH -= v3.getHeight();
        }
        //时间进度高度
        View v4= timeBox;
        if (null != v4) {
            pageH -= v4.getHeight();
        }
        View v5 = rootView.findViewById(R.id.rl_play_control);
        if (null != v5) {
            pageH -= v5.getHeight();
        }

        //音量控制高度
        if (null != volumeBarIcon) {
            volumeBarIcon.measure(0, 0);
            pageH -= volumeBarIcon.getMeasuredHeight();
        }
        size = pageH - resources.getDimensionPixelSize(R.dimen.px60);

        StatusBarHelper.StatusBarInfo statusBarInfo = new StatusBarHelper((Activity) rootView.getContext()).getStatusBarInfo();
        if (statusBarInfo != null) {
            int h_statusBar = statusBarInfo.getHeight();
            int mode = statusBarInfo.getMode();
            size -= h_statusBar;
        }
        if (size > pageW) {
            size = pageW - resources.getDimensionPixelSize(R.dimen.px20);
        }
        return size;
    }

    /**
     * On a master, each slave's stored volume is set to the same absolute value, and its
     * MultiroomApi call is posted to the handler so it runs after the current event. The master's
     * own volume is then sent. A non-master changes only while volumeLocked is false, otherwise
     * the drag is not sent.
     */
    private void setVolume(final int progress) {
        final DeviceInfo deviceInfo = getCurrentDevice();
        if(deviceInfo==null) return;
        DeviceChannel channel = WAApplication.instance.getDeviceChannel();
        int step = progress - deviceInfo.playStatus.getVolume();
        if (deviceInfo.role.equals("master")) {
            for (final DeviceInfo slave : DeviceManager.getInstance().getSlaves(deviceInfo.uuid)) {
                slave.playStatus.getVolume();
                slave.playStatus.setVolume(progress);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        MultiroomApi.setSlaveVolume(deviceInfo, slave, progress);

                    }
                });

            }

            deviceInfo.playStatus.setVolume(progress);
            if (channel != null)
                channel.setVolume(progress);
        } else {
            if (!WAApplication.instance.volumeLocked) {
                deviceInfo.playStatus.setVolume(progress);
                if (channel != null)
                    channel.setVolume(progress);
            }
        }


    }

    private void setSeekUpdateEnabled(boolean enabled) {
        seekUpdateEnabled = enabled;
    }

    public void onLayoutIdle() {

    }

    /**
     * Posting moves the icon change onto the handler's thread whatever thread the network callback
     * uses. true shows the favorited icon and false the plain one.
     */
    private void postFavoriteState(final boolean a) {
        boolean canHandle = handler != null;
        if (canHandle) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (a) {
                        setFavoriteDrawable(R.drawable.icon_favorite_p, 1);
                    } else {
                        setFavoriteDrawable(R.drawable.icon_favorite_f, 0);
                    }
                }
            });
        }
    }

    /**
     * Ids of 0 or below are ignored. Tinting depends on the status passed along: -1 disabled, 0
     * unchecked, 1 checked.
     */
    private void setFavoriteDrawable(int resId, int status) {
        if (resId > 0) {
            tintFavoriteDrawable(resId, status);
        }
    }

    /**
     * Authorizes, then removes the station. Any failure, in either step, restores the favorited
     * icon, because the station is still stored. Every outcome closes the progress dialog opened
     * by the click.
     */
    private void removeFavoriteById(final long favoriteId) {

        NetworkCallManager.authorize(new RequestCallback() {

            @Override
            public void onSuccess() {
                NetworkCallManager.removeFavorite(favoriteId, new RequestCallback() {

                    @Override
                    public void onSuccess() {
                        WAApplication.instance.showProgressDialog(getActivity(), false, null);
                        WAApplication.instance.showToast(getActivity(), true, StringResources.getString("content_Remove"));
                        postFavoriteState(false);
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        WAApplication.instance.showProgressDialog(getActivity(), false, null);
                        postFavoriteState(true);
                        WAApplication.instance.showToast(getActivity(), true, StringResources.getString("playview_This_song_cannot_be_added_to_Favorites_"));
                    }
                });
            }

            @Override
            public void onFailure(Throwable e) {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
                postFavoriteState(true);
                WAApplication.instance.showToast(getActivity(), true, StringResources.getString("playview_This_song_cannot_be_added_to_Favorites_"));
            }
        });

    }

    /**
     * Mirror of the removal: authorize, then add. Success shows the favorited icon, and a failure
     * in either step shows the plain icon and the refusal toast.
     */
    private void addFavoriteById(final long favoriteId) {
        NetworkCallManager.authorize(new RequestCallback() {

            @Override
            public void onSuccess() {
                NetworkCallManager.addFavorite(favoriteId, new RequestCallback() {

                    @Override
                    public void onSuccess() {
                        WAApplication.instance.showProgressDialog(getActivity(), false, null);
                        WAApplication.instance.showToast(getActivity(), true, StringResources.getString("content_Added_successfully"));
                        postFavoriteState(true);
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        WAApplication.instance.showProgressDialog(getActivity(), false, null);
                        postFavoriteState(false);
                        WAApplication.instance.showToast(getActivity(), true, StringResources.getString("playview_This_song_cannot_be_added_to_Favorites_"));
                    }
                });
            }

            @Override
            public void onFailure(Throwable e) {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
                WAApplication.instance.showToast(getActivity(), true, StringResources.getString("playview_This_song_cannot_be_added_to_Favorites_"));
                postFavoriteState(false);
            }
        });
    }

    /**
     * A 30-second post closes the progress dialog if no reply comes. Each reply closes it at once
     * and clears every pending handler callback, which also removes that timeout and any queued
     * volume-box hide. Success posts the liked state, and failure sets the unliked state directly.
     * Without an activity the reply is ignored.
     */
    private void likeSong(LikeableSongInfo song) {
        LikeRequest likeRequest = new LikeRequest();
        WAApplication.instance.showProgressDialog(getActivity(), true, StringResources.getString("playview_Please_wait"));
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
            }
        }, 30000);
        likeRequest.sendAction(song.songId, "like_song", new LikeRequest.LikeRequestCallback() {

            @Override
            public void onSuccess() {
                if (getActivity() != null) {
                    WAApplication.instance.showProgressDialog(getActivity(), false, null);

                    if (handler != null) {
                        handler.removeCallbacksAndMessages(null);
                    }

                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                setFavoriteState(1);
                                WAApplication.instance.showToast(getActivity(), true, StringResources.getString("content_Added_successfully"));
                            }
                        });
                    }
                }
            }

            @Override
            public void onFailure(Throwable e) {
                if (getActivity() != null) {
                    WAApplication.instance.showProgressDialog(getActivity(), false, null);

                    if (handler != null) {
                        handler.removeCallbacksAndMessages(null);
                    }

                    setFavoriteState(0);
                    WAApplication.instance.showToast(getActivity(), true, StringResources.getString("playview_This_song_cannot_be_added_to_Favorites_"));
                }
            }
        });
    }

    /**
     * Same structure as likeSong with the states reversed: success posts the unliked state and
     * failure restores the liked one.
     */
    private void unlikeSong(LikeableSongInfo song) {
        LikeRequest likeRequest = new LikeRequest();
        WAApplication.instance.showProgressDialog(getActivity(), true, StringResources.getString("playview_Please_wait"));
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
            }
        }, 30000);
        likeRequest.sendAction(song.songId, "unlike_song", new LikeRequest.LikeRequestCallback() {

            @Override
            public void onSuccess() {
                if (getActivity() != null) {
                    WAApplication.instance.showProgressDialog(getActivity(), false, null);

                    if (handler != null) {
                        handler.removeCallbacksAndMessages(null);
                    }

                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                setFavoriteState(0);
                                WAApplication.instance.showToast(getActivity(), true, StringResources.getString("content_Remove"));
                            }
                        });
                    }
                }
            }

            @Override
            public void onFailure(Throwable e) {
                if (getActivity() != null) {
                    WAApplication.instance.showProgressDialog(getActivity(), false, null);

                    if (handler != null) {
                        handler.removeCallbacksAndMessages(null);
                    }

                    setFavoriteState(1);
                    WAApplication.instance.showToast(getActivity(), true, StringResources.getString("playview_This_song_cannot_be_added_to_Favorites_"));
                }
            }
        });
    }

    /**
     * A station not yet stored is added, and the icon changes only when the add succeeds. A stored
     * station goes to the confirm dialog with favorite id 0, which is unused outside the vTuner
     * path.
     */
    private void toggleTuneInFavorite(String source, AlbumInfo aInfo){
        if (!this.favoriteManager.isTuneInStation(aInfo)) {
            boolean addOk = this.favoriteManager.addTuneInStation(aInfo);
            if (addOk){
                WAApplication.instance.showToast(getActivity(), true, StringResources.getString("content_Added_successfully"));
                setFavoriteState(1);
             }
            else
                WAApplication.instance.showToast(getActivity(), true, StringResources.getString("playview_This_song_cannot_be_added_to_Favorites_"));
        }
        else
            confirmRemoveFavorite(source,aInfo,0);
    }

    /**
     * Removes without checking a result, so the removed toast and the unchecked icon always
     * follow.
     */
    private void removeTuneInFavorite(AlbumInfo aInfo){
        this.favoriteManager.removeTuneInStation(aInfo);
        WAApplication.instance.showToast(getActivity(), true, StringResources.getString("content_Remove"));
        setFavoriteState(0);
    }

    private void toggleFavoriteSong(String source, AlbumInfo albumInfo) {
        // Same toggle as toggleTuneInFavorite, but against the general favorites store instead of the
        // TuneIn station list.
        if (!this.favoriteManager.isFavorite(albumInfo)) {
            boolean addOk = this.favoriteManager.addFavorite(albumInfo);
            if (addOk){
                WAApplication.instance.showToast(getActivity(), true, StringResources.getString("content_Added_successfully"));
                setFavoriteState(1);
            }
            else
                WAApplication.instance.showToast(getActivity(), true, StringResources.getString("playview_This_song_cannot_be_added_to_Favorites_"));
        }else
            confirmRemoveFavorite(source, albumInfo, 0);

    }

    /**
     * Same unconditional toast and icon reset as removeTuneInFavorite, applied to the general
     * favorites store.
     */
    private void deleteFavoriteSong(AlbumInfo albumInfo) {
        this.favoriteManager.removeFavorite(albumInfo);
        WAApplication.instance.showToast(getActivity(), true, StringResources.getString("content_Remove"));
        setFavoriteState(0);
    }

    /**
     * Runs after the user confirms removal and classifies the source in the same order as the
     * click handler. The likeable branch casts the album info, which the click path has already
     * checked. Only the vTuner branch uses favoriteId, and its album info is null there.
     */
    private void dispatchFavoriteAction(String srcName, AlbumInfo albumInfo,long favoriteId){
        if (SourceTypes.isAppSongs(srcName)) {
            deleteFavoriteSong(albumInfo);
        } else if (SourceTypes.isLikeable(srcName)) {

            unlikeSong((LikeableSongInfo) albumInfo);
        } else if (SourceTypes.isTuneIn(srcName)) {// TuneIn
            removeTuneInFavorite(albumInfo);
        } else if (SourceTypes.isVTuner(srcName)) {// vTuner
            removeFavoriteById(favoriteId);
        } else {// Other Source
            deleteFavoriteSong(albumInfo);
        }
    }

    /**
     * Two dialog styles. In the ConfirmDialog path the removal runs from onRightClick, after the
     * dismiss call comes after it. In the AlertDialog2 path it runs from onLeftClick, after
     * dismissing. Any other callback only closes the dialog.
     */
    private void confirmRemoveFavorite(final String s, final AlbumInfo albumInfo, final long favoriteId){

        if(AppFlags.isVariantSkin){
            ConfirmDialog dialog=new ConfirmDialog(getActivity());
            dialog.hideTitle();
            dialog.setMessage(StringResources.getString("playview_Remove_from_the_list_"));
            dialog.setButtonTexts(StringResources.getString("playview_Confirm"), StringResources.getString("playview_Cancel"));
            dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                @Override
                public void onLeftClick(Dialog dlg) {
                    dlg.dismiss();
                }

                @Override
                public void onRightClick(Dialog dlg) {
                    dispatchFavoriteAction(s,albumInfo,favoriteId);
                    dlg.dismiss();
                }
            });
            dialog.show();
        }else{
            final AlertDialog2 dialog2=new AlertDialog2(getContext());
            dialog2.setMessage(StringResources.getString("playview_Remove_from_the_list_"));
            dialog2.setMessageColor(WAApplication.instance.getResources().getColor(R.color.black));
            dialog2.setButtonTexts(StringResources.getString("playview_Cancel"), StringResources.getString("playview_Confirm"));
            dialog2.setListener(new AlertDialog2.AlertDialogListener() {
                @Override
                public void onLeftClick(Dialog dlg) {
                    dialog2.dismiss();
                    dispatchFavoriteAction(s,albumInfo,favoriteId);
                }

                @Override
                public void onRightClick(Dialog dlg) {
                    dialog2.dismiss();
                }
            });
            dialog2.show();

        }


    }


    /**
     * Called from onCreateView after findViews, because the covers and the themed views must
     * already be bound.
     */
    public void initCoverRotation(){
        rotateCover.setSmoothness(20);
        circleCover.setSmoothness(20);
        applyThemeForDevice();
    }

    private void setBackButtonBackground(Drawable drawable) {
        if (drawable != null && backButton != null) {
            backButton.setBackground(drawable);
        }
    }

    private void setCollapseBackground(Drawable drawable) {
        if (drawable != null && collapseButton != null) {
            collapseButton.setBackground(drawable);
        }
    }


    /**
     * Navy theme: text and icon colors come from ThemeColors, and the back and collapse drawables
     * get colour-state tints so pressed states show. The back button text is cleared because the
     * drawable replaces it.
     */
    private void applyThemeStyle() {
        rootView.setBackgroundColor(ThemeColors.contentBackground);

        titleText.setTextColor(ThemeColors.pressedText);
        tickTimeText.setTextColor(ThemeColors.pressedText);
        totalTimeText.setTextColor(ThemeColors.pressedText);
        songNameText.setTextColor(ThemeColors.pressedText);

        setPlaylistIcon(R.drawable.select_icon_playctrl_songs_more);
        setMoreIcon(R.drawable.select_icon_playtrl_cvtmore_vol);
        setVolumeIcon(R.drawable.icon_channel_vol2);

        if (backButton != null) {
            //设置back按钮为空text
            backButton.setText("");
            //构建新的back drawable
            Drawable backDrawable = StringResources.wrapDrawable(resources.getDrawable(R.drawable.play_home_back_select));
            ColorStateList list = StringResources.createColorStateList(ThemeColors.pressedText, ThemeColors.inactiveGray);
            if (list != null)
                DrawableCompat.setTintList(backDrawable, list);
            setBackButtonBackground(backDrawable);
        }

        if (collapseButton != null) {
            Drawable collapseDrawable = StringResources.wrapDrawable(resources.getDrawable(R.drawable.select_playcontroll_view_collapse));
            ColorStateList list = StringResources.createColorStateList(ThemeColors.accentHighlight, ThemeColors.accentMuted);
            if (list != null)
                DrawableCompat.setTintList(collapseDrawable, list);
            setCollapseBackground(collapseDrawable);
        }
    }

    /**
     * Exactly one branch runs: variant skin, then navy, then light. When none of these flags is
     * set, the default layout styling stays.
     */
    private void applyThemeForDevice() {
        if (AppFlags.isVariantSkin) {
            // The thumb is rescaled to px70 square through scaleDrawable, which needs a
            // bitmap-backed resource.
            int voleHeight = (int) getResources().getDimension(R.dimen.px70);
            int volWidth = (int) getResources().getDimension(R.dimen.px70);
            Drawable cursor = scaleDrawable(resources.getDrawable(R.drawable.devicemanage_devicelist_009_default_an), volWidth, voleHeight);
            if (cursor != null) {
                volumeSeekBar.setThumb(cursor);
                volumeSeekBar.setPadding((int) resources.getDimension(R.dimen.px15), 0, (int) resources.getDimension(R.dimen.px15), 0);
            }
            Drawable draw = new ColorDrawable(getResources().getColor(R.color.transparent));
            shadowPercentView.setImageDrawable(draw);
            shadowView.setImageResource(R.drawable.zolo_background);
            tickTimeText.setTextColor(ThemeColors.inactiveGray);
            totalTimeText.setTextColor(ThemeColors.inactiveGray);

            tickTimeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.ts_15));
            totalTimeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.ts_15));
            titleText.setTypeface(Typeface.DEFAULT);
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.ts_bigger));
            songNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.ts_bigger));
            singerNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.ts_15));
            backButton.setText("");
            Drawable arrowBack = getResources().getDrawable(R.drawable.play_home_back_select);
            backButton.setBackground(arrowBack);
        } else if (AppFlags.isNavyTheme) {
            applyThemeStyle();
        } else if (AppFlags.isLightTheme) {
            applyThemeForOther();
            if (AppFlags.isAltTheme) {
                // On the alt theme the back button keeps its text, since applyThemeForOther skips
                // that block, and the text gets the accent color here instead.
                backButton.setTextColor(ThemeColors.activeAccent);
            }
        }
    }

    // Theme settings for the light theme
    private void applyThemeForOther() {
        setMoreIcon(R.drawable.select_icon_playtrl_cvtmore_vol);
        setVolumeIcon(R.drawable.icon_channel_vol2);
        setPlaylistIcon(R.drawable.select_icon_playctrl_songs_more);

        //设置collapse bg的颜色
        if (collapseButton != null) {
            Drawable collapseDrawable = StringResources.wrapDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.select_playcontroll_view_collapse));
            DrawableCompat.setTintList(collapseDrawable, StringResources.createColorStateList(ThemeColors.activeAccent,ThemeColors.inactiveGray));
            setCollapseBackground(collapseDrawable);
        }

        // The alt theme keeps the layout's back button instead of the tinted drawable.
        if (backButton != null && !AppFlags.isAltTheme) {
            //设置back按钮为空text
            backButton.setText("");
            //构建新的back drawable
            Drawable backDrawable = StringResources.wrapDrawable(resources.getDrawable(R.drawable.play_home_back_select));
            ColorStateList list = StringResources.createColorStateList(ThemeColors.activeAccent, ThemeColors.inactiveGray);
            if (list != null)
                DrawableCompat.setTintList(backDrawable, list);
            setBackButtonBackground(backDrawable);
        }

        songNameText.setTextColor(ThemeColors.accentPrimary);
        singerNameText.setTextColor(ThemeColors.pressedText);
        titleText.setTextColor(ThemeColors.accentPrimary);
        titleText.setBackgroundResource(R.drawable.transparent);
    }

    /**
     * Spotify playback uses its own placeholder. It also serves as the error image for loads and
     * the default for the square cover.
     */
    public int getPlaceholderRes() {
        return (getPlayStatus() != null && isSpotify()) ? R.drawable.audioplay_playhome_001_spotify
                : R.drawable.audioplay_playhome_001;
    }

    /**
     * Background image used when no blurred cover exists, chosen only by skin.
     */
    public int getDefaultCoverRes() {
        int res = AppFlags.isVariantSkin ? R.drawable.zolo_background
                : R.drawable.launchflow_launchimage_001_an;
        getPlayStatus();
        return res;
    }

    /**
     * Skips the load when the URL matches the last one requested. A null URL always loads. The URL
     * is stored before the request, so a late reply for an older URL fails the comparison and is
     * dropped: request A, then B, and A's reply sees B stored.
     */
    private void loadCoverImage(final String covUrl) {
        if (covUrl == null || !(covUrl.equals(defaultImageName))) {
            imageLoaded= false;
            defaultImageName=covUrl;
            // Fixed at request time from coverMode. When coverMode is still -1 it is null and
            // showCoverBitmap does nothing.
            final ImageView target;//cover显示的imageview
            if (coverMode==0) {
                target=circleCover;
            } else if (coverMode==1 || coverMode==2) {
                target=ihrCover;
            } else {
                target=null;
            }

            // Memory and disk caching both stay on, and the bitmap is returned directly. The same
            // placeholder covers both the loading and the error state.
            ImageLoadConfig imageLoadConfig =
                    ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                                    .setSkipMemoryCache(false)
                                    .setAsBitmap(true)
                                    .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                                    .setPlaceHolderResId(getPlaceholderRes())
                                    .setErrorResId(getPlaceholderRes())
                                    .build();

            GlideMgtUtil.loadBitmap(getActivity().getApplicationContext(), covUrl, imageLoadConfig, new BitmapLoadingListener() {

                @Override
                public void onSuccess(Bitmap bitmap) {
                    if (TextUtils.equals(covUrl, defaultImageName)) {
                        showCoverBitmap(bitmap, target);
                        if (blurEnabled) {
                            // Blurring runs on its own thread for each successful load. Its result
                            // reaches the UI through updateShadowBitmap, which posts to the
                            // handler.
                            Thread blurT = new BlurCoverThread(bitmap);
                            blurT.start();
                        }
                    }
                }

                @Override
                public void onError() {
                    // On failure the cover shows the placeholder and the background falls back to
                    // the default image, as long as the URL is still the latest.
                    if (TextUtils.equals(covUrl, defaultImageName)) {
                        showCoverBitmap(null, target);
                        updateShadowBitmap((Bitmap) null);
                    }
                }
            });
        }
    }

    /**
     * 显示图片
     */
    private void showCoverBitmap(final Bitmap bitmap, final ImageView target) {
        // setBlurBitmap is called on the caller's thread, and only the ImageView change is posted.
        // A null bitmap shows the placeholder through DefaultImageHelper.
        if (target == null)
            return;
        if (getActivity() == null)
            return;
        setBlurBitmap(bitmap);//模糊图
        handler.post(new Runnable() {
            @Override
            public void run() {
                int phRes = getPlaceholderRes();
                if (bitmap == null)
                    DefaultImageHelper.showDefaultImage(target, getActivity(), phRes);
                else
                    target.setImageBitmap(bitmap);
            }
        });

    }
    /**
     * 更新模糊背景图
     */
    private void updateShadowBitmap(final Bitmap blurImage) {
        // Called from BlurCoverThread and from load errors, so the view changes are posted. A null
        // image shows the default background. A blurred image gets the dim overlay on the variant
        // skin. setCoverBitmap is called directly on the caller's thread.
        if (getActivity() == null)
            return;
        if (handler == null)
            return;
        if (shadowView == null)
            return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                int defRes = getDefaultCoverRes();
                if (blurImage == null) {
                    if (AppFlags.isVariantSkin) {
                        Drawable draw = new ColorDrawable(getResources().getColor(R.color.transparent));
                        shadowPercentView.setImageDrawable(draw);
                    }
                    DefaultImageHelper.showDefaultImage(shadowView, getActivity(), defRes);
                } else {
                    shadowView.setImageBitmap(blurImage);
                    if (AppFlags.isVariantSkin) {
                        shadowPercentView.setImageResource(R.drawable.icon_black_a65);
                    }
                }
            }
        });

        setCoverBitmap(blurImage);
    }

    /**
     * Normalizes values this UI cannot show and writes them back: 3 becomes 2 (shuffle), and any
     * value outside 0 to 3 becomes 0. For example, mode 3 left by the Spotify cycle is stored as
     * 2.
     */
    private void setModeIconFromState(PlayStatus ds){
        if(modeButton!=null){
            switch (ds.getPlayMode()) {
                case 0:// normal
                    setPlayModeIcon(R.drawable.select_icon_playtrl_cvtlooplist);
                    break;
                case 1:// single
                    setPlayModeIcon(R.drawable.select_icon_playtrl_cvtloopsingle);
                    break;
                case 2:// random
                    setPlayModeIcon(R.drawable.select_icon_playtrl_cvtshuffle);
                    break;
                    case 3:
                    ds.setPlayMode(2);
                    setPlayModeIcon(R.drawable.select_icon_playtrl_cvtshuffle);
                    break;
                default:
                    ds.setPlayMode(0);
                    setPlayModeIcon(R.drawable.select_icon_playtrl_cvtlooplist);
                    break;
            }
        }
    }

    /**
     * Tint is computed once from the target's isEnabled() at call time, so the icon must be set
     * again after the enabled state changes. Navy tints everything. Light leaves play, next and
     * prev untinted, and the alt theme uses accentIcon when disabled. Other themes keep the raw
     * drawable, which is set as the background.
     */
    private void setIconDrawable(int drawableId, View target) {
        if (drawableId > 0 && target != null) {
            Drawable d = resources.getDrawable(drawableId);
            if (d != null) {
                d = StringResources.wrapDrawable(d);
                if (d != null) {
                    //navy用白色模板
                    if (AppFlags.isNavyTheme) {
                        int color = ThemeColors.accentHighlight;
                        int pressedColor = ThemeColors.accentMuted;
                        int disabledColor = !target.isEnabled() ? ThemeColors.inactiveGray : color;
                        ColorStateList list = StringResources.createColorStateList(disabledColor, pressedColor);
                        if (list != null)
                            DrawableCompat.setTintList(d, list);
                    } else if (AppFlags.isLightTheme) {
                        if (target == playButton || target == nextButton || target == prevButton) {
                            //不做tint
                        } else {
                            //如果背景是白色，分为active accent和inactice gray两种
                            int color = ThemeColors.activeAccent;
                            int pressedColor = ThemeColors.inactiveGray;
                            int disabledColor = target.isEnabled() ? color : ThemeColors.inactiveGray;
                            if (AppFlags.isAltTheme && !target.isEnabled())
                                disabledColor = ThemeColors.accentIcon;
                            ColorStateList list = StringResources.createColorStateList(disabledColor, pressedColor);
                            if (list != null)
                                DrawableCompat.setTintList(d, list);
                        }
                    }
                    if (d != null)
                        target.setBackground(d);
                }
            }
        }
    }

    /**
     * The variant skin swaps the Spotify icon for the drawable named
     * sourcemanage_sourcehome_010_rt. Navy and light tint with accentPrimary, and the alt theme
     * cancels the tint. -1 marks no tint.
     */
    private void setSourceIcon(int drawableId) {
        if (drawableId > 0) {
            if (sourceImage != null) {
                Drawable d = resources.getDrawable(drawableId);
                if (AppFlags.isVariantSkin) {
                    if (drawableId == R.drawable.sourcemanage_sourcehome_010_selected) {
                        d = StringResources.getDrawableByName(WAApplication.instance, 0, "sourcemanage_sourcehome_010_rt");
                    }
                }
                if (d != null) {
                    d = StringResources.wrapDrawable(d);
                    if (d != null) {
                        int tintColor = -1;
                        if (AppFlags.isNavyTheme || AppFlags.isLightTheme) {
                            tintColor = ThemeColors.accentPrimary;
                        }
                        if (AppFlags.isAltTheme) {
                            tintColor = -1;
                        }

                        if (tintColor != -1) {
                            d = StringResources.tintDrawable(WAApplication.instance, d, ThemeColors.accentPrimary);
                        }
                        if (d != null) {
                            sourceImage.setBackground(d);
                        }
                    }
                }
            }
        }
    }

    /**
     * Tint by state: -1 gives gray on navy and accentIcon on alt, and 0 gives pressedText on navy
     * and activeAccent on alt. State 1 and all other themes keep the drawable's own colors.
     */
    private void tintFavoriteDrawable(int resId, int status) {
        if (resId > 0) {
            Drawable mutableDrawable = resources.getDrawable(resId);
            if (mutableDrawable != null) {
                mutableDrawable = StringResources.wrapDrawable(mutableDrawable);
                if (mutableDrawable != null) {
                    int tintColor;
                    if (status == -1) {
                        //disabled
                        if (AppFlags.isNavyTheme) {
                            tintColor = ThemeColors.inactiveGray;
                        } else if (AppFlags.isAltTheme) {
                            tintColor = ThemeColors.accentIcon;
                        } else {
                            tintColor = -1;
                        }
                    } else if (status == 0) {
                        //unchecked
                        if (AppFlags.isNavyTheme) {
                            tintColor = ThemeColors.pressedText;
                        } else if (AppFlags.isAltTheme) {
                            tintColor = ThemeColors.activeAccent;
                        } else {
                            tintColor = -1;
                        }
                    } else {
                        tintColor = -1;
                    }
                    if (tintColor != -1) {
                        mutableDrawable = StringResources.tintDrawable(WAApplication.instance, mutableDrawable, tintColor);
                    }
                    if (mutableDrawable != null) {
                        favoriteButton.setBackground(mutableDrawable);
                    }
                }
            }

        }
    }

    /**
     * These wrappers only choose the target view. All share setIconDrawable's tinting, so each
     * call re-reads the target's enabled state.
     */
    private void setMoreIcon(int drawableId) {
        setIconDrawable(drawableId, moreButton);
    }

    private void setVolumeIcon(int drawableId) {
        setIconDrawable(drawableId, volumeBarIcon);
    }

    private void setPlaylistIcon(int drawableId) {
        setIconDrawable(drawableId, playlistButton);
    }

    private void setPlayIcon(int drawableId) {
        setIconDrawable(drawableId, playButton);
    }

    private void setPrevIcon(int drawableId) {
        setIconDrawable(drawableId, prevButton);
    }

    private void setPlayModeIcon(int drawableId) {
        setIconDrawable(drawableId, modeButton);
    }

    /**
     * Cycles 0 to 2 to 1 and back to 0, updating the icon at once. Any other value, such as 3 or 4
     * left by Spotify, is sent and stored unchanged with no icon change. Both the device and the
     * local status receive the new value. It is synchronized on the fragment.
     */
    synchronized void toggleModeNormal() {
        PlayStatus deviceInfo = getPlayStatus();
        if (deviceInfo == null) {
            return;
        }
        deviceInfo.modeHold.refresh();
        int mode = deviceInfo.getPlayMode();
        switch (mode) {
            case 0:
                mode = 2;
                setPlayModeIcon(R.drawable.select_icon_playtrl_cvtshuffle);
                break;
            case 1:
                mode = 0;
                setPlayModeIcon(R.drawable.select_icon_playtrl_cvtlooplist);
                break;
            case 2:
                mode = 1;
                setPlayModeIcon(R.drawable.select_icon_playtrl_cvtloopsingle);
                break;
            default:
                break;
        }
        deviceInfo.modeHold.refresh();
        WAApplication.instance.getDeviceChannel().setPlayMode(mode);
        deviceInfo.setPlayMode(mode);
    }

    /**
     * Spotify modes are 0, 2, 3 and 4. A 1 from the normal cycle, or any other value, resets the
     * stored mode to 0.
     */
    private void updateSpotifyModeIcon(PlayStatus ds) {
        if (modeButton != null) {
            switch (ds.getPlayMode()) {
                case 0:
                    setSpotifyPlayModeIcon(R.drawable.select_icon_playtrl_cvtlooplist);
                    break;
                case 2:
                    setSpotifyPlayModeIcon(R.drawable.select_icon_playtrl_cvtloopshufflelist);
                    break;
                case 3:
                    setSpotifyPlayModeIcon(R.drawable.select_icon_playtrl_cvtshuffle);
                    break;
                case 4:
                    setSpotifyPlayModeIcon(R.drawable.select_icon_playtrl_cvtloopsingle_x);
                    break;
                default:
                    ds.setPlayMode(0);
                    setSpotifyPlayModeIcon(R.drawable.select_icon_playtrl_cvtlooplist);
                    break;
            }
        }
    }

    /**
     * Spotify cycle: 0 to 2 to 3 to 4 and back to 0. Mode 1 or any other value is sent and stored
     * unchanged, without an icon update.
     */
    synchronized void toggleModeSpotify() {
        PlayStatus deviceInfo = getPlayStatus();
        if (deviceInfo == null) {
            return;
        }
        deviceInfo.modeHold.refresh();
        int mode = deviceInfo.getPlayMode();
        switch (mode) {
            case 0:
                mode = 2;
                setSpotifyPlayModeIcon(R.drawable.select_icon_playtrl_cvtloopshufflelist);
                break;
            case 2:
                mode = 3;
                setSpotifyPlayModeIcon(R.drawable.select_icon_playtrl_cvtshuffle);
                break;
            case 3:
                mode = 4;
                setSpotifyPlayModeIcon(R.drawable.select_icon_playtrl_cvtloopsingle_x);
                break;
            case 4:
                mode = 0;
                setSpotifyPlayModeIcon(R.drawable.select_icon_playtrl_cvtlooplist);
                break;
            default:
                break;
        }
        Log.i("PLAY_MODE", "playMode: " + mode);
        deviceInfo.modeHold.refresh();
        WAApplication.instance.getDeviceChannel().setPlayMode(mode);
        deviceInfo.setPlayMode(mode);
    }

    private void setSpotifyPlayModeIcon(int drawableId) {
        setIconDrawable(drawableId, modeButton);
    }

    /**
     * Must run after updateControlEnabled: a disabled favorite button shows the -1 icon whatever
     * the stored state. Likeable sources read likeStatus. vTuner checks the network and updates
     * later through postFavoriteState. Other sources write the current URI into the album info,
     * then query the TuneIn list or the general favorites.
     */
    private void updateFavoriteStatus(PlayStatus deviceInfo) {
        String src = deviceInfo.getSource();
        if (SourceTypes.isLikeable(src)) {
            if (deviceInfo.albumInfo instanceof LikeableSongInfo) {
                LikeableSongInfo song = (LikeableSongInfo) deviceInfo.albumInfo;
                if (favoriteButton.isEnabled()) {
                    String likeStatus = song.likeStatus;
                    if (likeStatus.trim().equals("1")) {
                        setFavoriteState(1);
                    } else if (likeStatus.trim().equals("0")) {
                        setFavoriteState(0);
                    }
                } else {
                    setFavoriteState(-1);
                }
            }
        } else if (SourceTypes.isVTuner(src)) {
            checkVtunerFavorite(src, deviceInfo.albumInfo.stationId);
        } else {
            String uri = deviceInfo.getPlayUri();
            AlbumInfo albumInfo = deviceInfo.albumInfo;
            albumInfo.playUri = uri;
            boolean isFavorite = SourceTypes.isTuneIn(src) ? favoriteManager.isTuneInStation(albumInfo) : favoriteManager.isFavorite(albumInfo);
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
     * Authorizes, fetches the favorites list for this unit's MAC, and searches it for an item of
     * type Station with the same id. Failures show the plain icon, and every outcome closes the
     * progress dialog.
     */
    private void checkVtunerFavorite(String source, final long stationId) {
        NetworkCallManager.authorize(new RequestCallback() {

            @Override
            public void onSuccess() {
                NetworkCallManager.fetchFavorites("http://radio.example/setupapp/partner/asp/browsexml/FavXML.asp?empty=&mac="
                        + VTunerToken.getInstance().getMacAddress(), new VtunerListCallback() {

                    @Override
                    public void onSuccess(List<VtunerItem> list) {
                        boolean found = false;
                        for (int i = 0; i < list.size(); i++) {
                            VtunerItem item = list.get(i);
                            if (item.type.equals("Station") && ((VtunerStation) item).stationId == stationId) {
                                found = true;
                                break;
                            }
                        }
                        postFavoriteState(found);
                        WAApplication.instance.showProgressDialog(getActivity(), false, null);
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        WAApplication.instance.showProgressDialog(getActivity(), false, null);
                        postFavoriteState(false);
                    }
                });
            }

            @Override
            public void onFailure(Throwable e) {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
                postFavoriteState(false);
            }
        });
    }

    /**
     * Maps -1, 0 and 1 to the none, plain and favorited icons. Other values leave the icon
     * unchanged.
     */
    public void setFavoriteState(int state) {
        switch (state) {
            case -1:
                setFavoriteDrawable(R.drawable.icon_favorite_none, -1);
                break;
            case 0:
                setFavoriteDrawable(R.drawable.icon_favorite_f, 0);
                break;
            case 1:
                setFavoriteDrawable(R.drawable.icon_favorite_p, 1);
                break;
            default:
                break;
        }
    }

    /**
     * Each event is handled on the handler's thread with the status read at notification time.
     * Album, seek, play-state, volume and alias events update only their own parts. Cover events
     * are ignored, data that is not an UpdateEvent is ignored, and every other type triggers a
     * full refresh.
     */
    @Override
    public void update(Observable observable, Object data) {
        if (getActivity() == null || handler == null) {
            return;
        }
        final PlayStatus deviceInfo = getPlayStatus();
        if (deviceInfo == null) {
            Log.e("vfrag", "deviceInfoExt==>null ");
            return;
        }
        if (!(data instanceof UpdateEvent)) {
            return;
        }
        UpdateType type = ((UpdateEvent) data).getType();
        if (type.equals(UpdateType.TYPE_UPDATE_ALBUMINFO)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateTrackInfo(deviceInfo, "from onUpdate");
                }
            });
        } else if (type.equals(UpdateType.TYPE_UPDATE_SEEKTIME)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateProgress(deviceInfo);
                }
            });
        } else if (type.equals(UpdateType.TYPE_UPDATE_PLAYSTATUS)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updatePlayState(deviceInfo);
                }
            });
        } else if (type.equals(UpdateType.TYPE_UPDATE_VOLUME)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateVolume(deviceInfo);
                }
            });
        } else if (type.equals(UpdateType.TYPE_UPDATE_ALIAS)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateTitle();
                    if (getActivity() != null) {
                        getActivity().sendBroadcast(new Intent("ct header alias"));
                        getActivity().sendBroadcast(new Intent("bottom alias"));
                    }
                }
            });
        } else if (!type.equals(UpdateType.TYPE_UPDATE_COVER_COMMON_BLURBG)
                && !type.equals(UpdateType.TYPE_UPDATE_COVER)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Log.i("IHeartRadioPlayView", "update updateUIAll");
                    updateUIAll();
                }
            });
        }
    }

    /**
     * Fetches the list first to decide the direction. A station already stored closes the progress
     * dialog and asks to confirm removal, with a null album and the station id. Otherwise
     * addFavoriteById adds it and closes the dialog itself.
     */
    private void addVtunerFavorite(final String source, final long stationId) {
        NetworkCallManager.authorize(new RequestCallback() {

            @Override
            public void onSuccess() {
                NetworkCallManager.fetchFavorites("http://radio.example/setupapp/partner/asp/browsexml/FavXML.asp?empty=&mac="
                        + VTunerToken.getInstance().getMacAddress(), new VtunerListCallback() {

                    @Override
                    public void onSuccess(List<VtunerItem> list) {
                        boolean found = false;
                        for (int i = 0; i < list.size(); i++) {
                            VtunerItem item = list.get(i);
                            if (item.type.equals("Station") && ((VtunerStation) item).stationId == stationId) {
                                found = true;
                                break;
                            }
                        }
                        if (found) {
                            WAApplication.instance.showProgressDialog(getActivity(), false, null);
                            confirmRemoveFavorite(source, null, stationId);
                        } else {
                            addFavoriteById(stationId);
                        }
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        WAApplication.instance.showProgressDialog(getActivity(), false, null);
                        postFavoriteState(false);
                        WAApplication.instance.showToast(getActivity(), true, StringResources.getString("playview_This_song_cannot_be_added_to_Favorites_"));
                    }
                });
            }

            @Override
            public void onFailure(Throwable e) {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
                postFavoriteState(false);
                WAApplication.instance.showToast(getActivity(), true, StringResources.getString("playview_This_song_cannot_be_added_to_Favorites_"));
            }
        });
    }

    private void showDeezerDialog() {
        if (getActivity() == null) {
            return;
        }
        // The dialog is set up after show(). Cancel only closes it, and the option closes it and
        // opens the subscription page through an ACTION_VIEW intent. Touches outside cannot
        // dismiss it.
        final MessageDialog dialog = new MessageDialog(getActivity(), R.style.CustomDialog);
        dialog.show();
        dialog.messageView.setSingleLine(false);
        dialog.setMessage(StringResources.getStringByName(WAApplication.instance, 0, "deezer_subscribe_to_premium_to_get_unlimited_skip"));
        dialog.setTitle("");
        dialog.setCancelText(getString(R.string.cancel));
        dialog.setOptionText(StringResources.getStringByName(WAApplication.instance, 0, "deezer_subscribe"));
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
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://dzr.fm/airable"));
                startActivity(intent);
            }
        });
    }

    /**
     * Null whenever no device is selected. Every update path checks for this before touching the
     * views.
     */
    private PlayStatus getPlayStatus() {
        DeviceInfo device = WAApplication.instance.currentDevice;
        return device != null ? device.playStatus : null;
    }

    private DeviceInfo getCurrentDevice() {
        return WAApplication.instance.currentDevice;
    }

    /**
     * Trimmed and upper-cased, so spellings such as "Spotify" or " SPOTIFY " both count. A missing
     * status or empty mode means not Spotify.
     */
    private boolean isSpotify() {
        boolean spotify = false;
        PlayStatus deviceInfo = getPlayStatus();
        if (deviceInfo != null) {
            String mode = deviceInfo.getSourceMode();
            if (!TextUtils.isEmpty(mode) && mode.trim().toUpperCase().equals("SPOTIFY")) {
                spotify = true;
            }
        }
        return spotify;
    }

    /**
     * Starts from the USB icon, which a source containing USBDiskQueue keeps. Other sources are
     * matched by substring in order. A non-empty source that matches none gets the DLNA icon, as
     * does a null source. Only an empty source name falls back to the mode: "BLUETOOTH" gives the
     * Bluetooth icon, and UDISK or SONGLIST-LOCAL_TF keep the USB icon.
     */
    private int getSourceIconRes(PlayStatus deviceInfo) {
        int iconRes = R.drawable.icon_source_type_usb;
        int result = R.drawable.icon_source_type_dlna;
        String src = deviceInfo.getSource();
        String mode = deviceInfo.getSourceMode();
        if (src != null) {
            if (src.contains("_RemoteLocal")) {
                iconRes = R.drawable.icon_source_type_phone;
            } else if (!src.contains("USBDiskQueue")) {
                if (src.contains("MyFavouriteQueue")) {
                    iconRes = R.drawable.icon_source_type_dlna;
                } else if (src.equalsIgnoreCase("RadioNet")) {
                    iconRes = R.drawable.sourcemanage_sourcehome_025_selected;
                } else if (src.contains(SourceNames.TTPOD)) {
                    iconRes = R.drawable.sourcemanage_sourcehome_004_selected;
                } else if (src.contains(SourceNames.MY_PLAYLIST)) {
                    iconRes = R.drawable.sourcemanage_sourcehome_004_selected;
                } else if (src.contains("TuneIn")) {
                    iconRes = R.drawable.sourcemanage_sourcehome_006_selected;
                } else if (src.contains("vTuner")) {
                    iconRes = R.drawable.sourcemanage_sourcehome_018_selected;
                } else if (src.contains("Douban")) {
                    iconRes = R.drawable.sourcemanage_sourcehome_007_selected;
                } else if (src.contains("Pandora")) {
                    iconRes = R.drawable.sourcemanage_sourcehome_005_selected;
                    if (mode != null && mode.toUpperCase().equals("ALEXA_PANDORA")) {
                        iconRes = R.drawable.sourcemanage_sourcehome_pandora_026;
                    }
                } else if (src.contains("Ximalaya")) {
                    iconRes = R.drawable.sourcemanage_sourcehome_009_selected;
                } else if (src.toUpperCase().contains("SPOTIFY")) {
                    iconRes = R.drawable.sourcemanage_sourcehome_010_selected;
                } else if (src.contains("iHeartRadio")) {
                    iconRes = R.drawable.sourcemanage_sourcehome_008_selected;
                } else if (SourceTypes.isQPlayOrQingting(src)) {
                    iconRes = R.drawable.sourcemanage_sourcehome_012_selected;
                } else if (src.contains("Qingtingfm")) {
                    iconRes = R.drawable.sourcemanage_sourcehome_011_selected;
                } else if (src.contains("QPLAY")) {
                    iconRes = R.drawable.sourcemanage_sourcehome_012_selected;
                } else if (src.contains("Tidal")) {
                    iconRes = R.drawable.sourcemanage_sourcehome_013_selected;
                } else if (src.contains("Rhapsody")) {
                    iconRes = R.drawable.sourcemanage_sourcehome_016_selected;
                } else if (src.contains("Qobuz")) {
                    iconRes = R.drawable.sourcemanage_sourcehome_022_selected;
                } else if (src.contains("Deezer")) {
                    iconRes = R.drawable.sourcemanage_sourcehome_024_selected;
                } else {
                    if (src.trim().length() != 0) {
                        return result;
                    }
                    // no source name: pick the icon by source mode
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
                    } else if (!mode.equals("SONGLIST-LOCAL_TF")) {
                        if (mode.equals("OPTICAL")) {
                            iconRes = R.drawable.icon_source_type_optical;
                        } else if (!mode.toUpperCase().equals("UDISK")) {
                            if (mode.toUpperCase().equals("SPOTIFY")) {
                                iconRes = R.drawable.sourcemanage_sourcehome_010_selected;
                            } else if (SourceTypes.isAlexaOrAliRpc(mode)) {
                                iconRes = R.drawable.icon_source_type_alirpc;
                            } else if (mode.toUpperCase().equals("ALEXA_PANDORA")) {
                                iconRes = R.drawable.sourcemanage_sourcehome_pandora_026;
                            } else {
                                iconRes = R.drawable.icon_source_type_dlna;
                            }
                        }
                    }
                }
            }
            result = iconRes;
        }
        return result;
    }

    /**
     * All three show methods set coverMode, which later cover loads and rotation read. The circle
     * layout also shows the blurred background views.
     */
    private void showCircleCover() {
        coverMode = 0;
        shadowView.setVisibility(View.VISIBLE);
        shadowPercentView.setVisibility(View.VISIBLE);
        rotateCover.setVisibility(View.VISIBLE);
        circleCover.setVisibility(View.VISIBLE);
        ihrCover.setVisibility(View.GONE);
    }

    /**
     * The square cover stands alone: rotation is skipped because coverMode is 2, and the blurred
     * background is hidden.
     */
    private void showIHRCover() {
        coverMode = 2;
        shadowView.setVisibility(View.GONE);
        shadowPercentView.setVisibility(View.GONE);
        rotateCover.setVisibility(View.GONE);
        circleCover.setVisibility(View.GONE);
        ihrCover.setVisibility(View.VISIBLE);
    }

    /**
     * Same coverMode as the circle layout, so rotation and cover loading behave the same, but with
     * no blurred background.
     */
    private void showRotateCover() {
        coverMode = 0;
        shadowView.setVisibility(View.GONE);
        shadowPercentView.setVisibility(View.GONE);
        rotateCover.setVisibility(View.VISIBLE);
        circleCover.setVisibility(View.VISIBLE);
        ihrCover.setVisibility(View.GONE);
    }

    @SuppressWarnings("deprecation")
    private void showDefaultCover() {
        // imageLoaded stops repeated resets while the metadata stays empty. loadCoverImage clears
        // it. Clearing the stored URL makes the next loadCoverImage call for the previous cover
        // fetch it again instead of being skipped.
        if (imageLoaded) {
            return;
        }
        imageLoaded = true;
        defaultImageName = "";
        if (AppFlags.isVariantSkin) {
            shadowPercentView.setImageDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)));
        }
        Log.i("BasePlayView", "showDefCover");
        final ImageView target;
        // The view not used by the current mode is cleared, so no old art is left behind when the
        // mode changes.
        if (coverMode == 0) {
            target = circleCover;
            ihrCover.setImageDrawable(null);
            ihrCover.setBackgroundDrawable(null);
        } else if (coverMode == 1 || coverMode == 2) {
            target = ihrCover;
            circleCover.setImageDrawable(null);
            circleCover.setBackgroundDrawable(null);
        } else {
            target = null;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (target != null) {
                    target.setImageResource(getPlaceholderRes());
                }
                int defRes = getDefaultCoverRes();
                DefaultImageHelper.showDefaultImage(shadowView, getActivity(), defRes);
            }
        });
        setCoverBitmap((Bitmap) null);
    }

    /**
     * Blurs one bitmap off the main thread. The activity is checked before blurring, since the
     * fragment may be detached by then.
     */
    class BlurCoverThread extends Thread {

        private Bitmap bitmap = null;

        BlurCoverThread(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        public void run() {
            super.run();
            if (bitmap != null && getActivity() != null) {
                Bitmap blurImage = BitmapBlur.blur(bitmap, getActivity());
                updateShadowBitmap(blurImage);
            }
        }
    }

    /**
     * Values passed to setCoverRotationState from updatePlayState. CLOSEREPEAT covers any state
     * other than playing, paused or stopped, and resets the rotation.
     */
    private static final int STATE_PLAYING=1;//播放
    private static final int STATE_PAUSED=2;//暂停
    private static final int STATE_STOP=3;//结束
    private static final int STATE_CLOSEREPEAT=4;//非正常播放、暂停

    /**
     * Only coverMode 0 rotates. The switch is posted so the cover calls run on the handler's
     * thread, and each cover is null-checked.
     */
    private void setCoverRotationState(final int state) {
        if (coverMode==0 && handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    switch (state) {
                    case STATE_PAUSED:
                        if (circleCover != null) {
                            circleCover.roatatePause();
                        }
                        if (rotateCover != null) {
                            rotateCover.roatatePause();
                        }
                        break;
                    case STATE_STOP:
                        if (circleCover != null) {
                            circleCover.roatateCancel();
                        }
                        if (rotateCover != null) {
                            rotateCover.roatateCancel();
                        }
                        break;
                    case STATE_PLAYING:
                        if (circleCover != null) {
                            circleCover.roatateStart();
                        }
                        if (rotateCover != null) {
                            rotateCover.roatateStart();
                        }
                        break;
                    case STATE_CLOSEREPEAT:
                        if (circleCover != null) {
                            circleCover.resetRoatate();
                        }
                        if (rotateCover != null) {
                            rotateCover.resetRoatate();
                        }
                        break;
                    }
                }
            });
        }
    }

    /**
     * Rescales the drawable's bitmap to the requested size with filtering. The cast means only
     * bitmap-backed drawables work. For example, a 35x35 thumb asked for 70x70 scales by 2.0 on
     * both axes.
     */
    @SuppressWarnings("deprecation")
    private Drawable scaleDrawable(Drawable drawable, int newWidth, int newHeight) {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        Bitmap oldbmp = ((BitmapDrawable) drawable).getBitmap();
        Matrix matrix = new Matrix();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap newbmp = Bitmap.createBitmap(oldbmp, 0, 0, width, height, matrix, true);
        return new BitmapDrawable(null, newbmp);
    }
}
