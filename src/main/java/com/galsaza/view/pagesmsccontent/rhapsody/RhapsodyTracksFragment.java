/*
 * Lists up to 100 Rhapsody top tracks, either overall when no category is set or for the first
 * sub-genre of the given category, and starts playback or picks an alarm sound on tap.
 * onActivityCreated chooses the load, reusing tracks already held, and one of two loader callbacks
 * stores the result and gives it to the track adapter. A row tap builds a playlist header whose
 * search URL repeats the same query, so the player can fetch the list itself from the tapped
 * index. In alarm mode the tap returns a preset to the host activity instead of playing.
 */
package com.galsaza.view.pagesmsccontent.rhapsody;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.skin.StringResources;
import com.pulltorefresh.library.view.PTRListView;
import com.galsaza.Creative.R;
import com.galsaza.api.rhapsody.RhapsodyApi;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.entry.KeyValueItem;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.model.rhapsody.ArtistInfo;
import com.galsaza.model.rhapsody.CatalogItem;
import com.galsaza.model.rhapsody.RhapsodyItem;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

public class RhapsodyTracksFragment extends RhapsodyBaseFragment {

	/**
	 * Draws the rows and, through adapterCallback, reports when a track's details have been loaded
	 * for the options menu.
	 */
	com.galsaza.adapter.rhapsody.RhapsodyTrackListAdapter trackAdapter;
	/**
	 * Filled only by the two loader callbacks; null or empty means nothing has loaded yet and row
	 * taps are ignored.
	 */
	private List<CatalogItem> tracks = null;
	private ArtistInfo category = null;
	
	public void setCategory(ArtistInfo cat) {
		this.category = cat;
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		if (null == pageContentView) {
			pageContentView = inflater.inflate(R.layout.frag_rhapsody_listview, null);
			initPageViews();
			bindPageListeners();
			finishPageSetup();
		}	
		return pageContentView;
	}
	
	/**
	 * Called by the adapter's track loader with an index into the loaded list.
	 */
	com.galsaza.adapter.rhapsody.RhapsodyTrackLoader.TrackLoadCallback adapterCallback = new com.galsaza.adapter.rhapsody.RhapsodyTrackLoader.TrackLoadCallback() {
		
		@Override
		public void onTracksLoaded(int index, List<CatalogItem> tracks) {
			// tracks here is the callback's parameter, not the field, and an empty result leaves
			// the page unchanged.
			if((tracks==null) || (tracks.size()==0))
				return;
			List<RhapsodyItem> tracks2 = new ArrayList<RhapsodyItem>();
			for(CatalogItem track : tracks) {
				RhapsodyItem item = RhapsodyItem.fromCatalogItem(track);
				tracks2.add(item);
			}
			// Each CatalogItem is converted to a RhapsodyItem and the list is cast to a raw List
			// to fit showSongList.
			showSongList((List) tracks2, index);
			setOptionEnabled(2, true);
			
			// index must be within the list passed in, since it is read directly without a range
			// check.
			CatalogItem item = tracks.get(index);
			updateTrackFavoriteButtons(item);
			addTrackToFavorites(item);
			updateFollowButtons(item);
			queryTrackStatus(item);
			
			updatePlayNextOption();
			setOptionEnabled(9, true);
			setOptionEnabled(10, true);
			setOptionEnabled(13, false);
			setOptionEnabled(14, false);
			
			
			// Rebinds click handlers on the page after the options above have been enabled or
			// disabled.
			bindClickListener(pageContentView);
		}
	};

	@Override
	public void initPageViews() {
		ptrListView = (PTRListView) pageContentView.findViewById(R.id.vlist);
		initPageView(pageContentView);
		trackAdapter = new com.galsaza.adapter.rhapsody.RhapsodyTrackListAdapter(this);
		trackAdapter.setAlarmMode(isAlarmMode);
		trackAdapter.setTrackCallback(adapterCallback);
		ptrListView.setAdapter(trackAdapter);
		// A gray divider is set but with zero height, so no line is drawn between rows.
		ptrListView.getRefreshableView().setDivider(new ColorDrawable(resources.getColor(R.color.vlist_sperator_gray)));
		ptrListView.getRefreshableView().setDividerHeight(0);
	}

