/*
 * Shows one section of radio groups as a list with back and search buttons, and handles taps and
 * long presses on its entries. A section must be set through setSection or setGenre before
 * createView runs, because initPageViews reads its title and groups. In normal mode a tap starts
 * playback through PlaybackService with a content URL built from the entry type, and in alarm mode
 * it hands the entry to the alarm music picker instead. A long press opens an options popup whose
 * add and delete choices come from the cached favorites, and the popup is shown again after a
 * fresh favorites fetch. Adding and deleting send live entries straight to a request, while
 * featured entries are first resolved to a station id, sometimes through a second request chained
 * by callbacks.
 */
package com.galsaza.view.pagesmsccontent.iheartradio;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRListView;
import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.adapter.iheartradio.BaseListAdapter;
import com.galsaza.adapter.iheartradio.IHeartAdapter;
import com.galsaza.api.iheart.AccountManager;
import com.galsaza.iheart.service.IHeartRequests;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.entry.KeyValueItem;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.model.iheart.IHeartUserInfo;
import com.galsaza.model.iheart.station.FavoriteItem;
import com.galsaza.model.iheartradio.content.HeartRadioEntry;
import com.galsaza.model.iheartradio.content.HeartRadioGroup;
import com.galsaza.model.iheartradio.content.HeartRadioSection;
import com.galsaza.model.iheart.station.IHeartLiveStation;
import com.galsaza.service.PlaybackService;
import com.galsaza.utils.http.HttpClient;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.alarm.util.StringUtils;
import com.galsaza.view.pagesmsccontent.FragmentUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;

import app.core.AppConfig;

public class IHeartDetailFragment extends IHeartContentFragment {
	View headerView;
	private Button backButton = null;
	private Button moreButton = null;
	private TextView titleView = null;

	private IHeartAdapter adapter = null;
	
	/**
	 * Read only by initPageViews, which runs once per built view, so calling setSection again
	 * after the view exists does not change the list shown.
	 */
	private HeartRadioSection section;

	/**
	 * Tells the buttons apart by object identity. Back pops the fragment stack, and the other
	 * button replaces the vfrag container with a new search fragment.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (view == backButton) {
				FragmentUtils.popBack(getActivity());
			} else if (view == moreButton) {
				IHeartRadioSearchFragment searchFragment = new IHeartRadioSearchFragment();
				IHeartContentFragment.switchFragment(getActivity(), R.id.vfrag, searchFragment, true);
			}
		}
	};
	
	public void setSection(HeartRadioSection section){
		this.section = section;
	}

	/**
	 * Wraps a category in a new section using its id, name and groups; the groups list is
	 * assigned, not copied.
	 */
	public void setGenre(com.galsaza.model.iheartradio.data.RadioCategory genre){
		HeartRadioSection section = new HeartRadioSection();
		section.id = genre.id;
		section.title = genre.name;
		section.groups = genre.groups;
		setSection(section);
	}
		
	@Override
    public View createView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	// The view is built once and reused. initPageViews must run before bindPageListeners,
    	// because it assigns the buttons and the adapter that bindPageListeners wires up.
    	if (null == rootView) {
    		rootView = inflater.inflate(R.layout.frag_niheartradio_activity_detail, null); 
    		initPageViews();
    		bindPageListeners();
            finishPageSetup();
    	}

