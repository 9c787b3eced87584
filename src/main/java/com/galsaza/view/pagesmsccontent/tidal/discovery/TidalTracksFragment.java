/*
 * Shows a discovery screen of up to three tabs, one per category that matches the requested list
 * type, each holding a paged grid of music items fetched through TidalApi. setCategories must run
 * before the view is built, because initPageViews labels the tabs from the filtered categories and
 * onActivityCreated starts the first tab's load. Every fetch goes through loadTracks, which allows
 * one request at a time through the loading flag and records the issuing tab in loadingTab.
 * loadCallback appends each page to that tab's list and counters and shows it only if that tab is
 * still selected, then loadMissedTab fetches a tab chosen in the meantime. UI changes from
 * callbacks are posted through the shared handler.
 */
package com.galsaza.view.pagesmsccontent.tidal.discovery;

import android.content.res.ColorStateList;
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

import com.skin.StringResources;
import com.pulltolist.pulltorefresh.PullToRefreshLayout;
import com.galsaza.Creative.R;
import com.galsaza.adapter.tidal.TrackListAdapter;
import com.galsaza.api.tidal.TidalApi;
import com.galsaza.app.WAApplication;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.model.tidal.MusicItem;
import com.galsaza.model.tidal.TidalCategory;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.tidal.TidalRefreshFragment;
import com.galsaza.view.pagesmsccontent.tidal.browse.TidalTracksDetailFragment;
import com.galsaza.view.pagesmsccontent.tidal.detail.TidalSearchFragment;
import app.core.ThemeColors;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class TidalTracksFragment extends TidalRefreshFragment implements Observer {

	private Button backButton = null;

	private Button moreButton = null;

	private TextView titleView = null;

	/**
	 * Created with no Looper argument, so it binds to the looper of the thread that constructs the
	 * fragment, and every posted runnable below runs there in post order.
	 */
	private Handler handler = new Handler();

	private RadioGroup tabGroup = null;
	private RadioButton tabOne = null;
	private RadioButton tabTwo = null;
	private RadioButton tabThree = null;
	private LinearLayout tabLayout;

	/**
	 * Number of categories kept by setCategories; stays 0 if that method never got a non-empty
	 * list, which leaves every tab unlabelled and hides the strip.
	 */
	public int itemCount = 0;
	/**
	 * Index 0 to 2 of the selected tab; it picks which per-tab list, pageIndex and loadedCount the
	 * loading and click code use.
	 */
	private int currentTab = 0;
	private TrackListAdapter adapter = null;

	private String title = "";
	private String listType = "";
	private List<TidalCategory> categories = null;
	private Resources resources = null;

	/**
	 * Keeps a category only for "playlists" with hasPlaylists or "albums" with hasAlbums, so any
	 * other type keeps none. Example: type "albums" with A(albums), B(playlists only), C(albums)
	 * keeps A and C and sets itemCount to 2. On a null or empty list the previous categories and
	 * itemCount stay as they were; type must be non-null when the list is non-empty, since equals
	 * is called on it.
	 */
	public void setCategories(List<TidalCategory> categories, String title, String type) {
		this.title = title;
		listType = type;
		if (categories != null && categories.size() > 0) {
			int count = categories.size();
			this.categories = new ArrayList<TidalCategory>();
			for (int i = 0; i < count; i++) {
				TidalCategory category = categories.get(i);
				if (listType.equals("playlists") && category.hasPlaylists) {
					this.categories.add(category);
				} else if (listType.equals("albums") && category.hasAlbums) {
					this.categories.add(category);
				}
			}

			itemCount = this.categories.size();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The inflated view is reused when the view is recreated, and it is detached from its old
		// parent first because Android throws IllegalStateException when a view that already has a
		// parent is added to another.
		if(pageContentView == null){
			pageContentView = inflater.inflate(R.layout.frag_discovery_gridview_tracks, null);
		} else {
			if(pageContentView.getParent() != null){
				((ViewGroup)pageContentView.getParent()).removeView(pageContentView);
			}
		}

		// Order matters: bindPageListeners attaches listeners to the adapter and buttons that
		// initPageViews creates, and finishPageSetup styles the tabs found there.
		initPageViews();
		bindPageListeners();
		finishPageSetup();
		return pageContentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// loadedCount0 is passed as the starting index: 0 on the first creation, the number of
		// items already loaded on later ones.
		if (categories != null && categories.size() > 0) {
			loadTracks(categories.get(0).path, listType, loadedCount0);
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
		tabLayout = (LinearLayout) pageContentView.findViewById(R.id.tabhost_layout);
		tabLayout.setVisibility(View.VISIBLE);
		tabGroup = (RadioGroup) pageContentView.findViewById(R.id.radiogroup);
		tabOne = (RadioButton) pageContentView.findViewById(R.id.radio_one);
		tabTwo = (RadioButton) pageContentView.findViewById(R.id.radio_two);
		tabThree = (RadioButton) pageContentView.findViewById(R.id.radio_three);
		// Only the first three kept categories get a tab; any further ones are stored but never
		// shown.
		for (int i = 0; i < itemCount; i++) {
			String text = categories.get(i).name;
			if (i == 0) {
				tabOne.setText(text);
			} else if (i == 1) {
				tabTwo.setText(text);
			} else if (i == 2) {
				tabThree.setText(text);
			}
		}

		// Zero or one category hides the whole strip and two hide only the third button; the hide
		// is posted, so it runs after the setVisibility call above.
		if (itemCount <= 1) {
			hideTabLayout();
		} else if (itemCount == 2) {
			tabThree.setVisibility(View.GONE);
		}

		initContentView(pageContentView);
		titleView.setText(title.toUpperCase());
		setEmptyText(pageContentView, StringResources.getString("tidal_NO_Result"));
		setEmptyLayoutShown(false);

		adapter = new TrackListAdapter(getActivity(), listType, -1);
		gridView.setAdapter(adapter);
	}

	@Override
	public void bindPageListeners() {

		moreButton.setOnClickListener(navigationClickListener);
		backButton.setOnClickListener(navigationClickListener);

		// Pull-to-refresh completes at once and clears the adapter's refreshing state without
		// issuing a fetch.
		refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
				addTrackToTidalPlaylist();
				pullToRefreshLayout.refreshCompleted();
				if (adapter != null) {
					adapter.setRefreshing(false);
				}
			}

			@Override
			public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
				
				pullToRefreshLayout.loadmoreCompleted();
				// Guards against a selected tab with no category behind it, which would otherwise
				// throw IndexOutOfBoundsException.
				if (categories == null || categories.size() <= currentTab) {
					return;
				}
				// The tab's loadedCount is the start index, so after 50 items on tab 0 the next
				// request starts at 50.
				if (currentTab == 0) {
					loadTracks(categories.get(0).path, listType, loadedCount0);
				} else if (currentTab == 1) {
					loadTracks(categories.get(1).path, listType, loadedCount1);
				} else if (currentTab == 2) {
					loadTracks(categories.get(2).path, listType, loadedCount2);
				}
			
			}
		});

		tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				// A tab with cached items is shown without a request; otherwise it is fetched from
				// index 0. If another load is in progress, loadTracks ignores the call and
				// loadMissedTab picks the tab up once that load returns.
				if (checkedId == tabOne.getId()) {
					currentTab = 0;
					if (firstTabTracks != null && firstTabTracks.size() > 0) {
						showTracks(firstTabTracks);
					} else {
						loadTracks(categories.get(0).path, listType, 0);
					}
				} else if (checkedId == tabTwo.getId()) {
					currentTab = 1;
					if (secondTabTracks != null && secondTabTracks.size() > 0) {
						showTracks(secondTabTracks);
					} else {
						loadTracks(categories.get(1).path, listType, 0);
					}
				} else if (checkedId == tabThree.getId()) {
					currentTab = 2;
					if (thirdTabTracks != null && thirdTabTracks.size() > 0) {
						showTracks(thirdTabTracks);
					} else {
						loadTracks(categories.get(2).path, listType, 0);
					}
				}

				updateTabBackground(currentTab);
			}

		});

		adapter.setOnAlbumClickListener(new TrackListAdapter.AlbumClickListener() {
			@Override
			public void onItemClick(int position) {

				// position indexes the current tab's list, which matches what showTracks gave the
				// adapter. detailId is overwritten with albumId on the shared item before it is
				// passed to the detail fragment.
				if (currentTab == 0) {
					TidalTracksDetailFragment f = new TidalTracksDetailFragment();
					MusicItem item = firstTabTracks.get(position);
					item.detailId = item.albumId;
					f.setItemAndType(item, listType);
					FragmentUtils.addFragment(getActivity(), R.id.vfrag, f, true);
				} else if (currentTab == 1) {
					TidalTracksDetailFragment f = new TidalTracksDetailFragment();
					MusicItem item = secondTabTracks.get(position);
					item.detailId = item.albumId;
					f.setItemAndType(item, listType);
					FragmentUtils.addFragment(getActivity(), R.id.vfrag, f, true);
				} else if (currentTab == 2) {
					TidalTracksDetailFragment f = new TidalTracksDetailFragment();
					MusicItem item = thirdTabTracks.get(position);
					item.detailId = item.albumId;
					f.setItemAndType(item, listType);
					FragmentUtils.addFragment(getActivity(), R.id.vfrag, f, true);
				}

				FragmentUtils.attachFragment(getActivity(), TidalTracksFragment.this);
			}
		});

	}

	@Override
	public void finishPageSetup() {
		applyTheme();
	}

	private void applyTheme() {

		tabLayout.setBackgroundColor(ThemeColors.contentBackground);
		tabGroup.setBackgroundColor(ThemeColors.contentBackground);

		// One ColorStateList is shared by all three buttons, built from the inactive and active
		// theme colours.
		ColorStateList textcolor4Item = StringResources.createColorStateList(ThemeColors.inactiveGray, ThemeColors.activeAccent);
		tabOne.setTextColor(textcolor4Item);
		tabTwo.setTextColor(textcolor4Item);
		tabThree.setTextColor(textcolor4Item);

		updateTabBackground(0);
	}

	Drawable tabBackground = null;

	/**
	 * The tinted drawable is built once and cached; because the same instance moves between
	 * buttons, all three are cleared before it is set on the one at index. An index outside 0 to 2
	 * leaves every tab without a background.
	 */
	private void updateTabBackground(int index) {
		if (tabBackground == null) {
			tabBackground = StringResources.toTintableDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.select_tabs_radiobtn_color));
			tabBackground = StringResources.tintDrawable(tabBackground, ThemeColors.accentPrimary);
		}

		tabOne.setBackground(null);
		tabTwo.setBackground(null);
		tabThree.setBackground(null);

		if (null != tabBackground) {
			if (index == 0) {
				tabOne.setBackground(tabBackground);
			} else if (1 == index) {
				tabTwo.setBackground(tabBackground);
			} else if (2 == index) {
				tabThree.setBackground(tabBackground);
			}
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		super.update(observable, data);

		if (data instanceof FragmentEvent) {
			FragmentEvent event = (FragmentEvent) data;
			if (event.getType() == FragmentEventType.TYPE_FRAGMENT_HIDE) {
			}
		}
	}

	View.OnClickListener navigationClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// Back pops the back stack; more opens the search screen and then passes this fragment
			// to attachFragment, the same sequence used for item clicks.
			if (view == backButton) {
				FragmentUtils.popBackStack(getActivity());
			} else if (view == moreButton) {
				TidalSearchFragment f = new TidalSearchFragment();
				FragmentUtils.addFragment(getActivity(), R.id.vfrag, f, true);
				FragmentUtils.attachFragment(getActivity(), TidalTracksFragment.this);
			}
		}
	};

	private void addTrackToTidalPlaylist() {
	}

	/**
	 * Posted rather than applied directly, so it runs after the rest of view setup in
	 * initPageViews.
	 */
	private void hideTabLayout() {
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					tabLayout.setVisibility(View.GONE);
				}
			});
		}
	}


	/**
	 * loading blocks overlapping requests; loadTimeout is the pending dialog dismissal; loadingTab
	 * records which tab issued the current request.
	 */
	private boolean loading = false;
	private Runnable loadTimeout = null;
	private int loadingTab = 0;
	private List<MusicItem> firstTabTracks = null;
	private List<MusicItem> secondTabTracks = null;
	private List<MusicItem> thirdTabTracks = null;

	/**
	 * For each tab, pageIndexN holds the pageIndex reported by the last non-empty response and
	 * loadedCountN the total number of items appended.
	 */
	private int pageIndex0 = 0;
	private int loadedCount0 = 0;

	private int pageIndex1 = 0;
	private int loadedCount1 = 0;

	private int pageIndex2 = 0;
	private int loadedCount2 = 0;

	/**
	 * A call made while loading is true is dropped, not queued. index is the offset sent to the
	 * API and categoryID is a category path.
	 */
	private void loadTracks(String categoryID, String listType, int index) {
		if (loading) {
			return;
		}

		addTrackToTidalPlaylist();

		loading = true;
		loadingTab = currentTab;
		WAApplication.instance.showLoadingDialog(getActivity(), true, StringResources.getString("tidal_Loading____"));

		// Dismiss the loading dialog after 20 seconds at the latest
		handler.removeCallbacks(loadTimeout);
		// Removing the previous timeout first means only the newest one is pending.
		handler.postDelayed(loadTimeout = new Runnable() {
			@Override
			public void run() {
				WAApplication.instance.showLoadingDialog(getActivity(), false, null);
			}
		}, 20000);

		setEmptyLayoutShown(false);

		// Image size follows the list type; any other type sends an empty size string.
		String sizes = "";
		if (listType.equals("playlists")) {
			sizes = "320x214";
		} else if (listType.equals("albums")) {
			sizes = "160x160";
		}

		int pageSize = 50;

		int pageIndex = index;

		// Nothing more to fetch once the loaded count has reached the reported index
		if (currentTab == 0) {
			// Example: if the last page reported pageIndex 100 and 100 items have been loaded, no
			// request is sent and finishLoading just closes the dialog. A pageIndex of 0 never
			// stops loading, so the first page is always fetched.
			if (pageIndex0 == loadedCount0 && pageIndex0 != 0) {
				finishLoading();
			} else {
				TidalApi.fetchTracks("discovery", categoryID, listType, sizes, pageIndex, pageSize, loadCallback);
			}
		} else if (currentTab == 1) {
			if (pageIndex1 == loadedCount1 && pageIndex1 != 0) {
				finishLoading();
			} else {
				TidalApi.fetchTracks("discovery", categoryID, listType, sizes, pageIndex, pageSize, loadCallback);
			}
		} else if (currentTab == 2) {
			if (pageIndex2 == loadedCount2 && pageIndex2 != 0) {
				finishLoading();
			} else {
				TidalApi.fetchTracks("discovery", categoryID, listType, sizes, pageIndex, pageSize, loadCallback);
			}
		}
	}

	/**
	 * Clears every pending post on the handler, including the timeout. loading is reset inside the
	 * post, so further loadTracks calls stay blocked until it runs.
	 */
	private void finishLoading()
	{
		if (handler == null) {
			WAApplication.instance.showLoadingDialog(getActivity(), false, null);
			finishLoadMore();
		} else {
			handler.removeCallbacksAndMessages(null);
			handler.post(new Runnable() {
				@Override
				public void run() {
					WAApplication.instance.showLoadingDialog(getActivity(), false, null);
					loading = false;
					finishLoadMore();
				}
			});
		}
	}

	TidalApi.TidalListCallback loadCallback = new TidalApi.TidalListCallback() {

		@Override
		public void onSuccess(String listType, int pageIndex, final List<MusicItem> items) {
			// loading is reset before the results are handled, so loadMissedTab at the end can
			// start a new request.
			WAApplication.instance.showLoadingDialog(getActivity(), false, null);
			loading = false;
			finishLoadMore();
			if (handler == null) {
				return;
			}

			// Results belong to the tab that issued the request, not the one now selected, because
			// the user may have switched tabs while it ran.
			final int tab = loadingTab;
			if (tab == 0) {
				if (items != null && items.size() > 0) {
					// Results go to the tab that issued the request, and the reported pageIndex
					// is kept as that tab's stop marker.
					pageIndex0 = pageIndex;
					loadedCount0 += items.size();
					if (firstTabTracks == null) {
						// The first page's list is kept by reference and later pages are appended
						// to it with addAll, so the callback must supply a mutable list.
						firstTabTracks = items;
					} else {
						firstTabTracks.addAll(items);
					}
					if (tab == currentTab) {
						setEmptyLayoutShown(false);
						showTracks(firstTabTracks);
					}
				} else {
					// An empty page shows the empty layout only if that tab is selected and still
					// has nothing, so an empty later page keeps the items already shown.
					if (tab == currentTab && (firstTabTracks == null || firstTabTracks.size() <= 0)) {
						setEmptyLayoutShown(true);
					}
				}
			} else if (tab == 1) {
				if (items != null && items.size() > 0) {
					pageIndex1 = pageIndex;
					loadedCount1 += items.size();
					if (secondTabTracks == null) {
						secondTabTracks = items;
					} else {
						secondTabTracks.addAll(items);
					}
					if (tab == currentTab) {
						setEmptyLayoutShown(false);
						showTracks(secondTabTracks);
					}
				} else {
					if (tab == currentTab && (secondTabTracks == null || secondTabTracks.size() <= 0)) {
						setEmptyLayoutShown(true);
					}
				}
			} else if (tab == 2) {
				if (items != null && items.size() > 0) {
					pageIndex2 = pageIndex;
					loadedCount2 += items.size();
					if (thirdTabTracks == null) {
						thirdTabTracks = items;
					} else {
						thirdTabTracks.addAll(items);
					}
					if (tab == currentTab) {
						setEmptyLayoutShown(false);
						showTracks(thirdTabTracks);
					}
				} else {
					if (tab == currentTab && (thirdTabTracks == null || thirdTabTracks.size() <= 0)) {
						setEmptyLayoutShown(true);
					}
				}
			}
			loadMissedTab();
		}

		@Override
		public void onError(Throwable t) {
			loading = false;
			finishLoadMore();
			if (handler == null) {
				WAApplication.instance.showLoadingDialog(getActivity(), false, null);
				return;
			}

			handler.post(new Runnable() {
				@Override
				public void run() {
					WAApplication.instance.showLoadingDialog(getActivity(), false, null);
					if (adapter != null) {
						List<MusicItem> itemList = adapter.getItems();
						if (itemList == null || itemList.size() <= 0) {
							setEmptyLayoutShown(true);
						} else {
							setEmptyLayoutShown(false);
						}
					}
					loadMissedTab();
				}
			});
		}
	};

	/**
	 * A tab chosen while another tab's page was loading had its own load dropped; it is loaded once
	 * that page has come back.
	 */
	private void loadMissedTab() {
		// Example: tab 0 is loading and the user picks tab 1, whose loadTracks call is dropped.
		// When tab 0's response arrives, loadingTab 0 differs from currentTab 1 and
		// secondTabTracks is empty, so tab 1 is fetched from index 0. categories must be non-null
		// here.
		List<MusicItem> shown = currentTab == 0 ? firstTabTracks : (currentTab == 1 ? secondTabTracks : thirdTabTracks);
		if (loadingTab != currentTab && (shown == null || shown.size() <= 0)) {
			loadTracks(categories.get(currentTab).path, listType, 0);
		}
	}

	/**
	 * The adapter gets the tab's own list object, so later addAll calls change it in place and the
	 * next showTracks post only has to notify.
	 */
	private void showTracks(List<MusicItem> items) {
		if (handler == null) {
			return;
		}

		final List<MusicItem> _items = items;
		handler.post(new Runnable() {
			@Override
			public void run() {
				adapter.setItems(_items);
				adapter.notifyDataSetChanged();
			}
		});
	}
}
