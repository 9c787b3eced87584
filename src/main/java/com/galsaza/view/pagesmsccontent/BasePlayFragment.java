/*
 * Base for the bottom mini player bar, which shows the current device's track, play button,
 * progress and cover, and lets the user control playback. bindViews must run before
 * setClickListener or the style code, because they use the views it looks up. Playback state is
 * read from WAApplication.instance.currentDevice.playStatus and refreshed from two sources: system
 * broadcasts, while registerReceiver is in effect, and UpdateNotifier events, from onCreate until
 * onDestroy. Both paths end in the same private refresh methods for the icon, song text, progress,
 * cover and background.
 */
package com.galsaza.view.pagesmsccontent;

import android.app.Activity;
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
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galsaza.Creative.R;
import com.galsaza.api.iheart.AccountManager;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.PlayStatus;
import com.galsaza.model.store.CurrentDeviceStore;
import com.galsaza.model.event.UpdateEvent;
import com.galsaza.model.event.UpdateNotifier;
import com.galsaza.model.event.UpdateType;
import com.galsaza.model.iheart.IHeartUserInfo;
import com.galsaza.model.iheart.station.IHeartLiveStation;
import com.galsaza.view.dialog.MessageDialog;
import com.galsaza.view.pagesmsccenter.BaseImageFragment;
import com.galsaza.view.pagesmsccontent.favorite.FavoriteFragment;
import com.galsaza.view.pagesmsccontent.iheartsignup.ExplicitContentFragment;
import com.galsaza.view.pagesmsccontent.dialog.DialogHelper;
import com.galsaza.view.pagesmsccontent.mymusic.QueueDetailFragment;
import app.core.AppConfig;
import app.core.AppFlags;
import app.core.ThemeColors;

import java.util.Observable;
import java.util.Observer;

/**
 * Subclasses supply the layout and call bindViews and registerReceiver themselves; UpdateNotifier
 * events arrive through update.
 */
