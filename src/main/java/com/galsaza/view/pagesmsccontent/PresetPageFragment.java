/*
 * Fragment base for the music-content pages that lets a user store a shared item into one of the
 * device's preset slots. addPreset, replacePreset and savePreset each pass the item through
 * ShareInfo.unify and build a PresetPopupWindow whose item listener writes the chosen slot. Each
 * then calls loadPresetList, which fetches the slots and shows the popup. A chosen slot is checked
 * for a duplicate name, updated in place, and sent through PlaybackService; the reply hides the
 * progress dialog, shows a toast, and either updates or blanks the slot in the popup. pageHandler
 * carries the delayed dialog dismissals and the posted replies, and every pending callback shares
 * the presetInfo and presetPopup fields.
 */
package com.galsaza.view.pagesmsccontent;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.core.ThemeColors;

import com.galsaza.Creative.R;
import com.galsaza.adapter.PresetListAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.ShareInfo;
import com.galsaza.model.observer.DeviceCache;
import com.galsaza.model.store.CurrentDeviceStore;
import com.galsaza.model.event.UpdateNotifier;
import com.galsaza.model.music.cache.MusicCacheManager;
import com.galsaza.model.notify.event.EventNotifier;
import com.galsaza.service.PlaybackService;
import com.galsaza.service.callback.DlnaCallback;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.dialog.PresetPopupWindow;
import com.galsaza.view.header.HeaderPageInitializer;
import com.galsaza.view.header.PageView;
import com.galsaza.view.pagesmsccontent.creative.CreativeMusicOverviewFragment;

import org.teleal.cling.support.c.a.c.PresetSlot;

import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Base for pages that assign presets. onCreate registers with five shared stores and onDestroy removes it; update
 * is empty here, so a subclass must override it to react to them.
 */