	@Override
	public void bindPageListeners() {
		ptrListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// Outside alarm mode a true result from checkSubscription stops the tap before
				// anything plays.
				if(!isAlarmMode && checkSubscription())
					return;
				
				if((tracks==null) || (tracks.size()==0)) {
					return;
				}
				// One leading row is skipped, so list position 1 plays tracks[0].
				position -= 1;
				if((position>=0) && (position<tracks.size())) {
					org.teleal.cling.support.c.a.b.e.PlaylistHeader playlist = new org.teleal.cling.support.c.a.b.e.PlaylistHeader();
					playlist.sourceName = "Rhapsody";
					if(category == null) {
						// Same query the list was loaded with (limit 100, offset 0), so the
						// player's list matches what is shown.
						playlist.searchUrl = String.format(RhapsodyApi.baseUrl() + "/tracks/top?apikey=%s&limit=%s&offset=%s", "YOUR_RHAPSODY_API_KEY", 100, 0);
						playlist.listName = "rhapsody top tracks";
					} else {
						String url = RhapsodyApi.baseUrl() + "/genres/%s/tracks/top?apikey=%s&limit=%s&offset=%s";
						// The genre form uses genres.get(0), which onActivityCreated has already
						// required to be present for any tracks to load.
						playlist.searchUrl = String.format(url, category.genres.get(0).id, "YOUR_RHAPSODY_API_KEY", 100, 0);
						playlist.listName = category.name + " rhapsody top tracks";
					}
					if(isAlarmMode) {
	            		selectAlarmTrack(playlist, position);
					} else {
						// One empty AlbumInfo per track, so the list size matches tracks and
						// position indexes it the same way.
						List<AlbumInfo> list = new ArrayList<AlbumInfo>();
						for(int m=0; m<tracks.size(); m++) {
							list.add(new AlbumInfo());
						}
						
						PlaybackService.playList(playlist, list, position, new Object[]{});
						setLoading(true);
					}
				}
			}

			
		});
	}
	
	private void selectAlarmTrack(org.teleal.cling.support.c.a.b.e.PlaylistHeader track, int position) {
		org.teleal.cling.support.c.a.e.PresetResource resource = new org.teleal.cling.support.c.a.e.PresetResource();
		resource.searchUrl = track.searchUrl;
		// startIndex is one-based here: position 0 is stored as 1.
		resource.startIndex = position+1;
		KeyValueItem value = new KeyValueItem("Rhapsody", resource);
		value.setLabel(track.listName);
		// In alarm mode the host must be AlarmMusicSelectActivity, or this cast throws.
		AlarmMusicSelectActivity activity = (AlarmMusicSelectActivity) getHostActivity();
		activity.onMusicItemSelected(value);
	}

	@Override
	public void finishPageSetup() {
		super.finishPageSetup();
	}
	
	/**
	 * Both loaders clear the loading indicator, store the items in tracks and hand them to the
	 * adapter; a success resets the error count.
	 */
	class GenreTracksCallback implements com.galsaza.api.rhapsody.callback.DataLoadCallback {
		private int errorCount = 0;
		@Override
		public void onLoaded(List items) {
			WAApplication.instance.showLoading(getHostActivity(), false, null);
			errorCount = 0;
			tracks = items;
			trackAdapter.setTracks(tracks);
		}

		@Override
		public void onError(Throwable t) {
			WAApplication.instance.showLoading(getHostActivity(), false, null);
			errorCount++;
			if(errorCount >= 3) {
			}
		}
	}

	class TopTracksCallback implements com.galsaza.api.rhapsody.callback.DataLoadCallback {
		private int errorCount = 0;
		@Override
		public void onLoaded(List items) {
			WAApplication.instance.showLoading(getHostActivity(), false, null);
			errorCount = 0;
			tracks = items;
			trackAdapter.setTracks(tracks);
		}

		@Override
		public void onError(Throwable t) {
			WAApplication.instance.showLoading(getHostActivity(), false, null);
			errorCount++;
			if(errorCount >= 3) {
			}
		}
	}


	/**
	 * Created lazily and reused, so a later load passes the same callback object and its error
	 * count carries over.
	 */
	GenreTracksCallback genreLoader;
	RhapsodyTracksFragment.TopTracksCallback topLoader = null;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Tracks already held are shown again without a request; otherwise the toast is shown and
		// the list is loaded.
		if(category == null) { 
			if((tracks != null)&&(tracks.size()!=0)) {
				trackAdapter.setTracks(tracks);
			} else {
				showToast(StringResources.getString(WAApplication.instance, 0, "napster_Loading____"), true, 5000);
				if(topLoader == null)
					topLoader = new TopTracksCallback();
				RhapsodyApi.loadTopTracks(100, 0, topLoader);
			}
		} else {
			// A category with no genres loads nothing, leaving the list empty.
			if(category.genres != null && category.genres.size()>0) {
				if((tracks != null)&&(tracks.size()!=0) ) {
					trackAdapter.setTracks(tracks);
				} else {
					showToast(StringResources.getString(WAApplication.instance, 0, "napster_Loading____"), true, 5000);
					if(genreLoader == null)
						genreLoader = new GenreTracksCallback();
					RhapsodyApi.loadGenreTracks(category.genres.get(0).id, 100, 0, genreLoader);
				}
			}
		}
    }
	
	@Override
	public void onResume() {
		super.onResume();
		// Restores the row and pixel offset saved in onPause; both start at 0, so the first resume
		// shows the top.
		ptrListView.getRefreshableView().setSelectionFromTop(scrollPosition3, scrollOffset);
	}
	
	int scrollPosition3 = 0;
	int scrollOffset = 0;
	@Override
	public void onPause() {
		super.onPause();
		scrollPosition3 = ptrListView.getRefreshableView().getFirstVisiblePosition();
		View firstChild = ptrListView.getRefreshableView().getChildAt(0);
		scrollOffset = (firstChild == null) ? 0 : firstChild.getTop();
	}
	
	@Override
	public void update(Observable observable, Object data) {
		super.update(observable, data);
		if(data instanceof FragmentEvent) {
			FragmentEvent event = (FragmentEvent) data;
			if (event.getType()==FragmentEventType.TYPE_FRAGMENT_HIDE) {
				rhapsodyHandler.post(new Runnable() {
					
					@Override
					public void run() {
						trackAdapter.notifyDataSetChanged();
					}
				});
			}
		}
	}
}
