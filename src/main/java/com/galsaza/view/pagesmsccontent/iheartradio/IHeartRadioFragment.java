/*
 * Shows a grid of custom radio items grouped by genre and lets the user switch genre from a
 * drop-down popup. The genre list is taken from the cache when present and fetched otherwise;
 * picking a genre requests its items, fills missing artist names from the cache, then requests the
 * rest from the network. A tap plays an artist item, or in alarm mode hands the item to the alarm
 * picker. A long press opens an options popup whose add and delete favorite buttons follow the
 * favorites list. The fields stations, typeNames, selectedIndex and songs are shared by the popup
 * handlers, the request callbacks and the adapter, and each callback object is created once and
 * reused.
 */
package com.galsaza.view.pagesmsccontent.iheartradio;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.skin.StringResources;
import com.pulltorefresh.library.view.PTRGridView;
import com.galsaza.Creative.R;
import com.galsaza.adapter.iheartradio.BaseListAdapter;
import com.galsaza.adapter.iheartradio.SongListAdapter;
import com.galsaza.api.iheart.AccountManager;
import com.galsaza.iheart.service.IHeartRequests;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.entry.KeyValueItem;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.model.iheart.IHeartUserInfo;
import com.galsaza.model.iheart.station.FavoriteItem;
import com.galsaza.model.iheart.station.IHeartLiveStation;
import com.galsaza.model.iheartradio.data.RadioCategory;
import com.galsaza.model.iheart.entity.SongItem;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.alarm.util.StringUtils;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.combobox.CategoryPopup;

import org.teleal.cling.support.c.a.b.e.PlaylistHeader;

import app.core.AppConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;

public class IHeartRadioFragment extends IHeartContentFragment {

	private Button backButton = null;
	private Button moreButton = null;
	private TextView titleView = null;
	View headerView;
	private RelativeLayout pullDownLayout = null;
	private TextView typeText = null;
	private ImageView arrowIcon = null;
	private CategoryPopup dropDownPopup = null;
	private RelativeLayout contentLayout = null;

	/**
	 * Drop-down labels built from stations by toNames; they are read with the same index as
	 * stations.
	 */
	private List<String> typeNames = null;
	/**
	 * Index into stations of the genre whose items are shown; song responses for any other genre
	 * id are dropped.
	 */
	private int selectedIndex;
	private List<RadioCategory> stations = null;

	private SongListAdapter songAdapter;
	/**
	 * Items of the current genre, also handed to the adapter; artist names are patched into these
	 * objects in place.
	 */
	private List<SongItem> songs;

	StationListCallback stationListCallback = null;
	StationSongsCallback stationSongsCallback = null;
	ArtistNameCallback artistNameCallback = null;
	ItemClickHandler itemClickHandler = null;
	PageLoadCallback pageLoadCallback = null;