public class PresetPageFragment extends ProgressFragment implements PageView,
        Observer {
	/**
	 * Set in onAttach: true, with the alarm device's uuid, when the host is
	 * AlarmMusicSelectActivity; otherwise false, with the current device's uuid; sourceId stays
	 * null when that device is absent.
	 */
	protected boolean isAlarmMode  = false;
	protected String sourceId =	null;
	
	/**
	 * Created lazily on the first initPageView call and reused for every later call.
	 */
	PageView pageViewHandler = null;

	@Override
	public void initPageView(View view) {
		if (pageViewHandler == null) {
			pageViewHandler = new HeaderPageInitializer();
		}
		pageViewHandler.initPageView(view);
	}

	/**
	 * Assigned only in onCreate; the empty-layout helpers and the preset toasts read it, so they
	 * need onCreate to have run first.
	 */
	private Resources resources = null;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if ( activity instanceof AlarmMusicSelectActivity ){
			isAlarmMode = true;
			sourceId = null != WAApplication.instance.alarmDevice ? WAApplication.instance.alarmDevice.uuid : null;
		}
		else{
			isAlarmMode = false;
			sourceId = null != WAApplication.instance.currentDevice ? WAApplication.instance.currentDevice.uuid : null;
		}
	}

	/**
	 * Every click on v goes to showArtist, which a subclass may override; the default opens the
	 * creative overview.
	 */
	protected void bindClickListener(View v) {
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showArtist();
			}
		});
	}

	protected void showArtist() {
		openCreativeFragment();
	}

	/**
	 * Does nothing unless the host activity is a MusicContentPagersActivity; hidePagerContent
	 * follows the same rule.
	 */
	public void showAlbum() {

		FragmentActivity activity = getActivity();
		if (activity != null) {
			if (activity instanceof MusicContentPagersActivity) {
				((MusicContentPagersActivity) activity).showPagerContent();
			}
		}
	}

	protected void hidePagerContent() {
		FragmentActivity activity = getActivity();
		if (activity != null) {
			if (activity instanceof MusicContentPagersActivity) {
				((MusicContentPagersActivity) activity).hidePagerContent();
			}
		}
	}

	/**
	 * Shows the wait dialog and queues a dismissal on pageHandler 5000 ms later, so the dialog
	 * closes even if no reply ever arrives.
	 */
	protected void showLoadingDialog() {
		WAApplication.instance.showProgressDialog(
				getActivity(), true,
				WAApplication.instance.getResources().getString(
						R.string.pleasewait));

		pageHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				WAApplication.instance.showProgressDialog(getActivity(),
						false, null);
			}
		}, 5000);
	}

	/**
	 * Sends the slot list and resource to PlaybackService.setPreset and relays the reply to
	 * callback; preset is one-based, since callers pass position + 1. If pageHandler is null when
	 * the reply arrives, callback is never called.
	 */
	protected void sendPresetCommand(org.teleal.cling.support.c.a.e.PresetResource resource,
			List<PresetSlot> mPresetUriList, int preset,
			final DlnaCallback callback) {
		PlaybackService.setPreset(resource, mPresetUriList,
				preset, new DlnaCallback() {

					@Override
					public void onSuccess(final Map map) {
						if (pageHandler != null) {
							// Clearing every pending message on pageHandler also cancels the fallback
							// dismiss from showLoadingDialog or loadPresetList, so the callbacks
							// must hide the progress dialog themselves.
							pageHandler.removeCallbacksAndMessages(null);
							// The caller's callback runs from pageHandler's queue, not on the thread
							// that delivered the reply.
							pageHandler.post(new Runnable() {

								@Override
								public void run() {
									if (callback != null)
										callback.onSuccess(map);
								}
							});
						}

					}

					@Override
					public void onFailure(final Throwable e) {
						if (pageHandler != null) {
							pageHandler.removeCallbacksAndMessages(null);
							pageHandler.post(new Runnable() {

								@Override
								public void run() {
									if (callback != null) {
										// The stack trace is printed only when a callback exists
										// to receive the failure.
										e.printStackTrace();
										callback.onFailure(e);
									}
								}
							});
						}
					}

				});
	}

	/**
	 * Same relay as sendPresetCommand, but the request goes through setPresetWithAlbums and also
	 * carries albumList; addPreset is its only caller in this class.
	 */
	protected void sendPresetCommandWithInfo(org.teleal.cling.support.c.a.e.PresetResource resource,
			List<AlbumInfo> albumList, List<PresetSlot> mPresetUriList,
			int preset, final DlnaCallback callback) {
		PlaybackService.setPresetWithAlbums(resource, albumList, mPresetUriList,
				preset, new DlnaCallback() {

					@Override
					public void onSuccess(final Map map) {
						if (pageHandler != null) {
							pageHandler.removeCallbacksAndMessages(null);
							pageHandler.post(new Runnable() {

								@Override
								public void run() {
									if (callback != null)
										callback.onSuccess(map);
								}
							});
						}
					}

					@Override
					public void onFailure(final Throwable e) {
						if (pageHandler != null) {
							pageHandler.removeCallbacksAndMessages(null);
							pageHandler.post(new Runnable() {

								@Override
								public void run() {
									if (callback != null) {
										e.printStackTrace();
										callback.onFailure(e);
									}
								}
							});
						}
					}
				});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each addObserver here must have a matching deleteObserver in onDestroy, or the store keeps a
		// reference to this fragment.
		CurrentDeviceStore.getInstance().addObserver(PresetPageFragment.this);
		UpdateNotifier.getInstance().addObserver(PresetPageFragment.this);
		MusicCacheManager.getInstance().addObserver(PresetPageFragment.this);
		DeviceCache.getInstance().addObserver(PresetPageFragment.this);
		EventNotifier.getInstance().addObserver(this);
		resources = WAApplication.instance.getResources();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		CurrentDeviceStore.getInstance().deleteObserver(PresetPageFragment.this);
		UpdateNotifier.getInstance().deleteObserver(PresetPageFragment.this);
		MusicCacheManager.getInstance().deleteObserver(PresetPageFragment.this);
		DeviceCache.getInstance().deleteObserver(PresetPageFragment.this);
		EventNotifier.getInstance().deleteObserver(this);
		// Same detachActivity call the popup's dismiss listener makes, so it also happens when the
		// fragment is destroyed without the popup being dismissed.
		FragmentUtils.detachActivity(getActivity());
	}

	protected void setScrollListener(final ListView lv) {
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view,
					int scrollState) {
				switch (scrollState) {
				// 当不滚动时
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					// 判断滚动到底部
					lv.getFirstVisiblePosition();
					int lastItemPos = lv.getLastVisiblePosition();
					if (lastItemPos > lv.getAdapter().getCount()) {
						lastItemPos -= 1;
					}
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});
	}

	/**
	 * Works on pageContentView; when that is null the call does nothing.
	 */
	protected void setEmptyLayoutShown(boolean shown) {
		setEmptyLayoutVisibility(pageContentView, shown);
	}

	/**
	 * A null text leaves both the text and the color unchanged; any other text also switches the
	 * color to ThemeColors.pressedText, which setEmptyTextRes does not do.
	 */
	protected void setEmptyText(View root, String text) {
		if (root != null) {
			View emptyTxtView = root.findViewById(R.id.emtpy_textview);
			if (emptyTxtView != null) {
				TextView tv = (TextView) emptyTxtView;
				if (text != null) {
					tv.setText(text);
					tv.setTextColor(ThemeColors.pressedText);
				}
			}
		}
	}

	protected void setEmptyTextRes(View root, int res) {
		if (root != null) {
			View emptyTxtView = root.findViewById(R.id.emtpy_textview);
			if (emptyTxtView != null) {
				TextView tv = (TextView) emptyTxtView;
				tv.setText(res);
			}
		}
	}

	protected void setEmptyTextColor(View root, int resColor) {
		if (root != null) {
			View emptyTxtView = root.findViewById(R.id.emtpy_textview);
			if (emptyTxtView != null) {
				TextView tv = (TextView) emptyTxtView;
				tv.setTextColor(resColor);
			}
		}
	}

	/**
	 * The background color is applied on every call, whether showing or hiding; hiding uses GONE,
	 * so the layout also takes no space.
	 */
	protected void setEmptyLayoutVisibility(View root, boolean visible) {
		if (root != null) {
			View layout = root.findViewById(R.id.emtpy_layout);
			if (layout != null) {
				layout.setBackgroundColor(resources
						.getColor(R.color.color_17171A));
				if (visible) {
					layout.setVisibility(View.VISIBLE);
				} else {
					layout.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public void onDataRefresh() {
	}

	@Override
	public void update(Observable observable, Object data) {

	}

	/**
	 * Each addPreset, replacePreset or savePreset call replaces both fields, and the listeners and
	 * reply callbacks read the fields when they run rather than values captured earlier, so a
	 * newer call changes what an earlier pending reply sees.
	 */
	private PresetPopupWindow presetPopup;
	private ShareInfo presetInfo = null;
	
	/**
	 * Sends the chosen slot together with the album list and uses resourceExtra as resourceTag;
	 * when ShareInfo.unify returns null, nothing happens.
	 */
	public void addPreset(ShareInfo ai){
		presetInfo = ShareInfo.unify(ai);
		if(presetInfo != null){
			presetPopup = new PresetPopupWindow(presetInfo.activity);
			presetPopup.setPresetType(presetInfo.presetType);
			presetPopup.setOnItemSelectListener(new PresetListAdapter.OnItemSelectListener() {
				
				@Override
				public void onItemSelected(final int position, final List<PresetSlot> mPresetUriList) {
					// Runs before the duplicate check, so the refreshed name is the one compared
					// and stored.
					refreshNameTimeSuffix();
					// Rejects a name already held by a different slot. Example: with slots named A
					// and B and an item named A, choosing slot 1 shows preset_exists and stops,
					// while choosing slot 0 goes on, because storing again into the slot that
					// already holds the name is allowed.
					for(int i = 0; i<mPresetUriList.size(); i++){
						String pstr = presetInfo.name;
						if(pstr.equals(mPresetUriList.get(i).name)&&!pstr.equals(mPresetUriList.get(position).name)){
							WAApplication.instance.showToast(presetInfo.activity,
									true, resources
									.getString(R.string.preset_exists));
							return;
						}
					}

					org.teleal.cling.support.c.a.e.PresetResource resource = new org.teleal.cling.support.c.a.e.PresetResource(
							presetInfo.name,
							presetInfo.source,
							presetInfo.resourceInfo);
					resource.resourceTag = presetInfo.resourceExtra;
					resource.putMetadata(presetInfo.resourceKey, presetInfo.resourceValue);					
					
					// Kept before the slot fields are overwritten, so a successful reply can tell
					// the popup which name and url were replaced.
					final String previousName = mPresetUriList.get(position).name;
					final String previousValue = mPresetUriList.get(position).url;

					// Reads the slot's old sourceName, so it must stay ahead of the assignment that
					// overwrites sourceName.
					if(org.teleal.cling.support.c.a.f.SourceTypes.isServiceList(mPresetUriList
							.get(position).sourceName))
						resource.setPreviousName("");
					else
						resource.setPreviousName(previousName);
					// The chosen PresetSlot is changed in place before sending, so the list sent
					// already holds the new values; on failure the slot is blanked rather than
					// restored to previousName and previousValue.
					mPresetUriList
							.get(position).name = presetInfo.name;
					mPresetUriList
							.get(position).sourceName = presetInfo.source;
					mPresetUriList
							.get(position).url = presetInfo.url;
					mPresetUriList
							.get(position).playable = presetInfo.enabled;
					mPresetUriList
							.get(position).detail = presetInfo.presetDetail;
					showLoadingDialog();
					// The preset number is one-based: popup row 0 is sent as 1.
					sendPresetCommandWithInfo(resource, presetInfo.albumList, mPresetUriList, position + 1,
							new DlnaCallback() {

								@Override
								public void onSuccess(Map map) {
									WAApplication.instance.showProgressDialog(
											presetInfo.activity,
											false,
											null);
									WAApplication.instance.showToast(presetInfo.activity,
											true,
											resources.getString(R.string.preset_ok));
									presetPopup.notifyPresetReplaced(previousName, previousValue);
									presetPopup.updatePreset(mPresetUriList.get(position));
								}

								@Override
								public void onFailure(Throwable e) {
									WAApplication.instance.showProgressDialog(
											presetInfo.activity,
											false,
											null);
									WAApplication.instance.showToast(presetInfo.activity,
											true,
											resources.getString(R.string.preset_failed));
									// Blanks the slot so the popup can show it as empty again
									// through resetPreset.
									mPresetUriList.get(position).name = "";
									mPresetUriList.get(position).url = "";
									mPresetUriList.get(position).sourceName = "";
									mPresetUriList.get(position).playable = false;
									presetPopup.resetPreset(mPresetUriList
											.get(position), position);
								}
							});
				}
			});
			
			loadPresetList();
		}
	}
	
	/**
	 * Callbacks here do not pass through sendPresetCommand. Popup updates are therefore posted to
	 * pageHandler explicitly, and pending pageHandler messages are not cleared.
	 */
	public void replacePreset(ShareInfo ai){
		presetInfo = ShareInfo.unify(ai);
		if(presetInfo != null){
			presetPopup = new PresetPopupWindow(presetInfo.activity);
			presetPopup.setPresetType(presetInfo.presetType);
			presetPopup.setOnItemSelectListener(new PresetListAdapter.OnItemSelectListener() {
				
				@Override
				public void onItemSelected(final int position,
						final List<PresetSlot> mPresetUriList) {
					refreshNameTimeSuffix();
					for(int i = 0; i<mPresetUriList.size(); i++){
						String pstr = presetInfo.name;
						if(pstr.equals(mPresetUriList.get(i).name)&&!pstr.equals(mPresetUriList.get(position).name)){
							WAApplication.instance.showToast(presetInfo.activity,
									true, resources
									.getString(R.string.preset_exists));
							return;
						}
					}

					org.teleal.cling.support.c.a.e.PresetResource resource = new org.teleal.cling.support.c.a.e.PresetResource(
							presetInfo.name,
							presetInfo.source,
							presetInfo.resourceInfo);
					resource.putMetadata(presetInfo.resourceKey, presetInfo.resourceValue);					
					
					final String previousName = mPresetUriList.get(position).name;
					final String previousValue = mPresetUriList.get(position).url;

					if(org.teleal.cling.support.c.a.f.SourceTypes.isServiceList(mPresetUriList
							.get(position).sourceName))
						resource.setPreviousName("");
					else
						resource.setPreviousName(previousName);
					mPresetUriList
							.get(position).name = presetInfo.name;
					mPresetUriList
							.get(position).sourceName = presetInfo.source;
					mPresetUriList
							.get(position).url = presetInfo.url;
					mPresetUriList
							.get(position).playable = presetInfo.enabled;
					
						showLoadingDialog();
						// Calls PlaybackService directly, so pageHandler's queue is not cleared
						// and the 5000 ms fallback from showLoadingDialog still fires after the
						// reply.
						PlaybackService.updatePresetList(mPresetUriList, position + 1,
								new DlnaCallback() {

									@Override
									public void onSuccess(Map map) {
										WAApplication.instance.showProgressDialog(
												presetInfo.activity,
												false,
												null);
										WAApplication.instance.showToast(presetInfo.activity,
												true,
												resources.getString(R.string.preset_ok));
										// With a null pageHandler the dialog and the toast are
										// still handled, but the popup is not updated.
										if(pageHandler != null){
											pageHandler.post(new Runnable() {
												
												@Override
												public void run() {
													presetPopup.notifyPresetReplaced(previousName, previousValue);
													presetPopup.updatePreset(mPresetUriList.get(position));
												}
											});
										}
									}

									@Override
									public void onFailure(Throwable e) {
										WAApplication.instance.showProgressDialog(
												presetInfo.activity,
												false,
												null);
										WAApplication.instance.showToast(presetInfo.activity,
												true,
												resources.getString(R.string.preset_failed));
										// With a null pageHandler, the slot keeps the new values
										// after a failure and the popup is not reset.
										if(pageHandler != null){
											mPresetUriList.get(position).name = "";
											mPresetUriList.get(position).url = "";
											mPresetUriList.get(position).sourceName = "";
											mPresetUriList.get(position).playable = false;
											pageHandler.post(new Runnable() {
												
												@Override
												public void run() {
													presetPopup.resetPreset(mPresetUriList
															.get(position), position);
												}
											});
										}
									}
								});
				}
			});
			loadPresetList();
		}
	}
	
	/**
	 * Unlike the other two, this also sets tag of the slot, and it hands the popup the whole
	 * ShareInfo instead of a preset type.
	 */
	public void savePreset(ShareInfo ai){
		this.presetInfo = ShareInfo.unify(ai);
		if(presetInfo != null){
			presetPopup = new PresetPopupWindow(presetInfo.activity);
			presetPopup.setShareInfo(presetInfo);
			presetPopup.setOnItemSelectListener(new PresetListAdapter.OnItemSelectListener() {
				
				@Override
				public void onItemSelected(final int position,
						final List<PresetSlot> mPresetUriList) {
					refreshNameTimeSuffix();
					for(int i = 0; i<mPresetUriList.size(); i++){
						String pstr = presetInfo.name;
						if(pstr.equals(mPresetUriList.get(i).name)&&!pstr.equals(mPresetUriList.get(position).name)){
							WAApplication.instance.showToast(presetInfo.activity,
									true, resources
									.getString(R.string.preset_exists));
							return;
						}
					}

					org.teleal.cling.support.c.a.e.PresetResource resource = new org.teleal.cling.support.c.a.e.PresetResource(
							presetInfo.name,
							presetInfo.source,
							presetInfo.resourceInfo);
					resource.putMetadata(presetInfo.resourceKey, presetInfo.resourceValue);					
					
					final String previousName = mPresetUriList.get(position).name;
					final String previousValue = mPresetUriList.get(position).url;

					if(org.teleal.cling.support.c.a.f.SourceTypes.isServiceList(mPresetUriList
							.get(position).sourceName))
						resource.setPreviousName("");
					else
						resource.setPreviousName(previousName);
					mPresetUriList.get(position).tag = presetInfo.presetTag;
					mPresetUriList
							.get(position).name = presetInfo.name;
					mPresetUriList
							.get(position).sourceName = presetInfo.source;
					mPresetUriList
							.get(position).url = presetInfo.url;
					mPresetUriList
							.get(position).playable = presetInfo.enabled;
					mPresetUriList
					.get(position).detail = presetInfo.presetDetail;
					showLoadingDialog();
					// Goes through sendPresetCommand, so, as in addPreset, the reply reaches this
					// callback through pageHandler after its queue has been cleared.
					sendPresetCommand(resource, mPresetUriList, position + 1,
							new DlnaCallback() {

								@Override
								public void onSuccess(Map map) {
									WAApplication.instance.showProgressDialog(
											presetInfo.activity,
											false,
											null);
									WAApplication.instance.showToast(presetInfo.activity,
											true,
											resources.getString(R.string.preset_ok));
									presetPopup.notifyPresetReplaced(previousName, previousValue);
									presetPopup.updatePreset(mPresetUriList.get(position));
								}

								@Override
								public void onFailure(Throwable e) {
									WAApplication.instance.showProgressDialog(
											presetInfo.activity,
											false,
											null);
									WAApplication.instance.showToast(presetInfo.activity,
											true,
											resources.getString(R.string.preset_failed));
									mPresetUriList.get(position).name = "";
									mPresetUriList.get(position).url = "";
									mPresetUriList.get(position).sourceName = "";
									mPresetUriList.get(position).playable = false;
									presetPopup.resetPreset(mPresetUriList
											.get(position), position);
								}
							});
				}
			});
			
			loadPresetList();
		}
	}

	// Refreshes or appends the time suffix that keeps the preset name unique.
	private void refreshNameTimeSuffix(){
		// A null or empty name is left untouched.
		if(TextUtils.isEmpty(presetInfo.name)) return;
		// A name with exactly one _#~ separator splits into two parts. A name with none, with more
		// than one, or ending in the separator (trailing empty parts are dropped) goes to the
		// append branch.
		String[] items = presetInfo.name.split("_#~");
		if(items.length == 2){
			// Only a second part of 19 characters containing both '-' and ':' is replaced with a
			// fresh ShareInfo.timeSuffix(); any other second part leaves the name as it is.
			if(items[1].length() == 19 && items[1].indexOf("-") != -1 && items[1].indexOf(":") != -1)
				presetInfo.name = items[0] + ShareInfo.timeSuffix();
		}else{
			// With no source, the name gets no suffix.
			if(TextUtils.isEmpty(presetInfo.source)) return;
			// && binds tighter than ||, so the append is skipped for the Pandora and Douban
			// sources and for any name containing both '-' and ':'.
			if(presetInfo.source.equals("Pandora") || presetInfo.source.equals("Douban") || presetInfo.name.indexOf("-") != -1 && presetInfo.name.indexOf(":") != -1) return;
			presetInfo.name += ShareInfo.timeSuffix();
		}
	}
	
	/**
	 * Requires presetInfo and presetPopup to be set, which each caller does just before. Shows the
	 * wait dialog with a 10000 ms fallback dismissal and asks PlaybackService for the current
	 * slots.
	 */
	void loadPresetList(){
		WAApplication.instance.showProgressDialog(
				presetInfo.activity, true,
				resources.getString(R.string.pleasewait));

		pageHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				WAApplication.instance.showProgressDialog(
						presetInfo.activity, false,
						null);
			}
		}, 10000);
		
		PlaybackService.getPresetList(new PlaybackService.PlaylistCallback() {
			
			@Override
			public void onSuccess(final List<PresetSlot> musicList) {
				WAApplication.instance.showProgressDialog(presetInfo.activity, false, null);
				if(pageHandler != null){
					// Clears the 10000 ms fallback, along with any other pending message, before
					// posting the popup.
					pageHandler.removeCallbacksAndMessages(null);
					pageHandler.post(new Runnable() {
						
						@Override
						public void run() {
							// The popup opens only if it exists, is not already showing and
							// presetInfo has an anchorView; otherwise the fetched list is dropped.
							// The fragment is attached first, and the dismiss listener below
							// detaches it.
							if((null != presetPopup) && !presetPopup.isShowing() && null != presetInfo.anchorView){
								FragmentUtils.attachFragment(getActivity(), PresetPageFragment.this);
								presetPopup.setPresetList(musicList);
								presetPopup.showAtLocation(presetInfo.anchorView, Gravity.CENTER,
										0, 0);			
							}
						}
					});
				}
			}
			
			@Override
			public void onFailure(Throwable t) {
				// On failure the popup is never shown.
				WAApplication.instance.showProgressDialog(presetInfo.activity, false, null);
				pageHandler.removeCallbacksAndMessages(null);
			}
		});
		// Set right after the request starts, while the reply may still be pending; it pairs with
		// the attachFragment call in onSuccess.
		presetPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				FragmentUtils.detachActivity(getActivity());
			}
		});
	}
	
	/**
	 * Clears the back stack and applies the theme before replacing R.id.vfrag with a new
	 * CreativeMusicOverviewFragment. The host must be a MusicContentPagersActivity, because this
	 * cast has no instanceof check like the one in showAlbum.
	 */
	protected void openCreativeFragment(){
		FragmentActivity activity = getActivity();
		if(null != activity){
			
			FragmentUtils.clearAllBackStack(getActivity());
			FragmentUtils.applyTheme(getActivity());
			MusicContentPagersActivity mainActivity = (MusicContentPagersActivity)getActivity();
	        mainActivity.prepareFragmentContainer();
	        CreativeMusicOverviewFragment newContent = new CreativeMusicOverviewFragment();
	        FragmentUtils.replaceFragment(getActivity(), R.id.vfrag, newContent, false);
		}
	}
}
