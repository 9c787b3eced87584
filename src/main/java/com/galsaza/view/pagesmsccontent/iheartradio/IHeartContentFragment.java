/*
 * Serves as the shared base for the radio service's content pages, built on PresetPageFragment. It
 * applies the background and the pull-to-refresh setup on each resume, and hides the page chrome
 * when initViews runs. It also offers image loading, progress and empty-state helpers, the
 * explicit-content dialog, and animated fragment replacement. The nested HTTP callbacks chain
 * favorite changes: AddStationCallback receives an artist id, adds a "CR" favorite with a lazily
 * built StationAddedCallback, and that callback re-requests the favorites list and calls the
 * onStationAdded hook. One Handler carries the delayed progress hides and the observer work posted
 * from update; onDestroyView clears every pending runnable.
 */
package com.galsaza.view.pagesmsccontent.iheartradio;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.skin.StringResources;
import com.pulltorefresh.library.view.PTRGridView;
import com.pulltorefresh.library.view.PTRListView;
import com.pulltorefresh.library.view.PTRScrollView;
import com.pulltorefresh.library.view.PullToRefreshBase;
import com.utils.glide.BitmapLoadingListener;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.galsaza.Creative.R;
import com.galsaza.api.iheart.AccountManager;
import com.galsaza.iheart.service.IHeartRequests;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.PlayStatus;
import com.galsaza.model.ShareInfo;
import com.galsaza.model.event.UpdateEvent;
import com.galsaza.model.event.UpdateType;
import com.galsaza.model.iheart.station.FavoriteItem;
import com.galsaza.model.iheart.station.IHeartLiveStation;
import com.galsaza.model.status.iheartradio.EventType;
import com.galsaza.model.status.iheartradio.LoginStatus;
import com.galsaza.model.status.iheartradio.LoginStatusEvent;
import com.galsaza.utils.http.HttpClient;
import com.galsaza.view.alarm.util.StringUtils;
import com.galsaza.view.dialog.ConfirmDialog;
import com.galsaza.view.dialog.MessageDialog;
import com.galsaza.view.pagesmsccenter.BaseImageFragment;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.PresetPageFragment;
import com.galsaza.view.pagesmsccontent.common.ImageViewHelper;
import com.galsaza.view.pagesmsccontent.iheartsignup.ExplicitContentFragment;
import com.galsaza.view.pagesmsccontent.preset.PresetSaver;

import app.core.AppFlags;
import app.core.ThemeColors;
import app.theme.overlay.OverlayColors;

import java.util.List;
import java.util.Observable;

/**
 * Subclasses customise it through the empty or overridable hooks onFragAnimationEnd,
 * onStationAdded, onStationDeleted, onLoggedOut, useBlurBackground and getDefaultBgColor.
 */
public class IHeartContentFragment extends PresetPageFragment {
	/**
	 * Filled from the application in onCreate, and only when it is still null there.
	 */
	protected Resources resources;
	/**
	 * These three views stay null unless a subclass assigns them, and initPullToRefresh skips any
	 * that are null; assign them before onResume for the setup to take effect.
	 */
	protected PTRListView listView;
	protected PTRGridView gridView;
	protected PTRScrollView scrollView;
	/**
	 * Used only when AppFlags.explicitContent is true, and replaced by a new instance on each
	 * showExplicitContentDialog call.
	 */
	ConfirmDialog dialog;
	/**
	 * Created without an explicit Looper, so it binds to the constructing thread's looper; it
	 * carries delayed progress hides and the runnables posted from update.
	 */
	protected Handler handler = new Handler();

	/**
	 * Built only on the non-explicit path of showExplicitContentDialog, and dismissed again in
	 * onDestroy and onLoggedOut if it is showing.
	 */
	MessageDialog customDialog= null;
	
