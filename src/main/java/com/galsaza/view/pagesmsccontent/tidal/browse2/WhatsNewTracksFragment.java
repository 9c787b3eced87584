/*
 * A screen of up to three tabs of tracks, one tab per category passed to setTrackData, with each
 * tab's items fetched from TidalApi in pages of 50. setTrackData filters the categories,
 * onCreateView builds the views and adapter, and onActivityCreated loads the first tab. After
 * that, tab switches, load-more gestures and response callbacks drive further loads. One loading
 * flag lets only one request start at a time, and loadingTab records which tab a response belongs
 * to so its items land in that tab's list and counters. Clicking a track hands the adapter's items
 * to PlaybackService, while the adapter's data callback opens an options menu.
 */
package com.galsaza.view.pagesmsccontent.tidal.browse2;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pulltolist.pulltorefresh.PullToRefreshLayout;
import com.galsaza.Creative.R;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.adapter.tidal.TrackListAdapter3;
import com.galsaza.api.tidal.TidalApi;
import com.galsaza.api.tidal.TidalUrlBuilder;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.model.tidal.MusicItem;
import com.galsaza.model.tidal.TidalCategory;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.tidal.TidalRefreshFragment;
import com.galsaza.view.pagesmsccontent.tidal.detail.TidalSearchFragment;
import org.teleal.cling.support.c.a.b.e.PlaylistHeader;
import app.core.ThemeColors;
import com.skin.StringResources;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class WhatsNewTracksFragment extends TidalRefreshFragment implements  Observer {

	private Button backButton = null;
	private Button moreButton = null;
	private TextView titleView = null;
    private Handler handler = new Handler();
    private RadioGroup tabGroup = null;
	private RadioButton tabOne  = null;
	private RadioButton tabTwo  = null;
	private RadioButton tabThree  = null;
	private LinearLayout tabLayout;
	/**
	 * Number of kept categories; only the first three can label a tab, and its value decides
	 * whether the tab strip is hidden or trimmed.
	 */
	public int trackCount = 0;
	/**
	 * Index of the selected tab, 0 to 2, also used as the index into tracks.
	 */
	private int currentTab = 0;
	private TrackListAdapter3 adapter=null;
	private String title = "";
	private String listType = "";
	
	/**
	 * Keeps only categories with tracks, and only when type is "tracks". On null or empty input,
	 * the tracks list and trackCount keep their previous values. Call this before onCreateView,
	 * because initPageViews labels the tabs from trackCount.
	 */
	public void setTrackData(List<TidalCategory> cats, String name, String type)
	{
		title = name;
		listType = type;
		if (cats != null && cats.size() > 0)
		{
			int count = cats.size();
			tracks = new ArrayList<TidalCategory>();
			for(int i=0; i<count; i++)
			{
				TidalCategory cat = cats.get(i);
				if (listType.equals("tracks") && cat.hasTracks)
				{
					tracks.add(cat);
				}
			}
			
			trackCount = tracks.size();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// The root view is kept and reused, so on a later call it must be detached from its old
		// parent before being returned, or attaching it again fails.
		if (null == rootView) 
		{
			rootView = inflater.inflate(R.layout.frag_tidal_whatsnew_listview_tracks, null);
		}
		else 
		{
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
		}
		// Order matters: initPageViews finds the views and creates the adapter that
		// bindPageListeners and finishPageSetup then use.
		initPageViews();
		bindPageListeners();
		finishPageSetup();
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (tracks != null && tracks.size() > 0)
		{
			// loadTracks sets loadingTab from currentTab, which starts at 0. The offset is
			// tabOneLoaded, 0 on the first load, and the count already received when the view is
			// rebuilt.
			loadTracks(tracks.get(0).path, listType, tabOneLoaded);
		}
		else
		{
			setEmptyLayoutShown(true);
		}
	}
	
	private Resources resources = null;
	
	@Override
	public void initPageViews() {
		resources = WAApplication.instance.getResources();
		backButton = (Button) rootView.findViewById(R.id.vback);
		titleView = (TextView) rootView.findViewById(R.id.vtitle);
		moreButton = (Button)rootView.findViewById(R.id.vmore);
		moreButton.setVisibility(View.VISIBLE);
		initPageView(rootView);
		tabLayout = (LinearLayout)rootView.findViewById(R.id.tabhost_layout);
		tabLayout.setVisibility(View.VISIBLE);
		tabGroup   = (RadioGroup)rootView.findViewById(R.id.radiogroup);
		tabOne  =(RadioButton) rootView.findViewById(R.id.radio_one);  
		tabTwo  =(RadioButton) rootView.findViewById(R.id.radio_two);  
		tabThree=(RadioButton) rootView.findViewById(R.id.radio_three);  

		// Only indexes 0 to 2 get a label, so a fourth or later category never gets a tab.
		for(int i=0; i<trackCount; i++)
		{
			String title = tracks.get(i).name;

			if (i == 0)
				tabOne.setText(title);
			else if (i == 1)
				tabTwo.setText(title);
			else if (i == 2)
				tabThree.setText(title);
		}
		
		initContentView(rootView);
		
		titleView.setText(this.title.toUpperCase());
		// With zero or one category the whole strip is hidden (posted through the handler). With
		// exactly two, only the third button is removed.
		if (trackCount <= 1)
			hideTabs();
		else if (trackCount == 2)
			tabThree.setVisibility(View.GONE);
		setEmptyText(rootView, StringResources.getString("tidal_NO_Result"));
		setEmptyLayoutShown(false);
		// The adapter is created here, which is why bindPageListeners must run after
		// initPageViews.
		adapter = new TrackListAdapter3(getActivity(), -1);
        adapter.setShowMoreButton(true);
		listView.setAdapter(adapter);
	}

	@Override
	public void bindPageListeners() {
		moreButton.setOnClickListener(clickListener);
		backButton.setOnClickListener(clickListener);
		// Pulling down requests no data; it ends the refresh gesture and leaves the adapter's edit
		// mode.
		refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
				addTrackToTidalPlaylist();
				pullToRefreshLayout.refreshCompleted();
				if (adapter != null)
				{
					adapter.setEditMode(false);
				}
			}

			@Override
			public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
				// The gesture is completed at once; the progress dialog stands in for it while the
				// page loads.
				pullToRefreshLayout.loadmoreCompleted();
				// Guards against a selected tab that has no category, for example currentTab 1
				// when only one category was kept.
				if (tracks == null || tracks.size() <= currentTab)
					return;
				
				// Each tab's loaded count is its next offset: after a first page of 50 on tab 0,
				// tabOneLoaded is 50, so this asks for items from 50.
				if (currentTab == 0)
				{
					loadTracks(tracks.get(0).path, listType, tabOneLoaded);
				}
				else if (currentTab == 1)
				{
					loadTracks(tracks.get(1).path, listType, tabTwoLoaded);
				}
				else if (currentTab == 2)
				{
					loadTracks(tracks.get(2).path, listType, tabThreeLoaded);
				}
			}
		});
		
		tabGroup.setOnCheckedChangeListener(
        		new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group,
							int checkedId) {
						
						// A tab with cached items shows them without a request; an empty tab loads
						// from offset 0. If another tab's load is in flight, loadTracks ignores
						// the call and loadSelectedTabIfMissed retries once that response arrives.
						if (checkedId == tabOne.getId())
						{
							currentTab = 0;
							if (tabOneTracks != null && tabOneTracks.size() > 0)
							{
								showTracks(tabOneTracks);
							}
							else
							{
								loadTracks(tracks.get(0).path, listType, 0);
							}
						}
						else if (checkedId == tabTwo.getId())
						{
							currentTab = 1;
							if (tabTwoTracks != null && tabTwoTracks.size() > 0)
							{
								showTracks(tabTwoTracks);
							}
							else
							{
								loadTracks(tracks.get(1).path, listType, 0);
							}
						}
						else if (checkedId == tabThree.getId())
						{
							currentTab = 2;
							if (tabThreeTracks != null && tabThreeTracks.size() > 0)
							{
								showTracks(tabThreeTracks);
							}
							else
							{
								loadTracks(tracks.get(2).path, listType, 0);
							}
						}

						updateTabBackground(currentTab);
					}
				});
		adapter.setTrackClickListener(new TrackListAdapter3.TrackClickListener() {
			
			@Override
			public void onTrackClick(int position) {
				// The playlist is built from every adapter item that converts to an AlbumInfo, and
				// the clicked position is passed on unchanged.
				List<MusicItem> data = adapter.getData();
				if (data != null && data.size() > 0)
				{
					int count = data.size();
					List<AlbumInfo> alltracks = new ArrayList<AlbumInfo>();
					for(int i=0; i<count; i++)
					{
						MusicItem item = data.get(i);
						AlbumInfo info = MusicItem.toAlbumInfo(item);
						if (info != null)
						{
							alltracks.add(info);
						}
					}
					
					// The playback source uses the current tab's category and its loaded count,
					// with page size 50.
					int loaded = currentTab == 1 ? tabTwoLoaded : (currentTab == 2 ? tabThreeLoaded : tabOneLoaded);
					String url = TidalUrlBuilder.buildCategoryUrl("rising", tracks.get(currentTab).path, listType, loaded, 50);
					// The header carries the page title as list name and marks the source as not a
					// radio.
					PlaylistHeader radio = new PlaylistHeader();
					radio.listName = title;
					radio.sourceName = "Tidal";
					radio.searchUrl = url;
					radio.isRadio = false;
					PlaybackService.playTracks(radio, alltracks, position, new Object[0]);
					((MusicContentPagersActivity) getActivity()).showPlayView(true);
				}
			}
		});
		
		adapter.setTrackDataListener(new TrackListAdapter3.TrackDataListener() {
			
			@Override
			public void onTrackData(int position, List<MusicItem> data) {
				// Converts the given items the same way as a click, then opens the options menu
				// for the chosen position, with option 0 disabled and options 4, 5 and 6 enabled.
				if (data != null && data.size() > 0)
				{
					int count = data.size();
					List<AlbumInfo> alltracks = new ArrayList<AlbumInfo>();
					for(int i=0; i<count; i++)
					{
						MusicItem item = data.get(i);
						AlbumInfo info = MusicItem.toAlbumInfo(item);
						if (info != null)
						{
							alltracks.add(info);
						}
					}
					
					showSongList(alltracks, position);
					setOption0Enabled(false);
					loadOptions();
					setOption6Enabled(true);
					setOption5Enabled(true);
					setOption4Enabled(true);
					showOptions( listView );
				}
			}
		});
	}
	
	@Override
	public void finishPageSetup() {
		applyTheme();
	}

	/**
	 * Matches the clicked view by identity. Back pops this fragment, and more adds the search
	 * fragment on top and hides this one.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == backButton) {
				FragmentUtils.popBack(getActivity());
			}
			else if (v == moreButton)
			{
				TidalSearchFragment vfrag = new TidalSearchFragment();
				FragmentUtils.addFragment(getActivity(), R.id.vfrag, vfrag, true);
				FragmentUtils.hideFragment(getActivity(), WhatsNewTracksFragment.this);
			}
		}
	};

	private void applyTheme()
	{
		tabLayout.setBackgroundColor( ThemeColors.lightText );
		tabGroup.setBackgroundColor( ThemeColors.lightText );
		// Each tab's text color is a state list of the inactive and active colors, so the checked
		// tab's text changes color by itself.
		tabOne.setTextColor( StringResources.createColorStateList( ThemeColors.inactiveGray, ThemeColors.activeAccent ) );
		tabTwo.setTextColor( StringResources.createColorStateList( ThemeColors.inactiveGray, ThemeColors.activeAccent ) );
		tabThree.setTextColor( StringResources.createColorStateList( ThemeColors.inactiveGray, ThemeColors.activeAccent ) );
		// Tab 0 is highlighted first, matching currentTab's starting value.
		updateTabBackground( 0 );
	}
	
	Drawable tabBackground = null;
	/**
	 * Builds the tinted drawable once and caches it. All three backgrounds are cleared before the
	 * selected one is set, so a single drawable instance sits on one button at a time, and a tab
	 * outside 0 to 2 leaves none highlighted.
	 */
	private void updateTabBackground(int tab)
	{
		if ( tabBackground == null )
		{
			tabBackground = StringResources.wrapDrawable( WAApplication.instance.getResources().getDrawable( R.drawable.select_tabs_radiobtn_color ) );
			tabBackground = StringResources.tintDrawable( tabBackground, ThemeColors.accentPrimary );
		}
		
		tabOne.setBackground( null );
		tabTwo.setBackground( null );
		tabThree.setBackground( null );
    	
    	if ( tabBackground != null )
    	{
			if ( tab == 0 )
			{
				tabOne.setBackground( tabBackground );
			}
			else if ( 1 == tab )
			{
				tabTwo.setBackground( tabBackground );
			}
			else if ( 2 == tab )
			{
				tabThree.setBackground( tabBackground );
			}
    	}
	}
	
	private void addTrackToTidalPlaylist()
	{
	}

	/**
	 * Does nothing while a request is pending. Otherwise it marks loading and records loadingTab.
	 * The 20 second timeout only dismisses the dialog; loading stays set until a callback or
	 * finishLoading clears it.
	 */
	private void loadTracks(String cateID, String listType, int offset)
	{
		if (!loading)
		{
			addTrackToTidalPlaylist();
			loading = true;
			loadingTab = currentTab;
			WAApplication.instance.showProgressDialog(getActivity(), true, StringResources.getString("tidal_Loading____"));
			handler.removeCallbacks(loadTimeout);
			handler.postDelayed(loadTimeout = new Runnable() {
				@Override
				public void run() {
					// dissmiss loading
					WAApplication.instance.showProgressDialog(getActivity(), false, null);
				}
			}, 20*1000);
			setEmptyLayoutShown(false);
			if (currentTab == 0)
			{
				// A tab counts as exhausted when the offset saved from its last non-empty response
				// equals its loaded count and is not zero. Then no request is made and
				// finishLoading ends the cycle.
				if (tabOneNextOffset == tabOneLoaded && tabOneNextOffset != 0)
				{
					//no more data
					finishLoading();
				}
				else
				{
					// Requests one page of 50 items at the given offset; the result comes back
					// through loadCallback.
					TidalApi.loadCategory("rising", cateID, listType, "320x320", offset, 50, loadCallback);
				}
			}
			else if (currentTab == 1)
			{
				if (tabTwoNextOffset == tabTwoLoaded && tabTwoNextOffset != 0)
				{
					//no more data
					finishLoading();
				}
				else
				{
					TidalApi.loadCategory("rising", cateID, listType, "320x320", offset, 50, loadCallback);
				}
			}
			else if (currentTab == 2)
			{
				if (tabThreeNextOffset == tabThreeLoaded && tabThreeNextOffset != 0)
				{
					//no more data
					finishLoading();
				}
				else
				{
					TidalApi.loadCategory("rising", cateID, listType, "320x320", offset, 50, loadCallback);
				}
			}
		}
	}
	
	/**
	 * removeCallbacksAndMessages(null) drops the pending timeout and any other queued runnables
	 * before the reset is posted, so the loading flag is cleared on the handler's thread.
	 */
	private void finishLoading()
	{
		if (handler == null)
		{
			WAApplication.instance.showProgressDialog(getActivity(), false, null);
			finishLoadMore();
		}
		else
		{
			handler.removeCallbacksAndMessages(null);
			handler.post(new Runnable() {
				@Override
				public void run() {
					// dissmiss loading
					WAApplication.instance.showProgressDialog(getActivity(), false, null);
					loading = false;
					finishLoadMore();
				}
			});
		}
	}
	
	/**
	 * The adapter update is posted to the handler, which is bound to the thread that created this
	 * fragment, so callbacks from other threads can call this.
	 */
	private void showTracks(final List<MusicItem> musicItems)
	{
		if (handler != null)
		{
			handler.post(new Runnable() {
				@Override
				public void run() {
					adapter.setData(musicItems);
					adapter.notifyDataSetChanged();
				}
			});
		}
	}
	
	/**
	 * Worked case: tab 0 is loading and the user taps tab 1, so loadTracks returns early. When tab
	 * 0's response arrives, loadingTab is 0, not 1, and tab 1 is empty, so tab 1 loads from offset
	 * 0 now.
	 */
	private void loadSelectedTabIfMissed()
	{
		List<MusicItem> items = currentTab == 0 ? tabOneTracks : (currentTab == 1 ? tabTwoTracks : tabThreeTracks);
		if (loadingTab != currentTab && (items == null || items.size() <= 0))
		{
			loadTracks(tracks.get(currentTab).path, listType, 0);
		}
	}
	
	private void hideTabs()
	{
		if (handler != null)
		{
			handler.post(new Runnable() {
				@Override
				public void run() {
					tabLayout.setVisibility(View.GONE);
				}
			});
		}
	}
	
	/**
	 * Categories kept by setTrackData; list index equals tab index.
	 */
	private List<TidalCategory> tracks = null;
	private boolean loading = false;
	private Runnable loadTimeout = null;
	/**
	 * Tab the pending or last request was started for; responses are filed under it, not under
	 * currentTab.
	 */
	private int loadingTab = 0;
	
	/**
	 * Items accumulated per tab: the first non-empty response list is adopted as is, and later
	 * pages are appended to it.
	 */
	private List<MusicItem> tabOneTracks = null;
	private List<MusicItem> tabTwoTracks = null;
	private List<MusicItem> tabThreeTracks = null;
	
	/**
	 * For each tab, NextOffset is the offset reported with the last non-empty response, and Loaded
	 * is the running item count, used as the next request offset.
	 */
	private int tabOneNextOffset = 0;
	private int tabOneLoaded = 0;
	private int tabTwoNextOffset = 0;
	private int tabTwoLoaded = 0;
	private int tabThreeNextOffset = 0;
	private int tabThreeLoaded = 0;
	
  	TidalApi.TidalListCallback loadCallback = new TidalApi.TidalListCallback() {

		@Override
		public void onSuccess(String category, int offset, List<MusicItem> musicItems) {
			// The dialog is dismissed and loading cleared before any items are stored, so a new
			// request can start right away.
			WAApplication.instance.showProgressDialog(getActivity(), false, null);
			loading = false;
			finishLoadMore();
			if (handler != null)
			{
				if (loadingTab == 0)
				{
					if (musicItems != null && musicItems.size() > 0)
					{
						setEmptyLayoutShown(false);
						tabOneNextOffset = offset;
						// Example: a first page of 50 gives a count of 50, and a second page of 30
						// raises it to 80.
						tabOneLoaded += musicItems.size();
						if (tabOneTracks == null)
						{
							tabOneTracks = musicItems;
						}
						else
						{
							tabOneTracks.addAll(musicItems);
						}
						
						// Items for a tab the user has left are only cached; they appear when that
						// tab is selected again.
						if (loadingTab == currentTab)
							showTracks(tabOneTracks);
					}
					else
					{
						// An empty response shows the empty layout only if this tab is still
						// selected and has nothing cached.
						if (loadingTab == currentTab && (tabOneTracks == null || tabOneTracks.size() <= 0))
							setEmptyLayoutShown(true);
					}
				}
				else if (loadingTab == 1)
				{
					if (musicItems != null && musicItems.size() > 0)
					{
						setEmptyLayoutShown(false);
						tabTwoNextOffset = offset;
						tabTwoLoaded += musicItems.size();
						if (tabTwoTracks == null)
						{
							tabTwoTracks = musicItems;
						}
						else
						{
							tabTwoTracks.addAll(musicItems);
						}
						
						if (loadingTab == currentTab)
							showTracks(tabTwoTracks);
					}
					else
					{
						if (loadingTab == currentTab && (tabTwoTracks == null || tabTwoTracks.size() <= 0))
							setEmptyLayoutShown(true);
					}
				}
				else if (loadingTab == 2)
				{
					if (musicItems != null && musicItems.size() > 0)
					{
						setEmptyLayoutShown(false);
						tabThreeNextOffset = offset;
						tabThreeLoaded += musicItems.size();
						if (tabThreeTracks == null)
						{
							tabThreeTracks = musicItems;
						}
						else
						{
							tabThreeTracks.addAll(musicItems);
						}
						
						if (loadingTab == currentTab)
							showTracks(tabThreeTracks);
					}
					else
					{
						if (loadingTab == currentTab && (tabThreeTracks == null || tabThreeTracks.size() <= 0))
							setEmptyLayoutShown(true);
					}
				}
				loadSelectedTabIfMissed();
			}
		}

		@Override
		public void onFailure(Throwable error) {
			// Loaded counts are left as they were, so a retry asks for the same offset again.
			loading = false;
			finishLoadMore();
			if (handler == null)
			{
				WAApplication.instance.showProgressDialog(getActivity(), false, null);
			}
			else
			{
				handler.post(new Runnable() {
					@Override
					public void run() {
						// dissmiss loading
						WAApplication.instance.showProgressDialog(getActivity(), false, null);
						
						if (adapter != null)
						{
							// The empty state here follows what the adapter currently shows, not
							// the failed tab's own list.
							if (adapter.getData() != null && adapter.getData().size() > 0)
							{
								setEmptyLayoutShown(false);
							}
							else
								setEmptyLayoutShown(true);
						}
						loadSelectedTabIfMissed();
					}
				});
			}

		}

	};

	@Override
	public void update(Observable observable, Object data) {
		// On a fragment-hide event the adapter's current items are posted again, which refreshes
		// the list without a request.
		super.update(observable, data);
		if(data instanceof FragmentEvent) {
			FragmentEvent mFragmentEvent = (FragmentEvent)data;
			FragmentEventType type = mFragmentEvent.getType();
			if (type == FragmentEventType.TYPE_FRAGMENT_HIDE )
			{
				if (adapter != null)
				{
					List<MusicItem> items = adapter.getData();
					if (items != null && items.size() > 0)
					{
						showTracks(items);
					}
				}
			}
		}
	}
}
