/*
 * Shows browse categories as up to three tabs over a grid, and loads each tab's items page by
 * page. setCategories must run before the view is built. createView then has initPageViews create
 * the widgets and adapter, bindPageListeners wire them, and finishPageSetup apply theme colours.
 * onActivityCreated asks for the first page of tab 0. Switching tabs shows that tab's stored items
 * or requests its first page, and load-more requests the next page from the tab's running count.
 * Results arrive in loadCallback, which appends them to the selected tab's list and posts it to
 * the adapter. A single loading flag lets only one request run at a time.
 */
package com.galsaza.view.pagesmsccontent.tidal.artistdetail;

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

import app.core.ThemeColors;

import com.skin.StringResources;
import com.pulltolist.pulltorefresh.PullToRefreshLayout;
import com.galsaza.Creative.R;
import com.galsaza.adapter.tidal.TidalAdapter;
import com.galsaza.api.tidal.TidalApi;
import com.galsaza.app.WAApplication;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.model.tidal.MusicItem;
import com.galsaza.model.tidal.TidalCategory;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.tidal.TidalRefreshFragment;
import com.galsaza.view.pagesmsccontent.tidal.detail.TidalSearchFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class TidalBrowseFragment extends TidalRefreshFragment implements Observer {

	private Button back = null;
	private Button more = null;
	private TextView titleView = null;
	/**
	 * Bound to the looper of the thread that constructs the fragment; adapter updates, tab hiding
	 * and dialog dismissal are posted through it.
	 */
	private Handler handler = new Handler();
	private RadioGroup tabGroup = null;
	private RadioButton one = null;
	private RadioButton two = null;
	private RadioButton three = null;
	private LinearLayout tabLayout;
	/**
	 * Number of categories from the last non-empty setCategories call. initPageViews labels at
	 * most three tabs from it, and a value of 1 or less hides the tab bar.
	 */
	public int itemCount = 0;
	/**
	 * Selected tab, from 0 to 2. It decides which list, counters and category path are used by
	 * loads, load-more and item clicks.
	 */
	private int tabIndex = 0;
	private TidalAdapter adapter = null;
	private String title = "";
	private String albumType = "";
	private List<TidalCategory> categories = null;
	private Resources resources = null;
	
	/**
	 * One list per tab. Each stays null until that tab's first non-empty page arrives; later pages
	 * are appended to it.
	 */
	private List<MusicItem> artistItems = null;
	private List<MusicItem> genreItems = null;
	private List<MusicItem> playlistItems = null;
	
	/**
	 * Set by loadPage and cleared by loadCallback or finishLoading. While it is true, further
	 * loadPage calls return at once.
	 */
	private boolean loading = false;
	/**
	 * Tab that was selected when the current request was sent; onSuccess compares it with
	 * tabIndex.
	 */
	private int loadingTab = 0;
	
	/**
	 * Total reported by the server and number of items received so far. The count is the offset of
	 * the next page: after two pages of 50, artistCount is 100.
	 */
	private int artistTotal = 0;
	private int artistCount = 0;
	
	private int genreTotal = 0;
	private int genreCount = 0;
	
	private int playlistTotal = 0;
	private int playlistCount = 0;

	public TidalBrowseFragment() {

	}

	/**
	 * Copies the list so later changes by the caller do not affect the tabs. A null or empty list
	 * leaves the previous categories and itemCount unchanged. Call this before the view is
	 * created, because initPageViews reads itemCount and the category names.
	 */
	public void setCategories(List<TidalCategory> categories, String title, String albumType) {
		this.title = title;
		this.albumType = albumType;
		if(categories != null && categories.size() > 0) {
			int count = categories.size();
			this.categories = new ArrayList<>();
			for(int i = 0; i < count; i++) {
				TidalCategory c = categories.get(i);
				this.categories.add(c);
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
		// The inflated view is kept and reused. A reused view is first detached from its old
		// parent, because adding a view that still has a parent throws IllegalStateException.
		if (pageContentView == null) {
			pageContentView = inflater.inflate(R.layout.frag_mymusic_gridview_tracks, null);
		} else {
			ViewGroup parent = (ViewGroup) pageContentView.getParent();
			if (parent != null) {
				parent.removeView(pageContentView);
			}
		}

		// Order matters: bindPageListeners attaches listeners to the buttons, tab group and adapter
		// that initPageViews creates.
		initPageViews();
		bindPageListeners();

		finishPageSetup();
		return pageContentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if(categories != null && categories.size() > 0) {
			// On a fresh instance artistCount is 0. A recreated view instead continues from the
			// items already counted.
			loadPage(categories.get(0).path, albumType, artistCount);
		} else {
			// With no categories no request is made, and only the empty layout is shown.
			setEmptyLayoutShown(true);
		}
	}

	@Override
	public void initPageViews() {
		resources = WAApplication.instance.getResources();
		back = (Button) pageContentView.findViewById(R.id.vback);
		titleView = (TextView) pageContentView.findViewById(R.id.vtitle);
		more = (Button) pageContentView.findViewById(R.id.vmore);
		more.setVisibility(View.VISIBLE);
		initPageView(pageContentView);
		tabLayout = (LinearLayout) pageContentView.findViewById(R.id.tabhost_layout);
		tabLayout.setVisibility(View.VISIBLE);
		tabGroup = (RadioGroup) pageContentView.findViewById(R.id.radiogroup);
		one = (RadioButton) pageContentView.findViewById(R.id.radio_one);
		two = (RadioButton) pageContentView.findViewById(R.id.radio_two);
		three = (RadioButton) pageContentView.findViewById(R.id.radio_three);

		// Tabs are named in category order, and categories beyond the third get no tab.
		for (int i = 0; i < itemCount; i++) {
			String title = categories.get(i).name;
			if (i == 0) {
				one.setText(title);
			} else if (i == 1) {
				two.setText(title);
			} else if (i == 2) {
				three.setText(title);
			}
		}
		if (itemCount <= 1) {
			hideTabs();
		}

		initContentView(pageContentView);
		titleView.setText(title);
		setEmptyText(pageContentView, com.skin.StringResources.get("tidal_NO_Result"));
		setEmptyLayoutShown(false);
		// The adapter must exist before bindPageListeners runs, since that method sets its item
		// click listener.
		adapter = new TidalAdapter(getActivity(), albumType, -1);
		gridView.setAdapter(adapter);
	}

	@Override
	public void bindPageListeners() {
		more.setOnClickListener(clickListener);
		back.setOnClickListener(clickListener);

		refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
				resetPaging();
				pullToRefreshLayout.refreshCompleted();
				if(adapter == null) {
				}
			}

			@Override
			public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
				// The guard stops an index error when the selected tab has no category. The offset
				// is the tab's running count: with genreCount at 50, the genre request starts at
				// item 50.
				pullToRefreshLayout.loadmoreCompleted();
				if(categories == null || categories.size() <= tabIndex)
					return;
				if(tabIndex == 0) {
					loadPage(categories.get(0).path, albumType, artistCount);
				} else if(tabIndex == 1) {
					loadPage(categories.get(1).path, albumType, genreCount);
				} else if(tabIndex == 2) {
					loadPage(categories.get(2).path, albumType, playlistCount);
				}
			}

		});

		tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// A tab that already holds items shows them without a request; otherwise its first
				// page is loaded from offset 0. The third tab reacts only when there are more than
				// two categories.
				if (checkedId == one.getId()) {
					tabIndex = 0;
					if(artistItems != null && artistItems.size() > 0) {
						showItems(artistItems);
					} else {
						loadPage(categories.get(0).path, albumType, 0);
					}
				} else if (checkedId == two.getId()) {
					tabIndex = 1;
					if(genreItems != null && genreItems.size() > 0) {
						showItems(genreItems);
					} else {
						loadPage(categories.get(1).path, albumType, 0);
					}
				} else if (checkedId == three.getId() && itemCount > 2) {
					tabIndex = 2;
					if(playlistItems != null && playlistItems.size() > 0) {
						showItems(playlistItems);
					} else {
						loadPage(categories.get(2).path, albumType, 0);
					}
				}
				// The highlight follows tabIndex, so an ignored click on the third tab leaves the
				// previous tab highlighted.
				updateTabBackground(tabIndex);
			}
		});
		
		adapter.setOnItemClickListener(new com.galsaza.adapter.tidal.TidalAdapter.OnItemClickListener() {

			@Override
			public void onItemClick(int position) {
				// position indexes the selected tab's list, which is the list showItems last
				// passed to the adapter. The chosen item opens in a detail fragment added over
				// this one.
				if(tabIndex == 0) {
					TidalDetailFragment fragment = new TidalDetailFragment();
					MusicItem item = artistItems.get(position);
					fragment.setData(item, albumType, false, true);
					FragmentUtils.addFragment(getActivity(), R.id.vfrag, fragment, true);
					
				} else if(tabIndex == 1) {
					TidalDetailFragment fragment = new TidalDetailFragment();
					MusicItem item = genreItems.get(position);
					fragment.setData(item, albumType, false, true);
					FragmentUtils.addFragment(getActivity(), R.id.vfrag, fragment, true);
				} else if(tabIndex == 2) {
					TidalDetailFragment fragment = new TidalDetailFragment();
					MusicItem item = playlistItems.get(position);
					fragment.setData(item, albumType, false, true);
					FragmentUtils.addFragment(getActivity(), R.id.vfrag, fragment, true);
				}
				FragmentUtils.attachFragment(getActivity(), TidalBrowseFragment.this);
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
		setTabTextColors();
		// The highlight starts on tab 0, matching the initial tabIndex.
		updateTabBackground(0);
	}

	private void setTabTextColors() {
		one.setTextColor(StringResources.createColorStateList(ThemeColors.inactiveGray, ThemeColors.activeAccent));
		two.setTextColor(StringResources.createColorStateList(ThemeColors.inactiveGray, ThemeColors.activeAccent));
		three.setTextColor(StringResources.createColorStateList(ThemeColors.inactiveGray, ThemeColors.activeAccent));
	}

	/**
	 * Created and tinted once, on first use. The same Drawable instance then moves between the
	 * three buttons.
	 */
	Drawable selectorDrawable = null;

	private void updateTabBackground(int index) {
		if (selectorDrawable == null) {
			selectorDrawable = StringResources.resolveDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.select_tabs_radiobtn_color));

			android.support.v4.graphics.drawable.DrawableCompat.setTint(selectorDrawable, ThemeColors.accentPrimary);
		}

		// All three backgrounds are cleared first, so only the selected button ends up holding the
		// shared drawable.
		one.setBackground(null);
		two.setBackground(null);
		three.setBackground(null);
		if (selectorDrawable != null) {
			if (index == 0) {
				one.setBackground(selectorDrawable);
			} else if (1 == index) {
				two.setBackground(selectorDrawable);
			} else if (2 == index) {
				three.setBackground(selectorDrawable);
			}
		}
	}

	private void resetPaging() {

	}

	/**
	 * The hide is posted to the handler, so it runs after the current setup work finishes.
	 */
	private void hideTabs() {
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
	 * Back pops the back stack. More opens a search fragment added over this one.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == back) {
				FragmentUtils.popBackStack(getActivity());
			} else if (v == more) {
				TidalSearchFragment fragment = new TidalSearchFragment();
				FragmentUtils.addFragment(getActivity(), R.id.vfrag, fragment, true);
				FragmentUtils.attachFragment(getActivity(), TidalBrowseFragment.this);
			}
		}
	};
	
	TidalApi.TidalCallback loadCallback = new TidalApi.TidalCallback() {

		@Override
		public void onSuccess(String type, int total, List<MusicItem> items) {
			// Results are filed under the tab selected when the response arrives, which is the tab
			// that sent the request.
			WAApplication.instance.showLoadingDialog(getActivity(), false, null);
			loading = false;
			finishLoadMore();
			// At this point loading is already false, so the loadPage call below is not ignored,
			// and it records the current tab as loadingTab.
			if (loadingTab != tabIndex) {
				// A response for a tab that is no longer selected is dropped; the selected tab's
				// first page is requested if it has nothing yet.
				List<MusicItem> current = tabIndex == 0 ? artistItems : tabIndex == 1 ? genreItems : playlistItems;
				if (current == null || current.size() <= 0) {
					loadPage(categories.get(tabIndex).path, albumType, 0);
				}
				return;
			}
			// Here tabIndex equals loadingTab. Worked example: artistCount 50, a page of 50 and a
			// total of 120 give a count of 100, so the next load-more asks from offset 100. A
			// final page of 20 makes the count 120, equal to the total, and later loadPage calls
			// go to finishLoading instead of fetching.
			if (handler != null) {
				if(tabIndex == 0) {
					if (items != null && items.size() > 0) {
						setEmptyLayoutShown(false);
						artistTotal = total;
						artistCount = artistCount + items.size();
						if(artistItems == null) {
							// The first page's list object is stored as it was returned, and later
							// pages are added into that same list.
							artistItems = items;
						} else {
							artistItems.addAll(items);
						}
						showItems(artistItems);
					} else {
						// An empty page shows the empty layout only when the tab has nothing yet;
						// items already shown stay.
						if(artistItems == null || artistItems.size() <= 0) {
							setEmptyLayoutShown(true);
						}
					}
				} else if(tabIndex == 1) {
					if (items != null && items.size() > 0) {
						setEmptyLayoutShown(false);
						genreTotal = total;
						genreCount = genreCount + items.size();
						if(genreItems == null) {
							genreItems = items;
						} else {
							genreItems.addAll(items);
						}
						showItems(genreItems);
					} else {
						if(genreItems == null || genreItems.size() <= 0) {
							setEmptyLayoutShown(true);
						}
					}
				} else if(tabIndex == 2) {
					if (items != null && items.size() > 0) {
						setEmptyLayoutShown(false);
						playlistTotal = total;
						playlistCount = playlistCount + items.size();
						if(playlistItems == null) {
							playlistItems = items;
						} else {
							playlistItems.addAll(items);
						}
						showItems(playlistItems);
					} else {
						if(playlistItems == null || playlistItems.size() <= 0) {
							setEmptyLayoutShown(true);
						}
					}
				}
			}
		}
		
		@Override
		public void onError(Throwable err) {
			// The loading flag is cleared so the next request can start. Whether the empty layout
			// appears depends on what the adapter currently holds.
			loading = false;
			finishLoadMore();
			if (handler == null) {
				WAApplication.instance.showLoadingDialog(getActivity(), false, null);
			} else {
				handler.post(new Runnable() {
					@Override
					public void run() {
						WAApplication.instance.showLoadingDialog(getActivity(), false, null);
						if(adapter != null) {
							if(adapter.getItems() != null && adapter.getItems().size() > 0) {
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
	
	/**
	 * field and type are sent for tabs 1 and 2, while tab 0 builds its request from category 0's
	 * path. Pages hold 50 items, and images are requested at 160x160.
	 */
	private void loadPage(String field, String type, final int offset) {
		// loadingTab is set only after the guard, so an ignored call does not change which tab a
		// pending response belongs to.
		if(loading) {return;}
		resetPaging();
		loading = true;
		loadingTab = tabIndex;
		WAApplication.instance.showLoadingDialog(getActivity(), true, com.skin.StringResources.get("tidal_Loading____"));
		// Dismiss the loading dialog even if the request never answers
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				WAApplication.instance.showLoadingDialog(getActivity(), false, null);
			}
		}, 1000 * 20);
		setEmptyLayoutShown(false);
		
		// A tab whose count reached its total has nothing more to load
		if(tabIndex == 0) {
			// The total != 0 check lets a tab that has had no answer yet (total 0, count 0) still
			// fetch. Once the count equals a non-zero total, no further request is sent.
			if(artistTotal == artistCount && artistTotal != 0) {
				finishLoading();
			} else {
				TidalApi.fetchArtists("artists", categories.get(0).path + "", "160x160", albumType, offset, 50, loadCallback);
			}
		} else if(tabIndex == 1) {
			if(genreTotal == genreCount && genreTotal != 0) {
				finishLoading();
			} else {
				TidalApi.fetchItems("genres", field, type, "160x160", offset, 50, loadCallback);
			}
		} else if(tabIndex == 2) {
			if(playlistTotal == playlistCount && playlistTotal != 0) {
				finishLoading();
			} else {
				TidalApi.fetchItems("genres", field, type, "160x160", offset, 50, loadCallback);
			}
		}
	}
	
	/**
	 * Ends a load without a request. removeCallbacksAndMessages(null) cancels every pending post
	 * on the handler, including the 20-second dismissal and any queued showItems or hideTabs
	 * runnables, before the flag is cleared on the handler's thread.
	 */
	private void finishLoading() {
		if(handler == null) {
			WAApplication.instance.showLoadingDialog(getActivity(), false, null);
			finishLoadMore();
		}else {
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
	
	/**
	 * Posted through the handler, so the adapter is changed on that handler's thread even when the
	 * callback arrives elsewhere. The adapter receives the tab's own list.
	 */
	private void showItems(final List<MusicItem> items) {
		if(handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					adapter.setItems(items);
					adapter.notifyDataSetChanged();
				}
			});
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		super.update(observable, data);

		if (data instanceof FragmentEvent) {

			FragmentEvent e = (FragmentEvent) data;
			if (e.getType() == FragmentEventType.TYPE_FRAGMENT_HIDE) {
			}
		}
	}
}