	/**
	 * Nothing loads while getActivity() is null. Placeholder and error both use global_images_default, and a
	 * failed load adds nothing further.
	 */
	protected void loadImage(final ImageView imageView, String url2) {
		if (getActivity() == null)
			return;
		ImageLoadConfig config = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
												.setAsBitmap(true)
												.setDiskCacheStrategy(ImageLoadConfig.DiskCache.ALL)
												.setPlaceHolderResId(R.drawable.global_images_default)
												.setErrorResId(R.drawable.global_images_default).build();
		
		GlideMgtUtil.loadBitmap(getActivity(), url2, config, new BitmapLoadingListener() {

			@Override
			public void onSuccess(Bitmap bitmap) {
				// FIT_XY stretches the bitmap to the view's bounds without keeping its aspect
				// ratio.
				ImageViewHelper.setImage(imageView, bitmap, ImageView.ScaleType.FIT_XY);
			}

			@Override
			public void onError() {

			}

		});
	}
	
	/**
	 * Mode.BOTH allows pulling at either end of each view. Only the list view's end loading layout
	 * (getLoadingLayoutProxy(false, true)) gets the percent_40_white text colour and a text size
	 * of 14.
	 */
	private void initPullToRefresh() {
		if(gridView != null) {
			gridView.setMode(PullToRefreshBase.Mode.BOTH);
			gridView.setJustScrolling(true);
		}
		
		if(listView != null) {
			listView.setMode(PullToRefreshBase.Mode.BOTH);
			listView.setJustScrolling(true);
			listView.getLoadingLayoutProxy(false, true).setLoadingTextColor(WAApplication.instance.getResources().getColorStateList(R.color.percent_40_white));
			listView.getLoadingLayoutProxy(false, true).setLoadingTextSize(14);
		}
		
		if(scrollView != null) {
			scrollView.setMode(PullToRefreshBase.Mode.BOTH);
			scrollView.setJustScrolling(true);
		}
	}
	
	
	/**
	 * With show true, the progress is shown with txt and a hide is queued delayMillis later; for
	 * example, 2000 shows it and clears it two seconds on. With show false, it hides at once.
	 * onDestroyView drops any queued hide.
	 */
	protected void showLoadingToast(final String txt,boolean show,long delayMillis) {
		if(show) {			
			WAApplication.instance.showProgress(getActivity(), true, txt);
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					WAApplication.instance.showProgress(getActivity(), false, null);
				}
			}, delayMillis);
		}else {			
			WAApplication.instance.showProgress(getActivity(), false, null);
		}
	}
	
	
	/**
	 * Does nothing when parentLayout has no emtpy_layout. A null or empty txt leaves the current
	 * text in place and only changes the visibility and colour.
	 */
	protected void showEmptyView(View parentLayout,boolean show,final String txt) {
		RelativeLayout empty = (RelativeLayout)parentLayout.findViewById(R.id.emtpy_layout);
		if(empty != null) {
			empty.setVisibility(show ? View.VISIBLE : View.GONE);
			TextView txtView = (TextView)parentLayout.findViewById(R.id.emtpy_textview);
			txtView.setTextColor(ThemeColors.pressedText);
			if(txtView != null && !StringUtils.isEmpty(txt))
				txtView.setText(txt);
		}
	}
	
	/**
	 * Hides all five pieces of chrome before initPageView runs, so a subclass that wants any of
	 * them must call the matching setter with true after this.
	 */
	protected void initViews(View parentLayout) {
		setHeaderVisible(false);
		setFooterVisible(false);
		setToolbarVisible(false);
		setSearchVisible(false);
		setMenuVisible(false);
		initPageView(parentLayout);
	}

	/**
	 * Quietly does nothing before contentView is set, or when the id is not in it.
	 */
	private void setViewVisible(int id, boolean visible) {
		View v = contentView == null ? null : contentView.findViewById(id);
		if (v != null)
			v.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	protected void setHeaderVisible(boolean visible) {
		setViewVisible(R.id.vheader, visible);
	}

	protected void setFooterVisible(boolean visible) {
		// Unlike the other setters, this goes through a static method on BottomPlayFragment
		// instead of searching contentView.
		com.galsaza.view.pagesmsccontent.BottomPlayFragment.setFooterVisible(visible);
	}

	protected void setToolbarVisible(boolean visible) {
		setViewVisible(R.id.vmore, visible);
	}

	protected void setSearchVisible(boolean visible) {
		setViewVisible(R.id.vsearch, visible);
	}

	protected void setMenuVisible(boolean visible) {
		// Other host activities ignore this call.
		if (getActivity() instanceof MusicContentPagersActivity)
			((MusicContentPagersActivity) getActivity()).setMenuShown(visible);
	}
	


	
	/**
	 * Casts the host without a check, so the host must be a MusicContentPagersActivity or this
	 * throws. With show false, it only clears the activity's loading state; the progress itself
	 * hides through the 3000 ms runnable queued by an earlier show.
	 */
	protected void showLoadingDialog(boolean show) {
		MusicContentPagersActivity cp = (MusicContentPagersActivity)getActivity();
		cp.setLoadingState(show);
		if(show) {		
			WAApplication.instance.showProgress(getActivity(), true, StringResources.getString(WAApplication.instance, 0, "iheartradio_Loading____"));
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					WAApplication.instance.showProgress(getActivity(), false, null);
				}
			}, 3000);
		}
	}
	
	
	/**
	 * AppFlags.explicitContent picks ConfirmDialog or MessageDialog; both give the same title,
	 * message and two labels and both can open ExplicitContentFragment. The variable okButton
	 * holds the cancel label and cancelButton holds the options label.
	 */
	protected void showExplicitContentDialog() {
		String title = StringResources.getString(WAApplication.instance, 0, "iheartradio_Explicit_Content_Restricted");
		String content = StringResources.getString(WAApplication.instance, 0, "iheartradio_Custom_radio_may_contain_explicit_lyrics__You_can_turn_on_explicit_content_in_Options_");
		String okButton = StringResources.getString(WAApplication.instance, 0, "iheartradio_Cancel");
		String cancelButton = StringResources.getString(WAApplication.instance, 0, "iheartradio_Options");
		
		if(AppFlags.explicitContent) {
			// Dismisses a dialog that is still showing before building the new one, so repeated
			// calls don't stack dialogs.
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
				dialog = null;
			}
			dialog = new ConfirmDialog(getActivity());
			dialog.initView();
			dialog.setTitleText(title);
			dialog.setMessageText(content);
			dialog.setButtonTexts(okButton,
					cancelButton);
			dialog.setOnButtonClickListener(new ConfirmDialog.ConfirmDialogListener() {

				@Override
				public void onConfirm(Dialog dialog) {
					dialog.dismiss();
					ExplicitContentFragment fgmt = new ExplicitContentFragment();
					// The replacement goes onto the back stack, so pressing back returns to this
					// page.
					switchFragment(getActivity(), R.id.vfrag, fgmt, true);
				}

				@Override
				public void onCancel(Dialog dialog) {
					dialog.dismiss();
				}
			});
			dialog.show();
		}else {
			if (customDialog != null && customDialog.isShowing()) {
				customDialog.dismiss();
				customDialog = null;
			}
			// It is shown before the texts are set. setCanceledOnTouchOutside(false) then leaves
			// the two buttons as the only way to close it by touch.
			customDialog = new MessageDialog(getActivity(), R.style.CustomDialog);
			customDialog.show();
			customDialog.setTitle(title);
			customDialog.setMessage(content);
			customDialog.setCancelText(okButton);
			customDialog.setOptionText(cancelButton);
			customDialog.setTwoButtonMode(true);
			customDialog.setCanceledOnTouchOutside(false);
			
			customDialog.setActionListener(new MessageDialog.DialogActionListener() {
				
				@Override
				public void onOption() {
					// Starts the fragment switch first, then dismisses the dialog.
					ExplicitContentFragment fgmt = new ExplicitContentFragment();
					switchFragment(getActivity(), R.id.vfrag, fgmt, true);
					customDialog.dismiss();
				}

				@Override
				public void onCancel() {
					customDialog.dismiss();
				}
			});
		}
	}
	
	@Override
	public void onAttach(Activity activity) {		
		super.onAttach(activity);
		Log.i("IHEART_NEW", getClass().getSimpleName() + "  onAttach");
	}
	
	
	@Override
	public void initPageView(View pageView) {
		super.initPageView(pageView);
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("IHEART_NEW", getClass().getSimpleName() + "  onCreate");
		
		// The null check keeps any value already assigned.
		if(resources == null)
			resources = WAApplication.instance.getResources();		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {		
		super.onViewCreated(view, savedInstanceState);
		Log.i("IHEART_NEW", getClass().getSimpleName() + "  onViewCreated");
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.i("IHEART_NEW", getClass().getSimpleName() + "  onActivityCreated");
	}
	
	@Override
	public void onStart() {		
		super.onStart();
		Log.i("IHEART_NEW", getClass().getSimpleName() + "  onStart");
	}
	
	@Override
	public void onResume() {
		super.onResume();	
		Log.i("IHEART_NEW", getClass().getSimpleName() + "  onResume");
		// Pull-to-refresh and the background are re-applied every time q() runs, after super.onResume().
		initPullToRefresh();
		applyBackground();
	}
	
	protected boolean useBlurBackground() {
		return OverlayColors.enabled;
	}
	
	protected int getDefaultBgColor() {
		return ThemeColors.contentBackground;
	}
	
	/**
	 * The shared static cover drawable is used only when it exists and useBlurBackground() returns
	 * true; otherwise the plain colour applies. For example, with OverlayColors.enabled false,
	 * contentBackground is used even if a cover exists. Nothing happens before contentView is set.
	 */
	protected void applyBackground() {
		if(contentView != null) {
			BitmapDrawable bd = BaseImageFragment.coverDrawable;		
			if(bd != null && useBlurBackground()) {				
				contentView.setBackground(bd);
			}else {			
				contentView.setBackgroundColor(getDefaultBgColor());
			}						
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();		
		Log.i("IHEART_NEW", getClass().getSimpleName() + "  onPause");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.i("IHEART_NEW", getClass().getSimpleName() + "  onStop");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.i("IHEART_NEW", getClass().getSimpleName() + "  onDestroyView");
		// Passing null removes every pending runnable on this handler, so no queued progress hide,
		// logout action or background update runs after the view is gone.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i("IHEART_NEW", getClass().getSimpleName() + "  onDestroy");
		
		// optionsPopup comes from the superclass and may be null here; it is closed so that it
		// does not outlive the fragment.
		if(optionsPopup != null && optionsPopup.isShowing()) {
			optionsPopup.dismiss();
		}
		
		if(customDialog != null && customDialog.isShowing())
			customDialog.dismiss();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		Log.i("IHEART_NEW", getClass().getSimpleName() + "  onDetach");
	}
	
	/**
	 * Returns silently for a null activity or manager. The four animations follow the
	 * setCustomAnimations order: enter, exit, pop-enter, pop-exit. commitAllowingStateLoss avoids
	 * the exception after state is saved, but the change can be lost if the activity is later
	 * restored.
	 */
	public static void switchFragment(FragmentActivity fga, int viewId, Fragment fgmt, boolean addToBackstack) {
		if(fga == null)
			return;
		
		FragmentManager fam = fga.getSupportFragmentManager();
		if(fam == null)
			return;
		
		FragmentTransaction fat = null;
		if(fam != null) {
			fat = fam.beginTransaction();			
			fat.setCustomAnimations(R.anim.frag_left_in, R.anim.frag_left_out, R.anim.frag_right_in, R.anim.frag_right_out);					
		}
		
		if(fat != null) {
			fat.replace(viewId, fgmt);
			if(addToBackstack)
				fat.addToBackStack((String)null);
			fat.commitAllowingStateLoss();
		}
	}
	
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		Animation am = null;
		
		// A nextAnim of 0 means no custom animation resource, so the superclass decides.
		if(nextAnim == 0) {
			am = super.onCreateAnimation(transit, enter, nextAnim);
		}else {
			am = AnimationUtils.loadAnimation(getActivity(), nextAnim);
			// Only an entering fragment with frag_left_in gets the listener. For example, a page
			// pushed by switchFragment fires onFragAnimationEnd when its slide-in ends, but a page
			// shown again by back uses frag_right_in and does not fire it.
			if(enter && am != null && nextAnim == R.anim.frag_left_in) {
				am.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						Log.i("IHEART_NEW", IHeartContentFragment.this.getClass().getSimpleName() + "  onFragAnimationEnd");						
						onFragAnimationEnd();
					}
				});
			}
		}
		
		return am;
	}
	
	/**
	 * Empty by default; subclasses override it to act once the entrance animation has finished.
	 */
	protected void onFragAnimationEnd() {
		
	}
	
	/**
	 * 保存为预置
	 */
	@Override
	public void onOption9() {
		// Turns the popup's selected item into a preset, but only for live stations; items of any
		// other type are ignored.
		if (!this.isActive()) {
			return;
		}
		// Depends on optionsPopup being non-null and selectedPosition being a valid index into
		// songs.
		AlbumInfo item = optionsPopup.songs.get(optionsPopup.selectedPosition);
		if(item == null)
			return;
		
		if(item instanceof IHeartLiveStation) {
			IHeartLiveStation newItem  = (IHeartLiveStation)item;
			ShareInfo sInfo = new ShareInfo();
			sInfo.activity = getActivity();
			sInfo.anchorView = getView();
			sInfo.trackId = 0;
			// The preset keeps the station URL and name, with zero counts and index, an empty
			// artist, and the fixed source string.
			sInfo.url = newItem.stationUrl;
			sInfo.title = newItem.name;
			sInfo.trackCount = 0;
			sInfo.index = 0;
			sInfo.artist = "";
			sInfo.playlist = null;
			sInfo.name = newItem.name;
			sInfo.source = "iHeartRadio";
			sInfo.album = null;
			sInfo.bitmap = null;
			sInfo.isLocal = false;
			// Calls getUserInfo() without a null check, so account user info must exist here.
			sInfo.userName = AccountManager.getInstance().getUserInfo().userName;
			
			PresetSaver pSaver = new PresetSaver();
			pSaver.addPreset(sInfo);
		}
	}
	
	/**
	 * Empty hook, run after a successful add and after the favorites re-request.
	 */
	protected void onStationAdded() {
		
	}
	
	/**
	 * Empty hook, run after a successful delete and after the favorites re-request.
	 */
	protected void onStationDeleted() {
		
	}
	
	
	/**
	 * 添加到我的电台
	 */
	protected StationAddedCallback stationAddedCallback = null;
	/**
	 * stationAddedCallback is created on first use inside AddStationCallback and reused
	 * afterwards; this class never assigns the other two fields.
	 */
	protected AddStationCallback addStationCallback = null;
	protected DeleteStationCallback deleteStationCallback = null;
	
	/**
	 * 添加电台成功之后回调
	 */
	public class StationAddedCallback extends HttpClient.Callback {

		@Override
		public void onSuccess(Object arg0) {
			// Hides the progress and shows the success toast before closing the popup.
			WAApplication.instance.showProgress(getActivity(), false, null);
			WAApplication.instance.showToast(getActivity(), true, StringResources.getString(WAApplication.instance, 0, "iheartradio_Station_added_to_your_Favorite_Stations"));
			
			if(optionsPopup != null && optionsPopup.isShowing()) {
				optionsPopup.dismiss();
			}
			
			// Re-requests favorites for sourceId with the arguments 999, 0 and false and no
			// callback, then runs the hook.
			IHeartRequests.requestFavorites(sourceId, 999, 0, false, (IHeartRequests.FavoritesCallback) null);
			onStationAdded();
		}

		@Override
		public void onError(Exception e) {
			// On failure the popup is closed, but the favorites list is not re-requested.
			WAApplication.instance.showProgress(getActivity(), false, null);
			WAApplication.instance.showToast(getActivity(), true, StringResources.getString(WAApplication.instance, 0, "iheartradio_Added_fail"));
			
			if(optionsPopup != null && optionsPopup.isShowing()) {
				optionsPopup.dismiss();
			}
		}
		
	}
	
	
	/**
	 * 添加电台回调
	 */
	public class AddStationCallback extends HttpClient.Callback {

		// The result is an artist id; a custom radio ("CR") station is added for it.
		@Override
		public void onSuccess(Object arg0) {
			// Expects the result to be a String. A null or empty id returns without hiding the
			// progress or showing a toast.
			String artistId = (String)arg0;
			if(artistId == null || artistId.length() == 0){
				return;
			}
			
			// Created once, so every later add reuses the same StationAddedCallback instance.
			if(stationAddedCallback == null)
				stationAddedCallback = new StationAddedCallback();
			
			IHeartRequests.addFavorite("CR",artistId, stationAddedCallback);
		}

		@Override
		public void onError(Exception e) {
			WAApplication.instance.showProgress(getActivity(), false, null);
			WAApplication.instance.showToast(getActivity(), true, StringResources.getString(WAApplication.instance, 0, "iheartradio_Added_fail"));
		}
		
	}
	
	/**
	 * 从favorite箱删除
	 */
	public class DeleteStationCallback extends HttpClient.Callback {

		@Override
		public void onSuccess(Object o) {
			// Mirrors StationAddedCallback with the delete toast, and then runs onStationDeleted.
			WAApplication.instance.showProgress(getActivity(), false, null);
			WAApplication.instance.showToast(getActivity(), true, StringResources.getString(WAApplication.instance, 0, "iheartradio_Station_deleted_from_your_Favorite_Stations"));
			
			if(optionsPopup != null && optionsPopup.isShowing()) {
				optionsPopup.dismiss();
			}
			
			IHeartRequests.requestFavorites(sourceId, 999, 0, false, (IHeartRequests.FavoritesCallback) null);
			onStationDeleted();
		}

		@Override
		public void onError(Exception e) {
			WAApplication.instance.showProgress(getActivity(), false, null);
			WAApplication.instance.showToast(getActivity(), true, StringResources.getString(WAApplication.instance, 0, "iheartradio_Delete_fail"));
			
			if(optionsPopup != null && optionsPopup.isShowing()) {
				optionsPopup.dismiss();
			}
		}
		
	}	
	
	/**
	 * Returns the id of the first favorite whose upper-cased type contains "ARTIST" and whose name
	 * equals name exactly. For example, type "artist" matches, but name "blue" does not match
	 * "Blue". Returns null for a null or empty list, or when nothing matches.
	 */
	protected String getArtistIdByName(final String name) {
		List<FavoriteItem> favItems = IHeartRequests.getFavorites(sourceId);
		if(favItems == null || favItems.size() == 0) {
			return null;
		}
		
		for(int i=0;i<favItems.size();i++) {
			FavoriteItem item = favItems.get(i);
			if(item.type.toUpperCase().contains("ARTIST")) {
				if(item.name.equals(name)) {
					return item.id;
				}
			}
		}
		
		return null;
	}
	

	@Override
	public void update(Observable observable, Object data) {
		super.update(observable, data);
		if(data instanceof LoginStatusEvent) {
			LoginStatusEvent status = (LoginStatusEvent)data;
			if(status.getType() == EventType.Type_iHeartRadio_Login_Status) {
				LoginStatus ls = status.getStatus();
				Log.i("IHEART_NEW", "IHEART logout update：" + ls.loggedIn);
				if(!ls.loggedIn) {
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							onLoggedOut();
						}
					});
				}
			}
		}else if(data instanceof UpdateEvent) {			
			if(((UpdateEvent)data).getType() == UpdateType.TYPE_UPDATE_COVER_COMMON_BLURBG) {
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						applyBackground();
					}
				});
			}
		}
	}
	
	/**
	 * Closes the options popup and the MessageDialog; the ConfirmDialog in dialog is left as it
	 * is. Overrides can add more cleanup.
	 */
	protected void onLoggedOut() {
		if(optionsPopup != null && optionsPopup.isShowing()) {
			optionsPopup.dismiss();
		}
		
		if(customDialog != null && customDialog.isShowing())
			customDialog.dismiss();
	}
	
	
	/**
	 * Returns true only when a current device exists, its play source passes isIHeartRadio,
	 * albumInfo is an IHeartLiveStation, and that station's id equals artistId. Every other case
	 * returns false. playStatus is used without a null check.
	 */
	protected boolean isCurrentlyPlaying(final String artistId) {
		DeviceInfo mDevice = WAApplication.instance.currentDevice;
		if (mDevice == null) {
			return false;
		}

		PlayStatus playStatus = mDevice.playStatus;
		if(org.teleal.cling.support.c.a.f.SourceTypes.isIHeartRadio(playStatus.getPlaySource())) {
			final Object tag = playStatus.albumInfo;
			if(tag instanceof IHeartLiveStation) {
				IHeartLiveStation station = (IHeartLiveStation)tag;
				if(station.id.equals(artistId)) {
					return true;
				}else {
					return false;
				}
			}else {
				return false;
			}
		}else {
			return false;
		}
	}
	
	
	
	
}