public abstract class BasePlayFragment extends ContextFragment implements Observer{
	Activity activity;
	/**
	 * Created with the fragment, so it posts to the looper of the thread that built the fragment;
	 * handleUpdate uses it to move observer callbacks onto that thread.
	 */
	protected Handler handler = new Handler();
	Resources resources = null;
	protected ImageView coverImage;
	protected ImageView playButton;
	protected TextView titleView;
	protected TextView artistView;
	protected ImageView spotifyIcon;
	protected TextView deviceNameView;
	protected ProgressBar progressBar;
	protected RelativeLayout footer;
	/**
	 * Kept so the inner click handler can forward play and content clicks to the subclass's
	 * implementation.
	 */
	BasePlayFragment.MiniBarClickListener clickListener;
	protected ImageView minibarBg;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this.getActivity();
		// Registered here and removed in onDestroy, so the fragment gets update events for its
		// whole life, even while its views are not bound.
		UpdateNotifier.getInstance().addObserver(this);
	}

	@Override
	public void onDestroy() {
		UpdateNotifier.getInstance().deleteObserver(this);
		super.onDestroy();
	}

	/**
	 * Looks up the mini bar views in the given root and then styles them; every other view method
	 * assumes this has run.
	 */
	protected void bindViews(View root) {
		resources = WAApplication.instance.getResources();

		coverImage = (ImageView) root.findViewById(R.id.vsong_album);
		playButton = (ImageView) root.findViewById(R.id.vsong_play);
		titleView = (TextView) root.findViewById(R.id.vsong_title);
		artistView = (TextView) root.findViewById(R.id.vsong_singer);
		spotifyIcon = (ImageView) root.findViewById(R.id.icon_spotify);
		deviceNameView = (TextView) root.findViewById(R.id.vdev_name);
		this.progressBar = (ProgressBar) root.findViewById(R.id.pb_progress);
		footer = (RelativeLayout) root.findViewById(R.id.vfooter);	
		minibarBg = (ImageView) root.findViewById(R.id.minibar_bg);	
		applyMiniBarStyle();
	}

	/**
	 * Picks one of three styles. A themed bar gets a theme-colored background and a light overlay.
	 * Themed text only recolors the title and artist. Otherwise the bar is made 80px tall, the
	 * cover 60px square, and the device name and a colored progress bar are shown.
	 */
	private void applyMiniBarStyle() {
		DisplayMetrics dm = this.resources.getDisplayMetrics();
		// Sizes are given in pixels multiplied by density, which equals 18dp and 16dp; the default
		// branch overrides them with smaller values.
		this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				18 * dm.density);
		this.artistView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				16 * dm.density);

		if (AppFlags.themedMinibar) {
			ColorDrawable colorDrawable = new ColorDrawable(
					ThemeColors.contentBackground);
			this.minibarBg.setImageDrawable(colorDrawable);

			ImageView blurFg = (ImageView) this.footer.findViewById(R.id.vcover_blur_fg);
			Resources res = this.resources;
			ColorDrawable colorDrawable2 = new ColorDrawable(res.getColor(R.color.color_10ffffff));
			blurFg.setImageDrawable(colorDrawable2);
		} else if (AppFlags.themedMinibarText) {
			//set minibar text colors
			this.titleView.setTextColor(ThemeColors.activeAccent);
			this.artistView.setTextColor(ThemeColors.pressedText);				
		} else {
			ImageView blurFg = (ImageView) this.footer.findViewById(R.id.vcover_blur_fg);
			// Only this branch checks the overlay for null, because this layout may not contain
			// it.
			if (blurFg!= null) {
				blurFg.setVisibility(View.GONE);
			}

			RelativeLayout.LayoutParams params0 = (RelativeLayout.LayoutParams) footer.getLayoutParams();
			params0.height = this.resources.getDimensionPixelSize( R.dimen.px80);
			footer.setLayoutParams(params0);

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) coverImage.getLayoutParams();
			params.width = this.resources.getDimensionPixelSize( R.dimen.px60);
			params.height = params.width;
			params.leftMargin = this.resources.getDimensionPixelSize( R.dimen.px10);
			params.rightMargin = this.resources.getDimensionPixelSize( R.dimen.px10);
			coverImage.setLayoutParams(params);
			
			//set minibar background color
			this.minibarBg.setImageDrawable(new ColorDrawable(this.resources.getColor(R.color.color_25252F)));
			
			// Show device name
			deviceNameView.setVisibility(View.VISIBLE);
			this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,16 * dm.density);
			this.artistView.setTextSize(TypedValue.COMPLEX_UNIT_PX,14 * dm.density);
			this.deviceNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX,13 * dm.density);
			// set progress bar color
			this.progressBar.setVisibility(View.VISIBLE);
			// The new LayerDrawable starts with empty bounds, so the old bounds are saved here and
			// reapplied after the swap; without this the bar can draw nothing until the next
			// layout.
			Rect progress_bounds = this.progressBar.getProgressDrawable().getBounds();
			ColorDrawable drawable0 = new ColorDrawable(this.resources.getColor(R.color.translucent));
			ColorDrawable drawable1 = new ColorDrawable(this.resources.getColor(R.color.translucent));			
			ColorDrawable progresscolor = new ColorDrawable(this.resources.getColor(R.color.color_00ACC1));
			// Gravity 3 is Gravity.LEFT and a width scale of 1, so the colored layer grows from
			// the left with the progress level. A height scale of -1 leaves the height unscaled.
			ScaleDrawable drawable2 = new ScaleDrawable(progresscolor, 3, 1f, -1f);
			Drawable[] ldlist = {drawable0, drawable1, drawable2};
			LayerDrawable pddl = new LayerDrawable(ldlist);
			// The ids let ProgressBar find which layer is the background, which is the secondary
			// progress and which is the main progress.
			pddl.setId(0, android.R.id.background);
			pddl.setId(1, android.R.id.secondaryProgress);
			pddl.setId(2, android.R.id.progress);
			this.progressBar.setProgressDrawable(pddl);
			this.progressBar.getProgressDrawable().setBounds(progress_bounds);
		}
	}
	
	/**
	 * Attaches the same listener to the play button and the footer, so onClick tells them apart by
	 * comparing v with the stored views.
	 */
	public void setClickListener(BasePlayFragment.MiniBarClickListener clickListener) {
		this.clickListener = clickListener;
		this.playButton.setOnClickListener(clickListener);
		this.footer.setOnClickListener(clickListener);
	}

	/**
	 * Does the shared play, pause and stop logic in onClick and leaves the subclass to react
	 * through onPlayClick and onClickContent.
	 */
	abstract class MiniBarClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			DeviceInfo dev = WAApplication.instance.currentDevice;
			if (dev == null)
				return;
			PlayStatus mPlayStatus = dev.playStatus;
			if (v == playButton) { 

				DeviceInfo currentDevices = WAApplication.instance.currentDevice;
				if (currentDevices != null) {
					// Clicks rejected by the device's click limiter are dropped. An accepted click
					// is recorded before any command is sent, so rapid taps cannot issue several
					// commands.
					if (!currentDevices.playStatus.clickLimiter.canClick()) {
						return;
					}
					currentDevices.playStatus.clickLimiter.recordClick();
				}
				
				String s = mPlayStatus.getStatus();
				// Live iHeart stations are never paused. PLAYING sends stop, and any other state
				// restarts the current queue from index 0 with the local status set to
				// TRANSITIONING.
				if (AppConfig.iHeartEnabled && mPlayStatus.getTrackSource().equals("iHeartRadio") && mPlayStatus.albumInfo instanceof IHeartLiveStation && ((IHeartLiveStation)mPlayStatus.albumInfo).stationType.toUpperCase().equals("LIVE")) {
					if (s.equals("PLAYING")) {
						WAApplication.instance.getPlayController().stop();
						s = "STOPPED";
					} else {
						WAApplication.instance.getPlayController().playQueue("CurrentQueue", 0);
						s = "TRANSITIONING";
					}
				} else {
					if (s.equals("STOPPED")) {
						// A stopped non-live iHeart station needs the explicit-content setting.
						// "0" opens the restricted dialog and aborts. "1" restarts the queue. With
						// no user info or another value, no command is sent and s stays STOPPED.
						if (AppConfig.iHeartEnabled && mPlayStatus.getTrackSource().equals("iHeartRadio") && mPlayStatus.albumInfo instanceof IHeartLiveStation && !((IHeartLiveStation)mPlayStatus.albumInfo).stationType.toUpperCase().equals("LIVE")) {
							IHeartUserInfo userInfo = AccountManager.getInstance().getUserInfo();
							if (userInfo!=null && userInfo.explicitContent.equals("0")) {
								Log.i("IHEART_NEW","底部播放时判断Explicit Content");
								showRestrictedDialog(resources.getString(R.string.explicit_content_restricted), resources.getString(R.string.explicit_content_restricted_detaile), resources.getString(R.string.cancel), resources.getString(R.string.settings_item_002));
								return;
							} else if (userInfo != null && userInfo.explicitContent.equals("1")){
								WAApplication.instance.getPlayController().playQueue("CurrentQueue", 0);
								s = "TRANSITIONING";
							}
						} else {
							WAApplication.instance.getPlayController().play();
							s = "PLAYING";
						}
						
					} else if (s.equals("PLAYING")) {
						WAApplication.instance.getPlayController().pause();
						s = "PAUSED_PLAYBACK";
					} else if (s.equals("PAUSED_PLAYBACK")) {
						//暂停播放后点击播放判断是否是Custom Station（普通iHeart电台）,如果是，则进行Explicit Content的判断
						if (AppConfig.iHeartEnabled && mPlayStatus.getTrackSource().equals("iHeartRadio") && mPlayStatus.albumInfo instanceof IHeartLiveStation && !((IHeartLiveStation)mPlayStatus.albumInfo).stationType.toUpperCase().equals("LIVE")) {
							IHeartUserInfo userInfo = AccountManager.getInstance().getUserInfo();
							if (userInfo!=null && userInfo.explicitContent.equals("0")) {
								Log.i("IHEART_NEW","底部播放时判断Explicit Content");
								showRestrictedDialog(resources.getString(R.string.explicit_content_restricted), resources.getString(R.string.explicit_content_restricted_detaile), resources.getString(R.string.cancel), resources.getString(R.string.settings_item_002));
								return;
							}
						}
						WAApplication.instance.getPlayController().play();
						s = "PLAYING";
					} 
				}
				
				
				// The status is written locally and the icon is updated at once, so the button
				// flips before the device reports back; a later play status broadcast overwrites
				// it.
				mPlayStatus.setStatus(s);
				updatePlayIcon(s);
				if (clickListener != null) {
					clickListener.onPlayClick(v);
				}
			} else if (v == coverImage) {
				if (clickListener != null) {
					clickListener.onPlayClick(v);
					// After forwarding the click, the footer click is triggered so a cover tap
					// also runs the footer branch through the footer's listener.
					footer.performClick();
				}
			} else if (v == footer) {
				// A stopped non-live iHeart station does not open the content page
				if (AppConfig.iHeartEnabled && mPlayStatus.getTrackSource().equals("iHeartRadio") && mPlayStatus.albumInfo instanceof IHeartLiveStation && !((IHeartLiveStation)mPlayStatus.albumInfo).stationType.toUpperCase().equals("LIVE") && mPlayStatus.getStatus().equals("STOPPED")) {
					return;
				}
				if (clickListener != null) {
					clickListener.onClickContent(v);
				}
			}
		}

		public abstract void onPlayClick(View v);

		public abstract void onClickContent(View v);
	}

	/**
	 * Every action first needs a current device; with none, each broadcast is ignored. The action
	 * strings must match the filter in registerReceiver exactly, including the trailing spaces.
	 */
	BroadcastReceiver playReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			DeviceInfo dev = WAApplication.instance.currentDevice;
			if (dev == null)
				return;
			PlayStatus mPlayStatus = dev.playStatus;
			String action = intent.getAction();
			if (action.equals("play status update")) {
				updatePlayIcon(mPlayStatus.getStatus());
				// Besides the mini bar, the play control of the fragment in R.id.vfrag is
				// refreshed when it is a favorites or queue detail page.
				Fragment fragment = BasePlayFragment.this.getActivity().getSupportFragmentManager().findFragmentById(R.id.vfrag);
				if (fragment != null) {
					if (fragment instanceof FavoriteFragment) {
						((FavoriteFragment) fragment).refreshPlayButton();
					} else if (fragment instanceof QueueDetailFragment) {
						((QueueDetailFragment) fragment).refreshPlayState();
					}
				}
			} else if (action.equals("album info update ")) {
				onDeviceUpdate(dev);
			}else if(action.equals("bottom alias")){
				onDeviceUpdate(dev);
			}else if (action.equals("update load place holder")) {
				try {
					FragmentActivity activity = BasePlayFragment.this
							.getActivity();
					if (activity != null
							&& activity instanceof MusicContentPagersActivity) {
						MusicContentPagersActivity mActivity = (MusicContentPagersActivity) activity;
						// The swap happens only if the host activity has the content container.
						// The content is reset, replaced with the play queue without a back stack
						// entry, and the footer is hidden.
						if(mActivity.findViewById(R.id.vfrag) !=null){
							
							mActivity.resetContent();
							FragmentUtils.replaceFragment(mActivity, R.id.vfrag, new PlayQueueFragment(), false);
							
							BottomPlayFragment
									.setFooterVisible(false);
						}
							
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			} else if (action.equals("tick time update ")) {
				updateProgress(mPlayStatus);
			}
		}
	};
	/**
	 * Guards against registering or unregistering the receiver twice, which would register it
	 * twice or make unregisterReceiver throw.
	 */
	boolean receiverRegistered = false;

	/**
	 * Must be balanced by unregisterReceiver on the same activity; both use getActivity(), so they
	 * need the fragment to be attached.
	 */
	protected void registerReceiver() {
		if (!receiverRegistered) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("play status update");
			intentFilter.addAction("album info update ");
			intentFilter.addAction("album cover update ");
			intentFilter.addAction("update load place holder");
			intentFilter.addAction("bottom alias");
			intentFilter.addAction("tick time update ");
			this.getActivity().registerReceiver(playReceiver, intentFilter);
			receiverRegistered = true;
		}
	}

	protected void unregisterReceiver() {
		if (receiverRegistered) {
			this.getActivity().unregisterReceiver(playReceiver);
			receiverRegistered = false;
		}
	}

	/**
	 * Returns null when no device is selected; callers treat that as nothing to show.
	 */
	private PlayStatus getCurrentPlayStatus() {
		DeviceInfo dev = WAApplication.instance.currentDevice;
		PlayStatus mPlayStatus = null;
		if (dev != null) {
			mPlayStatus = dev.playStatus;
		}
		return mPlayStatus;
	}

	/**
	 * Maps a status string to the button drawable. Only PLAYING gets a play drawable, with a
	 * separate one for live iHeart stations. Null, empty, STOPPED, PAUSED_PLAYBACK, TRANSITIONING
	 * and any other value all get the pause drawable.
	 */
	private void updatePlayIcon(String s) {
		if (playButton == null) {
			return;
		}
		int resId;
		if (s == null || s.length() <= 0) {
			resId = R.drawable.select_minibar_pause;
			setPlayIcon(resId);
			return;
		}
		PlayStatus mPlayStatus = getCurrentPlayStatus();
		if (mPlayStatus == null) {
			resId = R.drawable.select_minibar_pause;
			setPlayIcon(resId);
			return;
		}
		
		String iHeartRadioBgColorNew = mPlayStatus.getTrackSource();
		// getTrackSource() must not return null here.
		boolean isIHeartRadio = iHeartRadioBgColorNew.equals("iHeartRadio");
		
		if (s.equals("STOPPED")) {
			resId = R.drawable.select_minibar_pause;
		} else if (s.equals("PLAYING")) {
			if (AppConfig.iHeartEnabled && isIHeartRadio && mPlayStatus.albumInfo instanceof IHeartLiveStation && ((IHeartLiveStation)mPlayStatus.albumInfo).stationType.toUpperCase().equals("LIVE")) {
				resId = R.drawable.select_icon_mymusic_niheartradio_play;
			} else {
				resId = R.drawable.select_minibar_play;
			}
		} else if (s.equals("PAUSED_PLAYBACK")) {
			resId = R.drawable.select_minibar_pause;
		} else {
			resId = R.drawable.select_minibar_pause;

		}

		setPlayIcon(resId);

	}
	
	private void setPlayIcon(int resourceId) {
		// Non-positive ids are skipped, so a missing resource id never reaches getDrawable.
		if (resourceId > 0) {
			Drawable img = this.resources.getDrawable(resourceId);
			if (img != null && this.playButton != null) {
				this.playButton.setBackgroundDrawable(img);
			}
		}
	} 

	/**
	 * Refreshes the song text and progress, then asks the device store to refresh.
	 */
	private void onDeviceUpdate(DeviceInfo dev) {
		if (dev == null) {
			return; // the speaker was let go after the notice was posted
		}
		refreshDevice(dev);
		updateProgress(dev.playStatus);
		CurrentDeviceStore.getInstance().refresh();
	}

	/**
	 * Rebuilds the progress bar from the device's position and duration. A position equal to or
	 * past the duration, such as 120 of 120, sets both to 0 so the bar shows empty.
	 */
	private void updateProgress(PlayStatus mPlayStatus) {
		if (mPlayStatus == null || this.progressBar == null) {
			return;
		}

		long position = mPlayStatus.getPosition();
		long duration = mPlayStatus.getDuration();

		if (position == duration) {
			position = 0;
			duration = 0;
		}

		if (position > duration) {
			position = 0;
			duration = 0;
		}

		this.progressBar.setMax((int) duration);
		// Keep the current progress if it is only slightly ahead of the reported position
		duration = (int) (this.progressBar.getProgress() - position);
		if (duration > 0 && duration <= 2) {

		} else {
			this.progressBar.setProgress((int) position);
		}

	}

	private void refreshDevice(DeviceInfo dev) {
		refreshSongInfo(dev);
	}

	private void refreshSongInfo(DeviceInfo dev) {
		PlayStatus mPlayStatus = dev.playStatus;

		// A missing album, or one with neither title nor artist, shows the "no song info" text and
		// clears the artist line.
		if (mPlayStatus == null
				|| mPlayStatus.albumInfo == null) {
			titleView.setText(resources.getString(R.string.dev_no_song_infos));
			artistView.setText("");
		} else {
			String title = mPlayStatus.albumInfo.title;
			String artist = mPlayStatus.albumInfo.artist;
			if (TextUtils.isEmpty(title) && TextUtils.isEmpty(artist)) {
				titleView.setText(resources.getString(R.string.dev_no_song_infos));
				artistView.setText("");
			} else {
				titleView.setText(title);
				artistView.setText(artist);
			}
		}

		if (deviceNameView == null || WAApplication.instance.currentDevice == null) {
			return;
		}

		// The device name falls back from alias to name, then to an empty string, so setText never
		// gets null.
		String alias = WAApplication.instance.currentDevice.alias;
		if (TextUtils.isEmpty(alias)) {
			alias = WAApplication.instance.currentDevice.name;
		}

		if (TextUtils.isEmpty(alias)) {
			alias = "";
		}
		deviceNameView.setText(alias);
	}

	private void updateCover() {
		if ((this.getActivity() == null) || (this.coverImage == null))
			return;

		// A width of 0 means the cover has not been laid out yet, so the update is skipped until a
		// later cover event.
		if ((this.coverImage.getWidth() == 0)
				|| (WAApplication.instance.currentDevice == null)) {
			return;
		}
		// The cover comes from the bitmap shared on BaseImageFragment, not from the event, and
		// falls back to a placeholder image when it is null.
		Bitmap coverBitmap = BaseImageFragment.coverBitmap;
		if (coverBitmap == null) {
			coverImage.setImageResource(R.drawable.global_images);
		} else {
			coverImage.setImageBitmap(coverBitmap);
		}
	}

	private void updateBlurBackground(UpdateEvent event) {
		if (coverImage == null)
			return;
		if (footer == null)
			return;

		// The event data is expected to be an Object[] with the blurred bitmap at index 0. A null
		// bitmap restores the theme color or the default background image.
		Object[] objs = (Object[]) event.getData();
		Bitmap bitmap = (Bitmap) objs[0];
		if (bitmap == null) {
			if (AppFlags.themedMinibar) {
				this.minibarBg.setImageDrawable(new ColorDrawable(ThemeColors.contentBackground));
			} else {
				this.minibarBg.setImageResource(R.drawable.icon_btm_common_bg);
			}
		} else {
			this.minibarBg.setImageBitmap(bitmap);
		}

	}
	
	/**
	 * Observer callbacks may come from any thread, so each handled event type is posted to the
	 * handler to touch views on its thread. Any other type is ignored.
	 */
	private void handleUpdate(final Object data) {
		final UpdateEvent event = (UpdateEvent) data;
		if (this.handler == null)
			return;
		if (event.getType() == UpdateType.TYPE_UPDATE_ALBUMINFO) {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					onDeviceUpdate(WAApplication.instance.currentDevice);
				}
			});
		} else if (event.getType().equals(UpdateType.TYPE_UPDATE_SEEKTIME)) {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					updateProgress(getCurrentPlayStatus());
				}
			});
		}else if (event.getType() ==UpdateType.TYPE_UPDATE_COVER_COMMON_BLURBG) {
			this.handler.post(new Runnable() {
				@Override
			    public void run() {
					updateBlurBackground(event);
				}
			});
		}else if (event.getType() ==UpdateType.TYPE_UPDATE_COVER) {
			this.handler.post(new Runnable() {
				@Override
			    public void run() {
					updateCover();
				}
			});
		}
	}
	
	@Override
	public synchronized void update(Observable observable, Object data) {
		if (data instanceof UpdateEvent) {
			handleUpdate(data);
		}

	}

	/**
	 * Cancel only closes the dialog. The option button adds the explicit content settings page
	 * into R.id.vfrag and then closes the dialog.
	 */
	private void showRestrictedDialog(String title,String content,String cancelTitle,String okTitle) {
		DialogHelper.showConfirmDialog(getActivity(), title, content, cancelTitle,okTitle,
				new MessageDialog.DialogActionListener(){

			@Override
			public void onCancel() {
				DialogHelper.dismissDialog();
			}

			@Override
			public void onOption() {
				ExplicitContentFragment fg = new ExplicitContentFragment();
				FragmentUtils.addFragment(BasePlayFragment.this.getActivity(), R.id.vfrag, fg,true);
				DialogHelper.dismissDialog();
			}
		}) ;
	}
}
