/*
 * Shows a category's playlists or albums as a grid split over up to three tabs, one tab per
 * filtered category. setData is expected to run before the view is built; it fixes the items and
 * tab count that initPageViews uses to label and hide tabs, and without it itemCount stays 0 and
 * the page shows its empty layout. onActivityCreated, tab switches and load-more all fetch through
 * loadTracks, and dataCallback appends each batch to the current tab's cached list and shows it.
 * One loading flag allows a single request at a time, and loadingTab lets the callback drop
 * results for a tab the user has left.
 */
package com.galsaza.view.pagesmsccontent.tidal.browse3;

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
import com.galsaza.api.tidal.TidalApi;
import com.galsaza.adapter.tidal.TrackListAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.model.tidal.MusicItem;
import com.galsaza.model.tidal.TidalCategory;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.tidal.TidalRefreshFragment;
import com.galsaza.view.pagesmsccontent.tidal.browse.TidalTracksDetailFragment;
import com.galsaza.view.pagesmsccontent.tidal.detail.TidalSearchFragment;
import com.skin.StringResources;
import app.core.ThemeColors;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class TidalTracksFragment extends TidalRefreshFragment implements Observer{

	/**
	 * whatsnew的gridview
	 */
	private Button backButton = null;
	/**
	 * Made visible in initPageViews; a click opens the search fragment through clickListener.
	 */
	private Button moreButton = null;
	private TextView titleView = null;
	/**
	 * Created with the looper of the thread that builds the fragment; it runs the posted UI
	 * updates and the loading timeout, and cancelLoading clears everything pending on it.
	 */
	private Handler handler = new Handler();
	
	private RadioGroup tabGroup = null;
	private RadioButton radioOne = null, radioTwo = null, radioThree = null;
	private LinearLayout tabHostLayout = null;

    /**
     * Number of categories kept by setData, one per tab; only the first three get a radio button.
     */
    public int itemCount = 0;
    
    /**
     * Index 0 to 2 of the selected tab; it picks which cache list and counter pair every load and
     * click uses.
     */
    private int currentTab = 0;
    
    private TrackListAdapter adapter = null;
    
    private String title = "";
    private String category = "";
    private List<TidalCategory> items = null;
    
    private Resources resources = null;
    
    /**
     * Per-tab caches: the first non-empty batch list becomes the cache and later batches are
     * appended to it, so the adapter shows these same lists.
     */
    private List<MusicItem> firstTabTracks = null;
    private List<MusicItem> secondTabTracks = null;
    private List<MusicItem> thirdTabTracks = null;

    /**
     * Set by loadTracks and cleared by dataCallback or cancelLoading; while set, further
     * loadTracks calls return at once.
     */
    private boolean loading = false;
    /**
     * Last scheduled runnable that hides the loading indicator after 20 seconds; loadTracks
     * removes the old one before posting a new one.
     */
    private Runnable loadTimeout = null;

    /**
     * Tab that the request in flight was sent for.
     */
    private int loadingTab = 0;
    
    /**
     * Despite the name, firstTabPage holds the total reported with the last result, while
     * firstTabCount counts items fetched so far and is the offset of the next request; loading
     * stops once both match.
     */
    private int firstTabPage = 0;
    private int firstTabCount = 0;
    
    /**
     * Same total and fetched-count pair as the first tab, for the second tab.
     */
    private int secondTabPage = 0;
    private int secondTabCount = 0;
    
    /**
     * Same total and fetched-count pair, for the third tab.
     */
    private int thirdTabPage = 0;
    private int thirdTabCount = 0;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    }
    
    /**
     * Keeps only categories matching the category string; any string other than "playlists" or
     * "albums" keeps none. For example "albums" with three categories of which two have hasAlbums
     * gives itemCount 2, so the third tab is hidden. Null or empty data leaves items and itemCount
     * unchanged.
     */
    public void setData(List<TidalCategory> data, String title, String category){
    	this.title = title;
    	this.category = category;
		if (data != null && data.size() > 0) {
			int dataCount = data.size();
			items = new ArrayList<TidalCategory>();
			for (int i = 0; i < dataCount; i ++) {
				TidalCategory item = data.get(i);
				if (this.category.equals("playlists") && item.hasPlaylists) {
					items.add(item);
				} else if (this.category.equals("albums") && item.hasAlbums) {
					items.add(item);
				}
			}
			itemCount = items.size();
		}
    }
    
	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (pageContentView == null) {
			pageContentView = inflater.inflate(R.layout.frag_tidal_whatsnew_gridview_tracks, null);
		} else {
			// The cached view may still sit in its old container, and a view that has a parent
			// cannot be returned to be added again.
			if (pageContentView.getParent() != null) {
				ViewGroup viewGroup = (ViewGroup) pageContentView.getParent();
				viewGroup.removeView(pageContentView);
			}
		}
		// initPageViews creates the adapter and finds the views that the listeners in
		// bindPageListeners and the theming in finishPageSetup use.
		initPageViews();
		bindPageListeners();
		finishPageSetup();
		return pageContentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (items != null && items.size() >  0) {
			// Offset is the fetched count: 0 on first creation, but when the activity is created
			// again with tracks cached, the next batch is appended instead.
			loadTracks(items.get(0).path, firstTabCount, category);
		} else {
			setEmptyLayoutShown(true);
		}
	}

	@Override
	public void initPageViews() {
		resources = WAApplication.instance.getResources();
		backButton = (Button) pageContentView.findViewById(R.id.vback);
		titleView = (TextView) pageContentView.findViewById(R.id.vtitle);
		moreButton = (Button) pageContentView.findViewById(R.id.vmore);
		moreButton.setVisibility(View.VISIBLE);
		
		initPageView(pageContentView);
		
		tabHostLayout = (LinearLayout) pageContentView.findViewById(R.id.tabhost_layout);
		tabHostLayout.setVisibility(View.VISIBLE);
		
		tabGroup = (RadioGroup) pageContentView.findViewById(R.id.radiogroup);
		radioOne = (RadioButton) pageContentView.findViewById(R.id.radio_one);
		radioTwo = (RadioButton) pageContentView.findViewById(R.id.radio_two);
		radioThree = (RadioButton) pageContentView.findViewById(R.id.radio_three);
        
        // Categories beyond the third get no tab.
        for(int i = 0;i < itemCount; i++){
        	TidalCategory section = items.get(i);
            String sectionName = StringResources.formatText(section.name);
            if(i == 0){
                radioOne.setText(sectionName);
            }else if(i == 1){
                radioTwo.setText(sectionName);
            }else if(i == 2){
                radioThree.setText(sectionName);
            }
        }
        
        // Zero or one category needs no tabs; hideTabHost posts the change, so it applies after
        // this method returns.
        if (itemCount <= 1) {
        	hideTabHost();
        } else if (itemCount == 2) {
        	radioThree.setVisibility(View.GONE);
        }
        
        initContentView(pageContentView);
        
        titleView.setText(title.toUpperCase());
		setEmptyText(pageContentView, StringResources.getString("tidal_NO_Result"));

        setEmptyLayoutShown(false);
        // The adapter must exist before bindPageListeners sets its click listener, which is why
        // createView calls initPageViews first.
        adapter = new TrackListAdapter(getActivity(), category, -1);
        gridView.setAdapter(adapter);
	}

	@Override
	public void bindPageListeners() {
		moreButton.setOnClickListener(clickListener);
		backButton.setOnClickListener(clickListener);
		// Pull-to-refresh completes at once and reloads nothing.
		refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
				if(pullToRefreshLayout != null)
					pullToRefreshLayout.refreshCompleted();
				if(adapter != null){
					adapter.setRefreshing(false);
				}
			}
			
			@Override
			public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
				pullToRefreshLayout.loadmoreCompleted();
				// Stops load-more when the selected tab has no category.
				if (items == null || items.size() <= currentTab) {
					return;
				}
				// Passing the tab's fetched count continues after the items already shown, in
				// batches of 50.
				if (currentTab == 0) {
					loadTracks(items.get(0).path, firstTabCount, category);
				} else if (currentTab == 1) {
					loadTracks(items.get(1).path, secondTabCount, category);
				} else if (currentTab == 2) {
					loadTracks(items.get(2).path, thirdTabCount, category);
				}
			}

		});
		
		tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkId) {
				// A tab with cached tracks is shown without a request; an empty tab loads from
				// offset 0.
				if(checkId == radioOne.getId()){
					currentTab = 0;
					if (firstTabTracks != null && firstTabTracks.size() > 0) {
						showTracks(firstTabTracks);
					} else {
						loadTracks(items.get(0).path, 0, category);
					}
				} else if (checkId == radioTwo.getId()){
					currentTab = 1;
					if (secondTabTracks != null && secondTabTracks.size() > 0) {
						showTracks(secondTabTracks);
					} else {
						loadTracks(items.get(1).path, 0, category);
					}
				} else if (checkId == radioThree.getId()) {
					currentTab = 2;
					if (thirdTabTracks != null && thirdTabTracks.size() > 0) {
						showTracks(thirdTabTracks);
					} else {
						loadTracks(items.get(2).path, 0, category);
					}
				}
				// Passes the tab index 0 to 2, which updateTabBackground compares against.
				updateTabBackground(currentTab);
			}
		});
		
		adapter.setAlbumClickListener(new TrackListAdapter.AlbumClickListener() {
			
			@Override
			public void onItemClick(int position) {
				// position indexes the current tab's cache, the same list the adapter was given in
				// showTracks.
				if (currentTab == 0) {
					TidalTracksDetailFragment fragment = new TidalTracksDetailFragment();
					fragment.setItemAndType(firstTabTracks.get(position), category);
					FragmentUtils.addFragment(getActivity(), R.id.vfrag, fragment, true);
				} else if (currentTab == 1) {
					TidalTracksDetailFragment fragment = new TidalTracksDetailFragment();
					fragment.setItemAndType(secondTabTracks.get(position), category);
					FragmentUtils.addFragment(getActivity(), R.id.vfrag, fragment, true);
				} else if (currentTab == 2) {
					TidalTracksDetailFragment fragment = new TidalTracksDetailFragment();
					fragment.setItemAndType(thirdTabTracks.get(position), category);
					FragmentUtils.addFragment(getActivity(), R.id.vfrag, fragment, true);
				}
				FragmentUtils.attachFragment(getActivity(), TidalTracksFragment.this);
			}
		});
	}
	
    View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if(v == backButton){
				// Back pops this fragment off the stack.
				FragmentUtils.popBackStack(getActivity());
			} else if(v == moreButton){
				TidalSearchFragment fragment = new TidalSearchFragment();
				FragmentUtils.addFragment(getActivity(), R.id.vfrag, fragment, true);
				FragmentUtils.attachFragment(getActivity(), TidalTracksFragment.this);
			}
		}
	};

	@Override
	public void finishPageSetup() {
		applyTheme();
	}
	
    Drawable tabBackground = null;
    
	private void applyTheme(){
		tabHostLayout.setBackgroundColor(ThemeColors.contentBackground);
		tabGroup.setBackgroundColor(ThemeColors.contentBackground);
		setTabTextColors();
        // Highlights the first tab, matching the starting value of currentTab.
        updateTabBackground(0);
	}
	
	private void setTabTextColors() {
        radioOne.setTextColor(StringResources.createColorStateList(ThemeColors.inactiveGray, ThemeColors.activeAccent));
        radioTwo.setTextColor(StringResources.createColorStateList(ThemeColors.inactiveGray, ThemeColors.activeAccent));
        radioThree.setTextColor(StringResources.createColorStateList(ThemeColors.inactiveGray, ThemeColors.activeAccent));
	}
	
	private void updateTabBackground(int checkId){
		// The tinted drawable is built once and the same instance is moved between buttons.
		if(tabBackground == null){
			tabBackground = StringResources.wrapDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.select_tabs_radiobtn_color));
			tabBackground = StringResources.tintDrawable(tabBackground, ThemeColors.accentPrimary);
		}
		
		// Clearing all three first leaves only the selected tab highlighted.
		radioOne.setBackground(null);
		radioTwo.setBackground(null);
		radioThree.setBackground(null);
		if(tabBackground != null){
			if(checkId == 0){
				radioOne.setBackground(tabBackground);
			}else if(1 == checkId){
				radioTwo.setBackground(tabBackground);
			}else if(2 == checkId){
				radioThree.setBackground(tabBackground);
			}
		}
	}
	
	private void hideTabHost() {
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					tabHostLayout.setVisibility(View.GONE);
				}
			});
		}
	}

	private void loadTracks(String key, int page, String category) {
		// Only one request at a time; a call while loading is dropped, and dataCallback restarts
		// it for a tab switched to meanwhile.
		if (loading) return;
		loading = true;
		// Recorded so dataCallback can tell whether the user changed tab before the reply came.
		loadingTab = currentTab;
        WAApplication.instance.showLoading(getActivity(), true, StringResources.getString("tidal_Loading____"));
        handler.removeCallbacks(loadTimeout);
        handler.postDelayed(loadTimeout = new Runnable() {
			@Override
			public void run() {
				WAApplication.instance.showLoading(getActivity(), false, null);
			}
		}, 20 * 1000);
        setEmptyLayoutShown(false);
        String resolution = "";
        // Image size depends on category; any other category sends an empty string.
        if (category.equals("playlists")) {
			resolution = "320x214";
		} else if (category.equals("albums")) {
			resolution = "160x160";
		}
        // nothing more to load once the fetched count reaches the reported total
        if (currentTab == 0) {
			// Example: total 120 gives batches of 50, 50 and 20, after which count 120 equals
			// total 120 and no request goes out. The nonzero check lets the first request through
			// while both are still 0.
			if (firstTabPage == firstTabCount && firstTabPage != 0) {
				cancelLoading();
			} else {
				TidalApi.getItemList("featured", key, category, resolution, page, 50, dataCallback);
			}
		} else if (currentTab == 1) {
			if (secondTabPage == secondTabCount && secondTabPage != 0) {
				cancelLoading();
			} else {
				TidalApi.getItemList("featured", key, category, resolution, page, 50, dataCallback);
			}
		} else if (currentTab == 2) {
			if (thirdTabPage == thirdTabCount && thirdTabPage != 0) {
				cancelLoading();
			} else {
				TidalApi.getItemList("featured", key, category, resolution, page, 50, dataCallback);
			}
		}
	}
	
	/**
	 * removeCallbacksAndMessages(null) drops the timeout and any other pending post on this
	 * handler, such as a queued showTracks, before posting the reset of the indicator and flag.
	 */
	private void cancelLoading() {
		if(handler == null){
			WAApplication.instance.showLoading(getActivity(), false, null);
			finishLoadMore();
		}else{
			handler.removeCallbacksAndMessages(null);
			handler.post(new Runnable() {
				@Override
				public void run() {
					WAApplication.instance.showLoading(getActivity(), false, null);
					loading = false;
					finishLoadMore();
				}
			});
		}
	}
	
	/**
	 * Posted so the adapter changes on the handler's thread; the adapter is given the cache list
	 * itself, so later appends reach it before the next notify.
	 */
	private void showTracks(final List<MusicItem> tracks) {
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					adapter.setItems(tracks);
					adapter.notifyDataSetChanged();
				}
			});
		}
	}
	
	/**
	 * 歌单数据回调的监听
	 * */
	TidalApi.TidalListCallback dataCallback = new TidalApi.TidalListCallback() {
		@Override
		public void onResult(String type, int total, List<MusicItem> results) {
			// State is reset first so the loadTracks call below is not blocked by the loading
			// flag.
			WAApplication.instance.showLoading(getActivity(), false, null);
			loading = false;
			finishLoadMore();
			// Example: a tab 0 request is in flight when the user picks tab 1, whose own load was
			// dropped; the tab 0 reply is discarded unstored and tab 1 loads from offset 0 if it
			// has nothing cached.
			if (loadingTab != currentTab) {
				List<MusicItem> shown = currentTab == 0 ? firstTabTracks : (currentTab == 1 ? secondTabTracks : thirdTabTracks);
				if (shown == null || shown.size() == 0) {
					loadTracks(items.get(currentTab).path, 0, category);
				}
				return;
			}
			if(handler != null){
				if (currentTab == 0) {
					if (results != null && results.size() > 0) {
						setEmptyLayoutShown(false);
						// total replaces the stored total, while the count grows by the batch size
						// and becomes the next offset.
						firstTabPage = total;
						firstTabCount = firstTabCount + results.size();
						if (firstTabTracks == null) {
							// The callback's list is kept as the cache, so later batches are added
							// to that list object.
							firstTabTracks = results;
						} else {
							firstTabTracks.addAll(results);
						}
						showTracks(firstTabTracks);
					} else {
						// An empty batch keeps existing tracks on screen; only a tab with nothing
						// cached shows the empty layout.
						if (firstTabTracks != null && firstTabTracks.size() > 0) {
							
						} else {
							setEmptyLayoutShown(true);
						}
					}
				} else if (currentTab == 1) {
					if (results != null && results.size() > 0) {
						setEmptyLayoutShown(false);
						secondTabPage = total;
						secondTabCount = secondTabCount + results.size();
						if (secondTabTracks == null) {
							secondTabTracks = results;
						} else {
							secondTabTracks.addAll(results);
						}
						showTracks(secondTabTracks);
					} else {
						if (secondTabTracks != null && secondTabTracks.size() > 0) {
							
						} else {
							setEmptyLayoutShown(true);
						}
					}
				} else if (currentTab == 2) {
					if (results != null && results.size() > 0) {
						setEmptyLayoutShown(false);
						thirdTabPage = total;
						thirdTabCount = thirdTabCount + results.size();
						if (thirdTabTracks == null) {
							thirdTabTracks = results;
						} else {
							thirdTabTracks.addAll(results);
						}
						showTracks(thirdTabTracks);
					} else {
						if (thirdTabTracks != null && thirdTabTracks.size() > 0) {
							
						} else {
							setEmptyLayoutShown(true);
						}
					}
				}
			}
		}

		@Override
		public void onFailure(Throwable error) {
			// The flag is cleared at once so a retry can start; the indicator is hidden on the
			// handler's thread.
			loading = false;
			finishLoadMore();
			if(handler == null){
				WAApplication.instance.showLoading(getActivity(), false, null);
			}else{
				handler.post(new Runnable() {
					@Override
					public void run() {
						WAApplication.instance.showLoading(getActivity(), false, null);
						if (adapter != null) {
							// Decides from whatever the adapter currently shows, whichever tab
							// that came from.
							if (adapter.getItems() != null && adapter.getItems().size() > 0) {
								setEmptyLayoutShown(false);
							} else {
								setEmptyLayoutShown(true);
							}
						}
					}
				});
			}
		}
	};
    
    @Override
	public void update(Observable observable, Object data) {
		// The parent handles the event first; only FragmentEvent data is examined here.
		super.update(observable, data);
	    if(!(data instanceof FragmentEvent)) {
	        return ;
	    }

	    FragmentEvent aEvent = (FragmentEvent) data;
	    if(aEvent.getType() == FragmentEventType.TYPE_FRAGMENT_HIDE) {

	    }
	}
}