        return rootView;
    }	
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
    }
	
    @Override
    public void initPageViews(){

		headerView = rootView.findViewById(R.id.vheader);
		backButton = (Button) rootView.findViewById(R.id.vback);
		titleView = (TextView) rootView.findViewById(R.id.vtitle);
		listView = (PTRListView) rootView
				.findViewById(R.id.vlist);
		moreButton = (Button) rootView.findViewById(R.id.vmore);
		moreButton.setBackgroundResource(R.drawable.select_icon_menu_search);
		moreButton.setVisibility(View.VISIBLE);

		// Requires a non-null section title; it is shown upper-cased.
		titleView.setText(section.title.toUpperCase());

		adapter = new IHeartAdapter(this);
		adapter.setAlarmMode(isAlarmMode);

		// When the section has no groups, filterPlayable returns null rather than an empty list,
		// so the adapter receives null.
		List<HeartRadioGroup> groupList = filterPlayable(section.groups);
		adapter.setData(groupList);
		listView.setAdapter(adapter);
    }
    
    // Keeps only the groups that have entries.
    private List<HeartRadioGroup> filterPlayable(List<HeartRadioGroup> data){
    	// Keeps input order. For example, groups with 3, 0 and null entries yield a one-element
    	// list holding only the first.
    	List<HeartRadioGroup> list;
    	if (data != null && data.size()!=0) {
    		list = new ArrayList<HeartRadioGroup>();
    		for (int i=0; i<data.size(); i++) {
    			HeartRadioGroup group =  data.get(i);
    			if (group.entries != null && group.entries.size()>0) {
    				list.add(group);
				}
			}
		} else {
			list = null;
		}
    	
    	return list;
    }
    
    @Override
    public void bindPageListeners(){
		moreButton.setOnClickListener(clickListener);
		backButton.setOnClickListener(clickListener);

		// Both listeners are created once and reused if the view is built again; the long-press
		// one opens the options popup.
		if (null == itemClickListener) {
			itemClickListener = new ItemClickListener();
		}
		adapter.setOnItemClickListener(itemClickListener);
		
		if (null == listLoadCallback) {
			listLoadCallback = new ListLoadCallback();
		}

		adapter.setOnItemLongClickListener(listLoadCallback);
    }

	
	/**
	 * Used only in alarm mode, where the host activity must be AlarmMusicSelectActivity. The entry
	 * is converted for the alarm device's uuid and passed on under the "iHeartRadio" key with the
	 * station's level.
	 */
	private void chooseAlarmMusic(HeartRadioEntry mData) {
		AlbumInfo ai = IHeartLiveStation.fromEntry(mData,
				WAApplication.instance.alarmDevice.uuid);
		KeyValueItem mKeyValueItem = new KeyValueItem("iHeartRadio", ai);
		mKeyValueItem.setLevel(((IHeartLiveStation)ai).level);
		((AlarmMusicSelectActivity) getActivity())
				.onMusicItemSelected(mKeyValueItem);
	}

	// Shows delete or add in the options depending on whether the entry is a cached favorite.
	private void updateFavoriteOptions(HeartRadioEntry entry) {
		// Live entries match favorites whose type contains LR or DL and whose id equals the entry
		// id. Featured entries match MOOD-category favorites whose seedId equals the entry id. For
		// example, a "LIVE" entry with id 123 and an "LR" favorite with id 123 turns option 8
		// (delete) on and option 3 off.
		List<FavoriteItem> favorites = IHeartRequests.getCachedFavorites(sourceId);
		if (favorites != null && favorites.size() != 0) {
			boolean isFavorite = false;
			for (int i = 0; i < favorites.size(); i++) {
				FavoriteItem item = favorites.get(i);
				if (entry.type.toLowerCase().contains("live")
						&& (item.type.toUpperCase().contains("LR") || item.type.toUpperCase().contains("DL"))) {
					if (entry.id.equals(item.id)) {
						isFavorite = true;
						break;
					}
				} else if (entry.type.toLowerCase().contains("featured") && item.category.toUpperCase().contains("MOOD")
						&& entry.id.equals(item.seedId)) {
					isFavorite = true;
					break;
				}
			}
			setOption8Enabled(isFavorite);
			setOption3Enabled(!isFavorite);
			return;
		}
		// With no cached favorites, only adding is offered.
		setOption8Enabled(false);
		setOption3Enabled(true);
	}

	private void refreshFavorites(final HeartRadioEntry entry) {
		// Requests up to 999 favorites from offset 0. On success it recomputes the options from
		// the cache and re-shows them only while the popup is absent or still open, so a popup the
		// user already closed is not reopened.
		IHeartRequests.getFavorites(sourceId, 999, 0, false, new IHeartRequests.FavoritesCallback() {
			@Override
			public void onSuccess(List list, boolean complete) {
				if (optionsPopup == null || optionsPopup.isShowing()) {
					updateFavoriteOptions(entry);
					showOptions(rootView);
				}
			}

			@Override
			public void onFailure(Exception e) {
				// The options keep their current state.
			}
		});
	}
	
	@Override
    public void finishPageSetup(){
		initPullToRefresh();
    }
    
    private void initPullToRefresh() {
    }

    // 更新当前列表
    @Override
    public void update (Observable o, Object data){
    	// The refresh is posted through uiHandler so the adapter is notified on that handler's
    	// thread, whichever thread delivered the event.
    	super.update(o, data);
    	if (data instanceof FragmentEvent) {
    		FragmentEvent event = (FragmentEvent) data;
    		if (event.getType() == FragmentEventType.TYPE_FRAGMENT_HIDE) {
    			uiHandler.post(new Runnable(){
					@Override
					public void run() {
						if (adapter != null)
							adapter.notifyDataSetChanged();

					}});
    		}
    	}
    }
    
    @Override
    public void onOption8() {
		if (isActive()) {
			// selectedPosition indexes the list built in ListLoadCallback, so it lines up with the
			// long-pressed row.
			AlbumInfo info = optionsPopup.songs.get(optionsPopup
					.selectedPosition);

			// Not include IHeartLiveStation
			if (info==null || !(info instanceof IHeartLiveStation)) {
				return;
			}
			
			showLoadingToast(StringResources.getString(
					WAApplication.instance, 0, "iheartradio_Deleting____"),
					true, 5000L);

			IHeartLiveStation chirpStation = (IHeartLiveStation) info;
			if (chirpStation.entry != null) {
				deleteFavorite(chirpStation.entry);
			} else {
				// Without an entry there is nothing to delete, so the loading indicator is cleared
				// at once.
				WAApplication.instance.showLoading(getActivity(), false, null);
			}
			 
		}
	}
    
	/**
	 * Live entries are deleted as type "LR" by their own id. Featured entries need the favorite's
	 * id: it is taken from the cache if found, otherwise resolved remotely and then deleted as
	 * "CR" in DeleteCallback. Entries of any other type send no request.
	 */
	private void deleteFavorite(HeartRadioEntry data) {
		if (deleteStationCallback == null) {
			deleteStationCallback = new DeleteStationCallback();
		}

		if (data.type.toLowerCase().contains("live")) {
			IHeartRequests.deleteFavorite("LR", data.id,
					deleteStationCallback);
		} else if (data.type.toLowerCase().contains("featured")) {
			String id = findFeaturedId(data.id);
			if (StringUtils.isNotEmpty(id)) {
				IHeartRequests.deleteFavorite("CR", id,
						deleteStationCallback);
			} else {
				if (deleteCallback == null) {
					deleteCallback = new DeleteCallback();
				}
				IHeartRequests.getFeaturedRadioStationId(data.id,
						deleteCallback);
			}
		}
	}
	
	/**
	 * Returns the id of the first MOOD favorite whose seedId equals the given id, or null when
	 * none matches.
	 */
	private String findFeaturedId(String featureId) {
		List<FavoriteItem> cachedFavorites = IHeartRequests
				.getCachedFavorites(sourceId);
		
		for (int i = 0; i < cachedFavorites.size(); i++) {
			FavoriteItem item = cachedFavorites.get(i);
			if (item.category.contains("MOOD")) {
				if (item.seedId.equals(featureId)) {
					return item.id;
				}
			}
		}
		
		return null;
	}
	
	@Override
	public void addToFavoritesIfAbsent() {
		// Same flow as onOption8, but it adds the selected station instead of deleting it.
		if (isActive()) {
			AlbumInfo info = optionsPopup.songs.get(optionsPopup.selectedPosition);
			// Not include IHeartLiveStation
			if (info==null || !(info instanceof IHeartLiveStation)) {
				return;
			}
			
			showLoadingToast(StringResources.getString(WAApplication.instance, 0, "iheartradio_Adding____"), true, 5000L);
			
			IHeartLiveStation cirpStation = (IHeartLiveStation) info;
			if (cirpStation.entry != null) {
				addFavorite(cirpStation.entry);
			} else {
				WAApplication.instance.showLoading(getActivity(), false, null);
			}
			
		}
	}
	
	/**
	 * Live entries are added directly by id. Featured entries are always resolved to a station id
	 * first, and AddCallback then adds it as "CR". A null entry or any other type does nothing.
	 */
	private void addFavorite(HeartRadioEntry entry) {
		if (entry != null) {
			if (entry.type.toLowerCase().contains("live")) {
				if (stationAddedCallback == null) {
					stationAddedCallback = new StationAddedCallback();
				}
				IHeartRequests.addFavoriteLive(entry.id, stationAddedCallback);
			} else if (entry.type.toLowerCase().contains("featured")) {
				if (addCallback == null) {
					addCallback = new AddCallback();
				}
				IHeartRequests.getFeaturedRadioStationId(entry.id,
						addCallback);
			}
		}
	}

	ItemClickListener itemClickListener = null;
	/**
	 * The checks run in order: alarm mode, then the explicit-content block (user setting "0" and
	 * type exactly "featured"), then an entry already playing, then live, then featured. A
	 * featured entry with no signed-in user matches no branch and does nothing.
	 */
	class ItemClickListener implements BaseListAdapter.OnItemClickListener<HeartRadioEntry>  {
		@Override
		public void onItemClick(int position, List<HeartRadioEntry> dataList) {
			HeartRadioEntry mData = dataList.get(position);
			if (mData != null) {
				if (isAlarmMode) {
					chooseAlarmMusic(mData);
				} else {

					IHeartUserInfo iHeartUserInfo = AccountManager.getInstance()
							.getUserInfo();

					if (iHeartUserInfo != null
							&& iHeartUserInfo.explicitContent
									.equals("0")
							&& mData.type.equals("featured")) {

						showExplicitContentDialog();
					} else if (isCurrentlyPlaying(mData.id)) {
						showLoadingDialog(false);
					} else if (mData.type
							.toLowerCase().contains("live")) {
						// Playback receives a header carrying the content URL and a list holding
						// one new AlbumInfo, starting at index 0.
						org.teleal.cling.support.c.a.b.e.PlaylistHeader item = new org.teleal.cling.support.c.a.b.e.PlaylistHeader();
						item.listName = mData.name;
						item.sourceName = "iHeartRadio";
						// The live-station content address is filled in with the entry id.
						item.searchUrl = String
								.format("https://api2.iheart.com/api/v2/content/liveStations/%s",
										mData.id);
						item.isRadio = false;
						item.quality = "0";
						item.includeTracks = false;
						PlaybackService.play(item,
								Arrays.asList(new AlbumInfo[] { new AlbumInfo() }),
								0, new Object[0]);
						showLoadingDialog(true);
					} else if (iHeartUserInfo != null && mData.type.toLowerCase()
							.contains("featured")) {
						org.teleal.cling.support.c.a.b.e.PlaylistHeader item = new org.teleal.cling.support.c.a.b.e.PlaylistHeader();
						item.listName = mData.name;
						item.sourceName = "iHeartRadio";
						// The featured-station address needs both the user's profile id and the
						// entry id, which is why this branch requires user info.
						item.searchUrl = String
								.format("https://api2.iheart.com/api/v2/playlists/%s/FEATUREDSTATION/%s",
										iHeartUserInfo.profileId, mData.id);
						item.isRadio = false;
						item.quality = "0";
						item.includeTracks = false;
						PlaybackService.play(item,
								Arrays.asList(new AlbumInfo[] { new AlbumInfo() }),
								0, new Object[0]);
						showLoadingDialog(true);
					}

				}
			}
		}
	}
	
	ListLoadCallback listLoadCallback = null;
	/**
	 * Converts every entry, not just the pressed one, using the current device's uuid, so the
	 * popup's list positions match the adapter's. The preset option stays off when presets are
	 * disabled app-wide. Options are shown right away from the cache and again once
	 * refreshFavorites returns.
	 */
	class ListLoadCallback implements BaseListAdapter.OnItemLongClickListener<HeartRadioEntry>  {
		@Override
		public void onItemLongClick(int position,List<HeartRadioEntry> dataList) {
			List<AlbumInfo> infos = new ArrayList<AlbumInfo>();
			for (int i=0;i< dataList.size(); i++) {
				AlbumInfo station = IHeartLiveStation.fromEntry(dataList.get(i), WAApplication.instance.currentDevice.uuid);
				infos.add(station);
			}
			
			showSongList(infos, position);
			setOption9Enabled(!AppConfig.presetDisabled);
			HeartRadioEntry entry = dataList.get(position);

			updateFavoriteOptions(entry);
			refreshFavorites(entry);
			showOptions(rootView);
		}
	}
	
	DeleteCallback deleteCallback = null;
	class DeleteCallback extends HttpClient.Callback {

		@Override
		public void onSuccess2(Object e) {
			// The result is the featured station id resolved by getFeaturedRadioStationId.
			String id = (String) e;

			// deleteStationCallback is already set here, because deleteFavorite creates it before
			// starting the lookup that leads to this callback.
			if (id != null && id.length() != 0) {
				IHeartRequests.deleteFavorite("CR", id,
						deleteStationCallback);
			}

		}

		@Override
		public void onError2(Exception e) {
			// On failure the loading indicator is hidden, a failure toast is shown and an open
			// popup is dismissed.
			WAApplication.instance.showLoading(getActivity(), false, null);
			WAApplication.instance.showToast(getActivity(), true, StringResources.getString(WAApplication.instance, 0, "iheartradio_Delete_fail"));
			if (optionsPopup != null && optionsPopup.isShowing()) 
				optionsPopup.dismiss();
		}
	}
	
	AddCallback addCallback = null;
	class AddCallback extends HttpClient.Callback {

		@Override
		public void onSuccess2(Object e) {
			String id = (String) e;

			if (id != null && id.length() != 0) {
				
				// Created here if needed, because addFavorite creates it only on the live path.
				if (stationAddedCallback == null) {
					stationAddedCallback = new StationAddedCallback();
				}
				IHeartRequests.addFavorite("CR", id,
						stationAddedCallback);
			}
		}

		@Override
		public void onError2(Exception e) {
			WAApplication.instance.showLoading(getActivity(), false, null);
			WAApplication.instance.showToast(getActivity(), true, StringResources.getString(WAApplication.instance, 0, "iheartradio_Added_fail"));
			if (optionsPopup != null && optionsPopup.isShowing()) 
				optionsPopup.dismiss();
		}
	}
}
