/*
 * Shows a two-tab list screen: tab 0 holds category entries loaded through
 * AlbumApi.loadCategories, and tab 1 holds favourites loaded through AlbumApi.loadFavorites, both
 * using the configured device's IP. createView builds the views and listeners, then
 * onActivityCreated installs a ContentAdapter and registers categoryCallback, whose success stores
 * the session group and starts a category load. Each load callback fills stationList or
 * favoriteList and hands it to refreshList. refreshList posts through handler and updates the
 * adapter only while the list's level still matches currentTab. Item clicks open a stations or
 * channel fragment depending on the tab, and a hide event re-applies the current tab's list.
 */
package com.galsaza.view.pagesmsccontent.albumdetail;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pulltolist.pulltorefresh.PullToRefreshLayout;
import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.adapter.qingting.ContentAdapter;
import com.galsaza.api.qingting.AlbumApi;
import com.galsaza.api.qingting.AppConfig;
import com.galsaza.app.WAApplication;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.model.qingting.CategoryItem;
import com.galsaza.model.qingting.ChannelInfo;
import com.galsaza.model.qingting.ContentItem;
import com.galsaza.model.qingting.SessionInfo;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.albumdetail2.QingtingSearchFragment;

import app.core.AppFlags;
import app.core.ThemeColors;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class QingtingMainFragment extends QingtingBaseFragment implements Observer {
	private Button backButton = null;
	private Button moreButton = null;
	private TextView titleView = null;
	private RadioGroup radioGroup = null;

	private RadioButton stationRadio = null;
	private RadioButton favoriteRadio = null;

	private LinearLayout tabhostLayout;

	/**
	 * Index of the visible tab: 0 for stations and 1 for favourites. refreshList, item clicks and
	 * the hide handler all branch on it, so a result for the tab that is not shown is dropped.
	 */
	private int currentTab = 0;

	/**
	 * stationList is cleared and refilled by rankingCallback, while favoriteList is replaced
	 * outright by searchCallback's result, which may be null.
	 */
	public List<ContentItem> stationList = new ArrayList<ContentItem>();
	public List<ContentItem> favoriteList = new ArrayList<ContentItem>();
	/**
	 * Used both for the delayed progress dismissals and for posting adapter updates, so they run
	 * after the current callback returns.
	 */
	private Handler handler = new Handler();
	private Resources resources = null;

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The root view is inflated once and kept. On a later call it is first removed from its
		// old parent, because Android refuses to add a view that already has a parent.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frag_qingting_main, null);
		} else {
			if (rootView.getParent() != null) {
				ViewGroup parent = (ViewGroup) rootView.getParent();
				parent.removeView(rootView);
			}
		}

		// Order matters: initPageViews looks up the views and fields that bindPageListeners and
		// finishPageSetup then use.
		initPageViews();
		bindPageListeners();
		finishPageSetup();

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The adapter is set here, after createView has run, so listView already exists.
		// Registering categoryCallback means each successful session answer triggers
		// requestCategories.
		listView.setAdapter(createAdapter());
		registerObserver();
	}

	@Override
	public void initPageViews() {
		resources = WAApplication.instance.getResources();
		backButton = (Button) rootView.findViewById(R.id.vback);
		moreButton = (Button) rootView.findViewById(R.id.vmore);
		titleView = (TextView) rootView.findViewById(R.id.vtitle);
		tabhostLayout = (LinearLayout) rootView.findViewById(R.id.tabhost_layout);
		tabhostLayout.setVisibility(View.VISIBLE);
		radioGroup = (RadioGroup) rootView.findViewById(R.id.vradio_group);
		stationRadio = (RadioButton) rootView.findViewById(R.id.radio_one);
		favoriteRadio = (RadioButton) rootView.findViewById(R.id.radio_two);
		moreButton.setVisibility(View.VISIBLE);

		initPageView(rootView);
		stationRadio.setText(StringResources.getString("qingtingfm_Station"));
		favoriteRadio.setText(StringResources.getString("qingtingfm_Favorite"));

		titleView.setText(StringResources.getString("qingtingfm_QINGTINGFM").toUpperCase());

		initContentView(rootView);
		setEmptyText(rootView, StringResources.getString("qingtingfm_NO_Result"));
		// The empty layout stays hidden until a load comes back with nothing to show.
		setEmptyLayoutShown(false);
	}

	@Override
	public void bindPageListeners() {

		moreButton.setOnClickListener(clickListener);
		backButton.setOnClickListener(clickListener);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// onTabSelected updates currentTab first, so the re-check below targets the tab
				// just chosen. getChildAt(currentTab) assumes the two radio buttons are the
				// group's children at positions 0 and 1.
				onTabSelected(checkedId);

				// keep the button of the current tab checked
				RadioButton radioButton = (RadioButton) radioGroup.getChildAt(currentTab);
				if (radioButton != null) {
					radioButton.setChecked(true);
				}

			}
		});
		refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
				// Pull-to-refresh and load-more only close their indicators; neither reloads data
				// on this screen.
				pullToRefreshLayout.refreshCompleted();
			}

			@Override
			public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
				pullToRefreshLayout.loadmoreCompleted();
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes the tab's backing list directly, so the adapter's order must
				// match stationList or favoriteList. Clicks on disabled category entries are
				// ignored.
				if (currentTab == 0) {
					CategoryItem item = (CategoryItem) stationList.get(position);
					if (item.disabled) {
						return;
					}
					QingtingStationsFragment fragment = new QingtingStationsFragment();
					fragment.setStation(item);
					FragmentUtils.addFragment(getHostActivity(), R.id.vfrag, fragment, true);
				} else if (currentTab == 1) {
					ChannelInfo item = (ChannelInfo) favoriteList.get(position);
					QingtingStationsFragment2 channelFragment = new QingtingStationsFragment2();
					channelFragment.setChannelInfo(item);
					FragmentUtils.addFragment(getHostActivity(), R.id.vfrag, channelFragment, true);
				}
				FragmentUtils.attachFragment(getHostActivity(), QingtingMainFragment.this);
			}

		});
	}

	/**
	 * Reuses a tab's cached list when it has entries and fetches only when it is null or empty.
	 * Example: choosing favourites with favoriteList empty calls loadSearchResults; choosing it
	 * again after results arrive only calls refreshList(1, favoriteList).
	 */
	private void onTabSelected(int checkedId) {
		if (checkedId == stationRadio.getId()) {
			currentTab = 0;
			if (stationList != null && stationList.size() > 0) {
				refreshList(currentTab, stationList);
			} else {
				requestCategories();
			}
		} else if (checkedId == favoriteRadio.getId()) {
			currentTab = 1;
			if (favoriteList != null && favoriteList.size() > 0) {
				refreshList(currentTab, favoriteList);
			} else {
				loadSearchResults();
			}
		}
		// An id matching neither button leaves currentTab unchanged, so the highlight still
		// follows it.
		updateTabBackground(currentTab);
	}

	@Override
	public void finishPageSetup() {
		applyTheme();
	}

	private void applyTheme() {
		RelativeLayout vcontent = (RelativeLayout) rootView.findViewById(R.id.vcontent);
		vcontent.setBackgroundColor(ThemeColors.contentBackground);
		radioGroup.setBackgroundColor(ThemeColors.contentBackground);
		stationRadio.setTextColor(StringResources.createStateColors(ThemeColors.inactiveGray, ThemeColors.activeAccent));
		favoriteRadio.setTextColor(StringResources.createStateColors(ThemeColors.inactiveGray, ThemeColors.activeAccent));

		// Tab 0 is highlighted at setup to match the initial value of currentTab.
		updateTabBackground(0);
	}

	/**
	 * Built once and cached, and the same tinted drawable instance moves between the two buttons.
	 */
	Drawable tabDrawable = null;

	private void updateTabBackground(int index) {
		// The tint is activeAccent when AppFlags.activeAccentEnabled is set, otherwise
		// accentPrimary.
		if (tabDrawable == null) {
			tabDrawable = StringResources.copyDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.select_tabs_radiobtn_color));

			if (AppFlags.activeAccentEnabled) {
				android.support.v4.graphics.drawable.DrawableCompat.setTint(tabDrawable, ThemeColors.activeAccent);
			} else {
				android.support.v4.graphics.drawable.DrawableCompat.setTint(tabDrawable, ThemeColors.accentPrimary);
			}
		}

		// Both backgrounds are cleared first, so only the selected tab shows the drawable. An
		// index other than 0 or 1 leaves both buttons cleared.
		stationRadio.setBackground(null);
		favoriteRadio.setBackground(null);
		if (tabDrawable != null) {
			if (index == 0) {
				stationRadio.setBackground(tabDrawable);
			} else if (1 == index) {
				favoriteRadio.setBackground(tabDrawable);
			}
		}
	}

	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v == backButton) {
				FragmentUtils.goBack(getHostActivity());
			} else if (v == moreButton) {
				QingtingSearchFragment searchFragment = new QingtingSearchFragment();
				FragmentUtils.addFragment(getHostActivity(), R.id.vfrag, searchFragment, true);
				FragmentUtils.attachFragment(getHostActivity(), QingtingMainFragment.this);
			}
		}
	};

	private void registerObserver() {
		AlbumApi.addSearchCallback(categoryCallback);
	}

	AlbumApi.SearchCallback categoryCallback = new AlbumApi.SearchCallback() {

		@Override
		public void onSuccess(SessionInfo group) {
			// The session group is stored in AppConfig before the categories are requested.
			AppConfig.getInstance().setMusicGroup(group);
			requestCategories();
		}

		@Override
		public void onError(Throwable cause) {

		}
	};

	public void requestCategories() {
		// Shows the progress dialog and schedules a hide after 15000 ms (15 s), in case no
		// callback hides it first. Both rankingCallback paths also hide it.
		WAApplication.instance.showProgress(getHostActivity(), true, resources.getString(R.string.pleasewait));
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				WAApplication.instance.showProgress(getHostActivity(), false, null);
			}
		}, 15000);
		setEmptyLayoutShown(false);

		// The result arrives at rankingCallback.
		AlbumApi.loadCategories(AppConfig.getInstance().getDevice().ip, rankingCallback);
	}

	AlbumApi.ListCallback rankingCallback = new AlbumApi.ListCallback() {

		@Override
		public void onSuccess(List<ContentItem> results) {
			WAApplication.instance.showProgress(getHostActivity(), false, null);
			if (results != null && results.size() > 0) {
				// Only a non-empty result resets the list. A null or empty result keeps any
				// earlier entries and shows the empty layout.
				stationList.clear();
				// fixed category entries shown before the loaded ones
				ContentItem hit = new CategoryItem();
				hit.id = 0;
				hit.name = StringResources.getString("qingtingfm_Ranking_List");
				((CategoryItem) hit).disabled = false;
				stationList.add(hit);
				ContentItem hit1 = new CategoryItem();
				hit1.id = 1242;
				hit1.name = StringResources.getString("qingtingfm_States_Station");
				((CategoryItem) hit1).disabled = false;
				stationList.add(hit1);
				ContentItem hit2 = new CategoryItem();
				hit2.id = 1243;
				hit2.name = StringResources.getString("qingtingfm_Net_Station");
				((CategoryItem) hit2).disabled = false;
				stationList.add(hit2);
			} else {
				setEmptyLayoutShown(true);
			}
			// Example: with 5 results, stationList ends with 8 entries: the three fixed ones at
			// positions 0 to 2, then the results from position 3.
			if (results != null) {
				stationList.addAll(results);
			}
			// The update is dropped inside refreshList if the user has switched to tab 1
			// meanwhile.
			refreshList(0, stationList);
		}

		@Override
		public void onError(Throwable cause) {
			WAApplication.instance.showProgress(getHostActivity(), false, null);
			// The empty layout is shown only when nothing is listed, so a failed reload keeps
			// showing the earlier entries.
			if (stationList == null || stationList.size() <= 0) {
				setEmptyLayoutShown(true);
			}
			try {
				WAApplication.instance.showToast(getHostActivity(), true, StringResources.getString("qingtingfm_Search_failed"));
				refreshList(0, stationList);
			} catch (Exception e) {

			}
		}

	};

	private void loadSearchResults() {
		WAApplication.instance.showProgress(getHostActivity(), true, resources.getString(R.string.pleasewait));
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				WAApplication.instance.showProgress(getHostActivity(), false, null);
			}
		}, 15000);
		setEmptyLayoutShown(false);
		// The result arrives at searchCallback.
		AlbumApi.loadFavorites(AppConfig.getInstance().getDevice().ip, searchCallback);
	}

	AlbumApi.ListCallback searchCallback = new AlbumApi.ListCallback() {

		@Override
		public void onSuccess(List<ContentItem> results) {
			WAApplication.instance.showProgress(getHostActivity(), false, null);
			if (results == null || results.size() <= 0) {
				setEmptyLayoutShown(true);
			}
			// favoriteList takes the result reference itself. If it is null, refreshList skips the
			// update, and onTabSelected treats null as empty and fetches again on the next
			// selection.
			favoriteList = results;
			refreshList(1, favoriteList);
		}

		@Override
		public void onError(Throwable cause) {
			WAApplication.instance.showProgress(getHostActivity(), false, null);
			if (favoriteList == null || favoriteList.size() <= 0) {
				setEmptyLayoutShown(true);
			}
			try {
				WAApplication.instance.showToast(getHostActivity(), true, StringResources.getString("qingtingfm_Search_failed"));
				refreshList(1, favoriteList);
			} catch (Exception e) {

			}
		}
	};

	private ContentAdapter createAdapter() {
		ContentAdapter adpt = new ContentAdapter(getHostActivity());
		return adpt;
	}

	/**
	 * When headers or footers are attached, the ListView wraps its adapter in a
	 * HeaderViewListAdapter, so the ContentAdapter is unwrapped before use.
	 */
	private ContentAdapter getListAdapter() {
		ContentAdapter adpt;
		if (listView.getAdapter() instanceof HeaderViewListAdapter) {
			adpt = (ContentAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
		} else {
			adpt = (ContentAdapter) listView.getAdapter();
		}
		return adpt;
	}

	/**
	 * Null lists are ignored. The update is posted, and the level check runs when the post
	 * executes, so a result for a tab the user has left is dropped. Example: favourites arriving
	 * while currentTab is 0 do not replace the station entries.
	 */
	private void refreshList(final int level, final List<ContentItem> items) {
		if (items != null) {
			if (handler == null) {
				WAApplication.instance.showProgress(getHostActivity(), false, null);
			} else {
				handler.post(new Runnable() {

					@Override
					public void run() {
						ContentAdapter adapter = getListAdapter();
						if (adapter != null && level == currentTab) {
							// setLevel tells the adapter which tab's items it is about to show.
							adapter.setLevel(level);
							adapter.setItems(items);
							adapter.notifyDataSetChanged();
						}
					}
				});
			}
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		super.update(observable, data);

		// On a hide event the current tab's list is re-applied through a post, and only while
		// listView exists.
		if (data instanceof FragmentEvent) {
			if (((FragmentEvent) data).getType() == FragmentEventType.TYPE_FRAGMENT_HIDE) {
				if (handler != null) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							if (listView != null) {
								if (currentTab == 0) {
									refreshList(0, stationList);
								} else if (currentTab == 1) {
									refreshList(1, favoriteList);
								}
							}
						}
					});
				}
			}
		}
	}

}