	View foregroundView;

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is inflated and set up only on the first call; later calls return the same view
		// with its loaded state.
		if (contentView == null) {
			contentView = inflater.inflate(R.layout.frag_niheartradio_liveradio, null);
			initPageViews();
			bindPageListeners();
			finishPageSetup();
		}
		return contentView;
	}

	@Override
	public void initPageViews() {
		headerView = contentView.findViewById(R.id.vheader);
		backButton = (Button)contentView.findViewById(R.id.vback);
		titleView = (TextView)contentView.findViewById(R.id.vtitle);
		titleView.setText(StringResources.getString(WAApplication.instance, 0,"iheartradio_Custom_Radio").toUpperCase());
		moreButton = (Button)contentView.findViewById(R.id.vmore);
		moreButton.setVisibility(View.VISIBLE);
		moreButton.setBackgroundResource(R.drawable.select_icon_menu_search);
		gridView = (PTRGridView)contentView.findViewById(R.id.vgrid);
		gridView.setPadding(resources.getDimensionPixelSize(R.dimen.px20), 0, resources.getDimensionPixelSize(R.dimen.px20), 0);
		gridView.getRefreshableView().setVerticalSpacing(0);
		gridView.getRefreshableView().setHorizontalSpacing(resources.getDimensionPixelSize(R.dimen.px20));
		pullDownLayout = (RelativeLayout)contentView.findViewById(R.id.pull_down);
		typeText = (TextView)contentView.findViewById(R.id.type);
		typeText.setTextColor(Color.WHITE);
		arrowIcon = (ImageView)contentView.findViewById(R.id.iv_arrow);
		contentLayout = (RelativeLayout)contentView.findViewById(R.id.layout_content);

		// The overlay stays hidden until the genre popup opens.
		foregroundView = contentView.findViewById(R.id.view_forground);
		foregroundView.setVisibility(View.GONE);

		songAdapter = new SongListAdapter(this);
		songAdapter.setAlarmMode(isAlarmMode);
		gridView.setAdapter(songAdapter);

		// Called last because it writes typeText and may select a genre at once, so the views
		// above must already exist.
		loadGenres();
	}

	@Override
	public void bindPageListeners() {
		moreButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				 IHeartRadioSearchFragment frag = new IHeartRadioSearchFragment();
				 switchFragment(getHostActivity(), R.id.vfrag, frag,
				 true);
			}
		});

		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				FragmentUtils.popBackStack(getHostActivity());
			}
		});

		// Handlers are created only once, so binding again reuses the same instances.
		if (itemClickHandler == null) {
			itemClickHandler = new ItemClickHandler();
		}
		songAdapter.setOnItemClickListener(itemClickHandler);

		if (pageLoadCallback == null) {
			pageLoadCallback = new PageLoadCallback();
		}
		// The long-click listener opens the options popup for the pressed item.
		songAdapter.setOnItemLongClickListener(pageLoadCallback);

		pullDownLayout.setOnClickListener(new OnClickListener() {

			@TargetApi(Build.VERSION_CODES.KITKAT)
			@Override
			public void onClick(View v) {
				int left = pullDownLayout.getLeft();
				int height = contentLayout.getHeight() * 5 / 6;

				int[] location = new int[2];
				pullDownLayout.getLocationOnScreen(location);
				int top = location[1] + pullDownLayout.getHeight();

				if (v == pullDownLayout) {
					if (dropDownPopup == null) {
						// The popup is built on the first click with the pull-down's width and 5/6
						// of the content height, then reused.
						dropDownPopup = new CategoryPopup(getHostActivity(), pullDownLayout.getWidth(), contentLayout.getHeight() * 5 / 6);
						dropDownPopup.setOnDismissListener(new OnDismissListener() {
							@Override
							public void onDismiss() {
								pullDownLayout.setBackgroundResource(R.drawable.icon_libg_f);
								foregroundView.setVisibility(View.GONE);
								rotateArrow(false);
							}
						});
						dropDownPopup.setItems(typeNames);
						dropDownPopup.setSelectedPosition(0);
						dropDownPopup.setItemClickListener(new OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								// Popup positions are one ahead of genre indexes: position 3
								// selects index 2, and position 0 gives -1, which the range check
								// rejects.
								int index = position - 1;
								// Choosing the genre already shown only closes the popup and does
								// not reload it.
								if (selectedIndex == index) {
									dropDownPopup.setSelectedPosition(index);
									dropDownPopup.dismiss();
								} else if ((index >= 0) && (index < stations.size())) {
									dropDownPopup.setSelectedPosition(index);
									dropDownPopup.dismiss();
									selectStation(index);
								}
							}
						});
					}
					// Each click toggles the popup; the dismiss listener restores the background,
					// hides the overlay and turns the arrow back.
					if (!dropDownPopup.isShowing()) {
						foregroundView.setVisibility(View.VISIBLE);
						dropDownPopup.setItems(typeNames);
						// On reopening, the current genre is highlighted rather than the first one
						// set at creation.
						dropDownPopup.setSelectedPosition(selectedIndex);
						dropDownPopup.showAsDropDown(pullDownLayout, 0, 0, 0);
						pullDownLayout.setBackgroundResource(R.drawable.sourcemanage_iheartliveradio_002);
						rotateArrow(true);
					} else {
						foregroundView.setVisibility(View.GONE);
						dropDownPopup.dismiss();
					}
				}
			}
		});
	}

	/**
	 * Up turns the arrow from 0 to 180 degrees and down from 180 to 360, so it ends facing its
	 * first direction; fillAfter keeps the final angle.
	 */
	private void rotateArrow(boolean isUp) {
		RotateAnimation rotateAnimation;
		if (isUp) {
			rotateAnimation = new RotateAnimation(0, 180.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		} else {
			rotateAnimation = new RotateAnimation(180.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		}
		rotateAnimation.setDuration(100);
		rotateAnimation.setFillAfter(true);
		arrowIcon.startAnimation(rotateAnimation);
	}

	@Override
	public void finishPageSetup() {
		super.finishPageSetup();
	}

	/**
	 * With cached genres the first one is selected at once; otherwise the request's callback
	 * performs the same setup when data arrives.
	 */
	private void loadGenres() {
		stations = IHeartRequests.getCachedCustomRadioGenres();
		if ((stations != null) && (stations.size() != 0)) {
			typeNames = toNames(stations);
			typeText.setText(typeNames.get(0));
			selectStation(0);
		} else {
			if (stationListCallback == null) {
				stationListCallback = new StationListCallback();
			}
			IHeartRequests.getCustomRadioGenres(false, stationListCallback);
		}
	}

	/**
	 * Returns null for null or empty input and skips null entries.
	 */
	private List<String> toNames(List<RadioCategory> data) {
		List<String> names = null;
		if ((data != null) && (data.size() != 0)) {
			names = new ArrayList<String>();
			for (int i = 0; i < data.size(); i++) {
				RadioCategory item = data.get(i);
				if (item != null) {
					names.add(item.name);
				}
			}
		}
		return names;
	}

	private void selectStation(int index) {
		if ((stations == null) || (stations.size() == 0))
			return;
		// Out-of-range indexes are ignored; a valid one updates the label, shows a loading toast
		// for up to 10000 ms and requests that genre by its id.
		if ((index >= 0) && (index < stations.size())) {
			selectedIndex = index;
			typeText.setText(typeNames.get(selectedIndex));
			showLoadingToast(StringResources.getString(WAApplication.instance, 0,"iheartradio_Loading____"),true,10000);
			if (stationSongsCallback == null) {
				stationSongsCallback = new StationSongsCallback();
			}
			IHeartRequests.getCustomByGenre(stations.get(index).id, true, stationSongsCallback);
		}
	}

	// Fills missing artist names from the local cache
	private void fillArtistNames() {
		// Only items whose type contains "ARTIST", in any case, and whose artistName is null or
		// empty are filled; items with no cached label stay empty.
		if ((songs == null) || (songs.size() <= 0))
			return;
		for (int i = 0; i < songs.size(); i++) {
			SongItem song = songs.get(i);
			if (song.type.toUpperCase().contains("ARTIST")) {
				if ((song.artistName == null) || (song.artistName.length() <= 0)) {
					String name = IHeartRequests.getCachedArtistSublabel(song.id);
					if (!StringUtils.isEmpty(name)) {
						song.artistName = name;
						songs.set(i, song);
					}
				}
			}
		}
	}

	// Requests the artist names that are still missing
	private void fetchArtistNames() {
		if ((songs == null) || (songs.size() <= 0))
			return;
		// Sends one request per item still missing a name; each answer goes through
		// ArtistNameCallback to updateArtistName.
		for (int i = 0; i < songs.size(); i++) {
			SongItem song = songs.get(i);
			if (song.type.toUpperCase().contains("ARTIST")) {
				if ((song.artistName == null) || (song.artistName.length() <= 0)) {
					if (artistNameCallback == null) {
						artistNameCallback = new ArtistNameCallback();
					}
					IHeartRequests.getArtistSublabel(song.id, false, artistNameCallback);
				}
			}
		}
	}

	/**
	 * Sets the name on every item with a matching id, then passes the whole list to the adapter so
	 * the grid redraws once per answer.
	 */
	private void updateArtistName(String id, String name) {
		if ((songs == null) || (songs.size() == 0))
			return;
		for (int i = 0; i < songs.size(); i++) {
			SongItem song = songs.get(i);
			if (song.id.equals(id)) {
				song.artistName = name;
				songs.set(i, song);
			}
		}
		songAdapter.setItems(songs);
	}

	private void selectSong(SongItem item) {
		// Wraps the item as a station under the key "iHeartRadio", labelled with the station name,
		// for the alarm activity; used only in alarm mode.
		AlbumInfo info = IHeartLiveStation.fromSongItem(item);
		KeyValueItem selectItem = new KeyValueItem("iHeartRadio", info);
		selectItem.setLabel(((IHeartLiveStation) info).name);
		((AlarmMusicSelectActivity) getHostActivity()).onMusicItemSelected(selectItem);
	}

	private void updateButtons(SongItem item) {
		// With no cached favorites, delete (option 8) is off and add (option 3) is on.
		List<FavoriteItem> items = IHeartRequests.getCachedFavorites(sourceId);
		if ((items == null) || (items.size() == 0)) {
			setOption8Enabled(false);
			setOption3Enabled(true);
			return;
		}
		boolean canAdd = true;
		boolean found = false;
		// A match needs both types to contain "ARTIST" and the favorite's seedId to equal the item
		// id; e.g. item id "A" with an artist favorite seeded "A" turns delete on and add off.
		for (int i = 0; i < items.size(); i++) {
			FavoriteItem favItem = items.get(i);
			if (item.type.toUpperCase().contains("ARTIST") && favItem.type.toUpperCase().contains("ARTIST") && item.id.equals(favItem.seedId)) {
				found = true;
				break;
			}
		}
		setOption8Enabled(found);
		// canAdd stays true, so add is on exactly when no match was found.
		setOption3Enabled(found ? false : canAdd);
	}

	private void loadFavorites(final SongItem item) {
		// Fetches up to 999 favorites from offset 0; on success the buttons are worked out again
		// and the options shown, unless the popup exists and was closed meanwhile. On failure the
		// buttons keep the state set from the cache.
		IHeartRequests.getFavoriteStations(sourceId, 999, 0, false, new IHeartRequests.ListCallback<FavoriteItem>() {
			@Override
			public void onSuccess(List<FavoriteItem> data, boolean isLocal) {
				if ((optionsPopup != null) && !optionsPopup.isShowing())
					return;
				updateButtons(item);
				showOptions(contentLayout);
			}
			@Override
			public void onFailure(Throwable error) {

			}
		});
	}

	@Override
	public void addToFavoritesIfAbsent() {
		// Acts on the item the options popup marks as selected.
		if(!isActive()){
			return;
		}
		AlbumInfo info = optionsPopup.songs.get(optionsPopup.selectedPosition);
		if ((info == null) || !(info instanceof IHeartLiveStation))
			return;
		showLoadingToast(StringResources.getString(WAApplication.instance, 0,"iheartradio_Adding____"),true,5000);
		IHeartLiveStation station = (IHeartLiveStation) info;
		// Only a station with a radioStation is sent to getRadioStationId; otherwise
		// showProgressDialog is called with false, as the other completion paths do.
		if (station.radioStation != null) {
			if (addStationCallback == null) {
				addStationCallback = new AddStationCallback();
			}
			IHeartRequests.getRadioStationId(station.radioStation.id, null, null, addStationCallback);
		} else {
			WAApplication.instance.showProgressDialog(getHostActivity(), false, null);
		}
	}

	@Override
	public void onOption8() {
		// Same guard and selection rule as addToFavoritesIfAbsent.
		if(!isActive()){
			return;
		}
		AlbumInfo info = optionsPopup.songs.get(optionsPopup.selectedPosition);
		if ((info == null) || !(info instanceof IHeartLiveStation))
			return;
		showLoadingToast(StringResources.getString(WAApplication.instance, 0,"iheartradio_Deleting____"),true,5000);
		IHeartLiveStation station = (IHeartLiveStation) info;
		if (station.radioStation != null) {
			// The favorite is deleted by the id getArtistIdByName returns for the station's name,
			// under type "CR".
			String id = getArtistIdByName(station.radioStation.name);
			if (deleteStationCallback == null) {
				deleteStationCallback = new DeleteStationCallback();
			}
			IHeartRequests.deleteFavorite("CR", id, deleteStationCallback);
		} else {
			WAApplication.instance.showProgressDialog(getHostActivity(), false, null);
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		super.update(observable, data);
		if (data instanceof FragmentEvent) {
			FragmentEvent fragmentEvent = (FragmentEvent) data;
			// On a hide event the grid refresh is posted to the handler, so it runs after the
			// event dispatch returns.
			if (fragmentEvent.getType() == FragmentEventType.TYPE_FRAGMENT_HIDE) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						if (songAdapter != null) {
							songAdapter.notifyDataSetChanged();
						}
					}
				});
			}
		}
	}

	/**
	 * An empty result hides the genre picker and shows the no-results view; otherwise the genre
	 * list is replaced and the first genre selected. Failures are ignored.
	 */
	class StationListCallback implements IHeartRequests.ListCallback<RadioCategory>{
		@Override
		public void onSuccess(List<RadioCategory> data, boolean isLocal) {
			if ((data == null) || (data.size() == 0)) {
				pullDownLayout.setVisibility(View.GONE);
				showEmptyView(contentView, true, StringResources.getString(WAApplication.instance, 0,"iheartradio_No_results"));
				return;
			}
			pullDownLayout.setVisibility(View.VISIBLE);
			showEmptyView(contentView, false, null);
			stations = data;
			typeNames = toNames(stations);
			typeText.setText(typeNames.get(0));
			selectStation(0);
		}

		@Override
		public void onFailure(Throwable error) {

		}
	}

	class StationSongsCallback implements IHeartRequests.KeyedListCallback<SongItem, String>{
		@Override
		public void onSuccess(String key, List<SongItem> data, boolean isLocal) {
			// Drops answers for a genre no longer selected, e.g. when the user moves from genre 0
			// to genre 2 before genre 0 answers.
			if (!key.equals(stations.get(selectedIndex).id))
				return;
			// An empty list clears the grid and songs and shows the no-results view.
			if ((data == null) || (data.size() == 0)) {
				songAdapter.setItems((List<SongItem>) null);
				songs = null;
				showEmptyView(contentView, true, StringResources.getString(WAApplication.instance, 0,"iheartradio_No_results"));
				WAApplication.instance.showProgressDialog(getHostActivity(), false, null);
				return;
			}
			songs = data;
			// Cached names are filled before the list goes to the adapter, so they appear at once;
			// network lookups run only for a non-local response.
			fillArtistNames();
			songAdapter.setItems(songs);
			if (!isLocal) {
				fetchArtistNames();
			}
			showEmptyView(contentView, false, null);
			WAApplication.instance.showProgressDialog(getHostActivity(), false, null);
		}

		@Override
		public void onFailure(String key, Throwable error) {
			// Same stale-key check as onSuccess; a current failure clears the grid and also shows
			// a failure toast.
			if (!key.equals(stations.get(selectedIndex).id))
				return;
			songAdapter.setItems((List<SongItem>) null);
			songs = null;
			showEmptyView(contentView, true, StringResources.getString(WAApplication.instance, 0, "iheartradio_No_results"));
			WAApplication.instance.showProgressDialog(getHostActivity(), false, null);
			WAApplication.instance.showToast(getHostActivity(), true, StringResources.getString(WAApplication.instance, 0,"iheartradio_Fail"));
		}
	}

	class ArtistNameCallback implements IHeartRequests.KeyedValueCallback<String> {
		@Override
		public void onSuccess(String id, String value, boolean isCached) {
			// Empty names are ignored, so no list update happens for them.
			if (!StringUtils.isEmpty(value)) {
				updateArtistName(id, value);
			}
		}

		@Override
		public void onFailure(Throwable error, String key) {
		}
	}

	class ItemClickHandler implements BaseListAdapter.OnItemClickListener<SongItem> {
		@Override
		public void onItemClick(int index, List<SongItem> items) {
			// Null items are ignored; alarm mode only hands the item over.
			SongItem item = items.get(index);
			if (item == null)
				return;
			if (isAlarmMode) {
				selectSong(item);
				return;
			}
			IHeartUserInfo userInfo = AccountManager.getInstance().getUserInfo();
			// A user status of "0" gets the explicit-content dialog instead of playback.
			if (userInfo != null && userInfo.status.equals("0")) {
				showExplicitContentDialog();
			} else if (isCurrentlyPlaying(item.id)) {
				showLoadingDialog(false);
			} else {
				// Only items whose type contains "ARTIST" start playback; other types do nothing
				// here.
				if (item.type.toUpperCase().contains("ARTIST")) {
					PlaylistHeader remoteTrack = new PlaylistHeader();
					remoteTrack.listName = item.name;
					remoteTrack.sourceName = "iHeartRadio";
					// The header's search URL creates a station from the artist id; it is played
					// with one empty AlbumInfo at index 0, and the loading dialog is shown.
					remoteTrack.searchUrl = String.format("https://api2.iheart.com/api/v1/radio/createStation/artistId/%s", item.id);
					remoteTrack.isRadio = false;
					remoteTrack.quality = "0";
					remoteTrack.includeTracks = false;
					PlaybackService.play(remoteTrack, Arrays.asList(new AlbumInfo()), 0 );
					showLoadingDialog(true);
				}
			}
		}
	}

	class PageLoadCallback implements BaseListAdapter.OnItemLongClickListener<SongItem> {
		@Override
		public void onItemLongClick(int index, List<SongItem> items) {
			// Every item is converted, so the options popup can look up the pressed one by its
			// selected position.
			List<AlbumInfo> infos = new ArrayList<AlbumInfo>();
			for (int i = 0; i < items.size(); i++) {
				infos.add(IHeartLiveStation.fromSongItem(items.get(i)));
			}
			showSongList(infos, index);
			// Option 9 is enabled only when AppConfig.enabled is false.
			setOption9Enabled(!AppConfig.enabled);
			SongItem currentItem = items.get(index);
			// Buttons are first set from the cached favorites and shown, then refreshed by
			// loadFavorites when the network list arrives.
			updateButtons(currentItem);
			loadFavorites(currentItem);
			showOptions(contentLayout);
		}
	}
}
