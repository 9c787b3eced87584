/*
 * Shows a search page with album, zhubo and track result tabs, and feeds all three into one list
 * adapter. Tapping the search box opens a SearchDialog. Picking a keyword there resets every tab's
 * paging and cache, then queries AnchorApi for the current tab only. Each tab keeps its own page
 * number, has-more flag and cached list. The callbacks run their work through handler, append each
 * page to that tab's cache, and push it into the adapter only when that tab is still current. Two
 * copies of the tab strip, one in the page and one as a list header, are kept checked in step. The
 * single searchInProgress flag drops any search started while a request is pending.
 */
package com.galsaza.view.pagesmsccontent.ximalaya;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.core.AppFlags;
import app.core.ThemeColors;

import com.skin.StringResources;
import com.pulltolist.pulltorefresh.PullToRefreshLayout;
import com.galsaza.Creative.R;
import com.galsaza.adapter.AbsScrollListener;
import com.galsaza.xmly.adapter.SearchResultAdapter;
import com.galsaza.api.ximalaya.AnchorInfo;
import com.galsaza.api.ximalaya.request.AnchorApi;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.MusicGroup;
import com.galsaza.model.PopupEvent;
import com.galsaza.model.entry.KeyValueItem;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.model.ximalaya.util.RawAnchorItem;
import com.galsaza.model.ximalaya.util.RawTrack;
import com.galsaza.model.ximalaya.util.XimalayaBase;
import com.galsaza.model.ximalaya.util.XimalayaPage;
import com.galsaza.model.ximalaya.util.XimalayaUtils;
import com.galsaza.model.ximalaya.util.XmlyAnchor;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.dialog.SearchDialog;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.genre.BaseGenreFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

/**
 * Uses rootView, listView, refreshLayout and isAlarmMode from BaseGenreFragment; initPageViews
 * adds list headers right after initContentView, so that call must leave listView set.
 */
public class XmlySearchFragment extends BaseGenreFragment {
	private Button backButton;
	private Button moreButton;
	private TextView titleView;
	private TextView emptyHintView = null;
	RelativeLayout headerLayout;
	/**
	 * Set in onCreate and cleared by the first onActivityCreated, so the keyword search there runs
	 * at most once per fragment instance; later view recreations only reshow the list.
	 */
	private boolean initialSearchPending = false;
	private RelativeLayout searchBox;
	private SearchDialog keywordPopup;
	private TextView searchMsgView;
	private RelativeLayout searchBoxContainer;
	private LinearLayout tabhostLayout;
	/**
	 * Set just before each AnchorApi request and cleared only inside the callbacks' posted
	 * runnables; while it is true all three search methods return at once, so a load-more or tab
	 * switch during a request is dropped, not queued.
	 */
	private boolean searchInProgress = false;
	/**
	 * Page numbers start at 1 and return to 1 on a new keyword or in resetPages; onLoadMore
	 * advances one only when the previous response for that tab had items.
	 */
	private int albumPage = 1;
	private int zhuboPage = 1;
	private int trackPage = 1;
	/**
	 * Last searched word; each search method compares the incoming word with it to decide whether
	 * to restart that tab's paging and clear the list.
	 */
	private String keyword = "";
	private String noKeyMessage = "";
	/**
	 * Sent as the page size with every album, zhubo and track request.
	 */
	private final int pageSize = 50;
	/**
	 * Bound to the looper of the thread that builds the fragment, normally the main thread;
	 * callbacks and list updates are posted through it so views are touched on that thread.
	 */
	private Handler handler = new Handler();
	private View tabHeaderView = null;
	private LinearLayout tabHeaderLayout = null;
	private RadioGroup tabHeaderGroup = null;

	private RadioGroup tabGroup;
	private RadioButton albumRadio = null;
	private RadioButton zhuboRadio = null;
	private RadioButton trackRadio = null;
	private int currentTab = 0;
	/**
	 * Per-tab caches, null until the first success; the first page's list itself becomes the cache
	 * and later pages are appended into it, and selectTab shows a non-empty cache instead of
	 * searching again.
	 */
	private List<XimalayaBase> albumResults = null;
	private List<XimalayaBase> zhuboResults = null;
	private List<XimalayaBase> trackResults = null;
	/**
	 * True when the latest page for that tab held at least one item; cleared on error and by
	 * resetPages.
	 */
	private boolean albumHasMore = false;
	private boolean zhuboHasMore = false;
	private boolean trackHasMore = false;
	private Resources resources = null;
	/**
	 * Built once on the first updateTabBackground call, then set on the selected radio of both
	 * groups.
	 */
	Drawable tabBackground = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created in onCreate so it outlives view recreation; bindPageListeners sets its listeners
		// again on every onCreateView.
		keywordPopup = new SearchDialog(getActivity(), "xmly_search");
		initialSearchPending = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated rootView is kept across onCreateView calls; on reuse it is detached from
		// its old parent first, because a View with a parent cannot be added again and addView
		// would throw IllegalStateException.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frag_xmly_search_main, null);
			initPageViews();
		} else {
			if (rootView.getParent() != null) {
				((ViewGroup) rootView.getParent()).removeView(rootView);
			}
		}

		// Runs on every onCreateView, including when the kept rootView is reused, so listeners and
		// theme colours are always rebound.
		bindPageListeners();
		finishPageSetup();
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A new adapter is set each time; because header views were added before this call,
		// ListView wraps it in a HeaderViewListAdapter, which getListAdapter unwraps.
		listView.setAdapter(createAdapter());
		if (!initialSearchPending) {
			listView.setVisibility(View.VISIBLE);
		} else {
			// Only a non-blank keyword triggers the first album search; trimming it first makes
			// the passed word equal keyword, so searchAlbums does not reset paging again.
			if (keyword != null && keyword.trim().length() > 0) {
				albumPage = 1;
				keyword = keyword.trim();
				searchAlbums(keyword, false);
			}

			initialSearchPending = false;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		hideInput();
		// Dismissing the popup here also fires its dismiss listener, which calls
		// FragmentUtils.detachActivity.
		if (keywordPopup != null && keywordPopup.isShowing()) {
			keywordPopup.dismiss();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("TTPodSearch", "TTPodSearch:saveKey");
	}

	private void hideInput() {
	}

	@Override
	public void initPageViews() {
		// Strings and drawables are read from the application's resources, not the activity's.
		resources = WAApplication.instance.getResources();
		noKeyMessage = resources
				.getString(R.string.msg_ttpod_search_no_key);
		moreButton = (Button) rootView.findViewById(R.id.vmore);
		backButton = (Button) rootView.findViewById(R.id.vback);
		headerLayout = (RelativeLayout) rootView.findViewById(R.id.vheader);
		titleView = (TextView) rootView.findViewById(R.id.vtitle);
		emptyHintView = (TextView) rootView.findViewById(R.id.vemptyHint);
		tabhostLayout = (LinearLayout) rootView.findViewById(R.id.tabhost_layout);
		tabGroup = (RadioGroup) rootView.findViewById(R.id.radiogroup);
		albumRadio = (RadioButton) rootView.findViewById(R.id.radio_one);
		zhuboRadio = (RadioButton) rootView.findViewById(R.id.radio_two);
		trackRadio = (RadioButton) rootView.findViewById(R.id.radio_three);
		// INVISIBLE keeps the button's layout space in the header, unlike GONE.
		moreButton.setVisibility(View.INVISIBLE);
		initPageView(rootView);
		albumRadio.setText(resources
				.getString(R.string.xmly_search_albums));
		zhuboRadio.setText(resources
				.getString(R.string.xmly_search_zhubos));
		trackRadio.setText(resources
				.getString(R.string.xmly_search_tracks));
		searchMsgView = (TextView) rootView.findViewById(R.id.vsearch_msg);
		initContentView(rootView);
		searchMsgView.setTextColor(ThemeColors.pressedText);
		// The hint text and icon depend on whether Wi-Fi is enabled when the view is built;
		// nothing here updates them later.
		WifiManager wifi = (WifiManager) WAApplication.instance
				.getSystemService(Context.WIFI_SERVICE);
		if (wifi.isWifiEnabled()) {
			// Joins two resource strings with a line break in HTML, wrapping the second in a grey
			// font tag before Html.fromHtml renders it.
			searchMsgView
					.setText(Html
							.fromHtml(String
									.format("%s <br> %s",
											resources
													.getString(
															R.string.music_search_available_head)
													.toString(),
											"<font color="
													+ "#999999"
													+ ">"
													+ resources
															.getString(
																	R.string.music_search_available_end)
															.toString()
													+ "</font>")));
			// The icon is looked up by name and may be null, hence the check; setBounds is needed
			// because setCompoundDrawables, unlike the WithIntrinsicBounds variant, draws nothing
			// without bounds.
			Drawable icon = StringResources.getDrawable(WAApplication.instance,
					0, "icon_available_search_an");
			if (AppFlags.tintIcons)
				icon = StringResources.tint(WAApplication.instance, icon,
						ThemeColors.accentPrimary);
			if (icon != null) {
				icon.setBounds(0, 0, icon.getMinimumWidth(),
						icon.getMinimumHeight());
				searchMsgView.setCompoundDrawables(null, icon, null, null);
			}

		} else {
			searchMsgView.setText(
					resources
							.getString(R.string.music_search_not_available)
							.toString());
			Drawable icon = StringResources.getDrawable(WAApplication.instance,
					0, "icon_not_available_search_an");
			if (AppFlags.tintIcons)
				icon = StringResources.tint(WAApplication.instance, icon,
						ThemeColors.accentPrimary);
			if (icon != null) {
				icon.setBounds(0, 0, icon.getMinimumWidth(),
						icon.getMinimumHeight());
				searchMsgView.setCompoundDrawables(null, icon, null, null);
			}
		}

		// The search box becomes the first list header, so it scrolls with the results; tapping it
		// opens keywordPopup.
		View searchBoxView = View.inflate(getActivity(),
				R.layout.item_ttpod_search_box, null);
		searchBox = (RelativeLayout) searchBoxView
				.findViewById(R.id.vsearch_box);
		searchBoxContainer = (RelativeLayout) searchBoxView
				.findViewById(R.id.relayout1);
		listView.addHeaderView(searchBoxView);
		listView.setHeaderDividersEnabled(false);
		// A second header holds a copy of the three tabs, hidden until a keyword is picked in the
		// dialog; the page-level tabhostLayout is shown by onScroll once this header reaches the
		// top.
		tabHeaderView = LayoutInflater.from(getActivity()).inflate(
				R.layout.item_tab_radiogroup_3_radiobtns, null);
		tabHeaderLayout = (LinearLayout) tabHeaderView
				.findViewById(R.id.tabhost_layout);
		tabHeaderGroup = (RadioGroup) tabHeaderView
				.findViewById(R.id.radiogroup);
		((RadioButton) tabHeaderGroup.getChildAt(0)).setText(resources
				.getString(R.string.xmly_search_albums));
		((RadioButton) tabHeaderGroup.getChildAt(1)).setText(resources
				.getString(R.string.xmly_search_zhubos));
		((RadioButton) tabHeaderGroup.getChildAt(2)).setText(resources
				.getString(R.string.xmly_search_tracks));
		tabHeaderLayout.setVisibility(View.GONE);
		listView.addHeaderView(tabHeaderView);
		listView.setHeaderDividersEnabled(false);
		tabhostLayout.setVisibility(View.GONE);
		emptyHintView.setVisibility(View.GONE);
		titleView.setText(resources.getString(R.string.title_search)
				.toUpperCase());
	}

	@Override
	public void bindPageListeners() {
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				FragmentUtils.popBackStack(getActivity());
			}
		});

		// Each group's listener selects the tab, then checks the child at currentTab in the other
		// group; that fires the other listener once more with the same tab, and the loop stops
		// because checking an already checked button raises no event. A repeated search from that
		// second call is dropped by searchInProgress.
		tabHeaderGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group,
							int checkedId) {
						// find which radio button is selected
						hideInput();
						selectTab(checkedId);
						RadioButton tmp = (RadioButton) tabGroup
								.getChildAt(currentTab);
						if (tmp != null) {
							tmp.setChecked(true);
						}
					}
				});
		tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group,
					int checkedId) {
				// find which radio button is selected
				selectTab(checkedId);
				RadioButton tmp = (RadioButton) tabHeaderGroup
						.getChildAt(currentTab);
				if (tmp != null) {
					tmp.setChecked(true);
				}
			}
		});
		// A dialog selection shows the header tabs, clears all three caches and pages, then
		// searches only the current tab; the other tabs search when next selected, since their
		// caches are now empty.
		keywordPopup.setListener(new SearchDialog.Listener() {
			@Override
			public void onSelected(PopupEvent obj) {
				hideInput();
				tabHeaderLayout.setVisibility(View.VISIBLE);
				resetPages();
				if (currentTab == 0) {
					searchAlbums(obj.keyword, false);
				} else if (1 == currentTab) {
					searchZhubos(obj.keyword);
				} else if (2 == currentTab) {
					searchTracks(obj.keyword);
				}

			}
		});

		// Opening the popup is paired with FragmentUtils.attachFragment here and
		// FragmentUtils.detachActivity in the dismiss listener below.
		searchBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				keywordPopup.show(v);
				hideInput();
				FragmentUtils.attachFragment(getActivity(), XmlySearchFragment.this);
			}
		});

		keywordPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				FragmentUtils.detachActivity(getActivity());
			}
		});

		// Pull-down refresh only ends the refresh state and sends no request. Load-more
		// re-requests the current tab, advancing its page only if the last response had items.
		// Example: albumPage 2 with albumHasMore true requests page 3; if page 3 is empty,
		// albumHasMore becomes false, and the next pull asks for page 3 again.
		refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh(PullToRefreshLayout v) {
				v.refreshCompleted();
			}

			@Override
			public void onLoadMore(PullToRefreshLayout v) {
				if (handler == null) {
					return;
				}
				handler.post(new Runnable() {

					@Override
					public void run() {
						if (currentTab == 0) {
							if (albumHasMore) {
								albumPage++;
							}
							searchAlbums(keyword, false);
						} else if (1 == currentTab) {
							if (zhuboHasMore) {
								zhuboPage++;
							}
							searchZhubos(keyword);
						} else if (2 == currentTab) {
							if (trackHasMore) {
								trackPage++;
							}
							searchTracks(keyword);
						}
					}
				});
			}
		});

		listView.setOnScrollListener(new AbsScrollListener() {
			@Override
			public void onScrollIdle(AbsListView view, int headerCount) {
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// firstVisibleItem counts header views, so 0 is the search box; from 1 on it is
				// off screen and the page-level tab strip takes over.
				if (firstVisibleItem >= 1) {
					// 显示Show.
					tabhostLayout.setVisibility(View.VISIBLE);
				} else {
					tabhostLayout.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Maps checkedId to currentTab 0, 1 or 2 by comparing it with the three page radios' ids. A
	 * non-empty cache is shown without a request; a null or emptied cache starts a search with the
	 * current keyword. An id matching none leaves currentTab as it was, but backgrounds are still
	 * refreshed.
	 */
	private void selectTab(int checkedId) {
		if (checkedId == albumRadio.getId()) {
			currentTab = 0;

			// 优先显示缓存的数据
			if (albumResults != null && albumResults.size() > 0) {
				setAdapterData(currentTab, albumResults);
			} else {
				searchAlbums(keyword, false);
			}
		} else if (checkedId == zhuboRadio.getId()) {
			currentTab = 1;

			// 优先显示缓存数据
			if (zhuboResults != null && zhuboResults.size() > 0) {
				setAdapterData(currentTab, zhuboResults);
			} else {
				searchZhubos(keyword);
			}
		} else if (checkedId == trackRadio.getId()) {
			currentTab = 2;

			// 优先显示缓存数据
			if (trackResults != null && trackResults.size() > 0) {
				setAdapterData(currentTab, trackResults);
			} else {
				searchTracks(keyword);
			}

		}
		updateTabBackground(currentTab);
	}

	@Override
	public void finishPageSetup() {
		applyTheme();
	}

	/**
	 * Only searchBoxContainer and emptyHintView are null-checked; the tab groups and layouts are
	 * used directly, so initPageViews must have run first.
	 */
	private void applyTheme() {
		if (searchBoxContainer != null) {
			searchBoxContainer.setBackgroundColor(ThemeColors.headerBackground);
		}
		if (emptyHintView != null) {
			emptyHintView.setTextColor(ThemeColors.pressedText);
		}
		tabHeaderGroup.setBackgroundColor(ThemeColors.contentBackground);
		tabGroup.setBackgroundColor(ThemeColors.contentBackground);
		tabhostLayout.setBackgroundColor(ThemeColors.contentBackground);
		tabHeaderLayout.setBackgroundColor(ThemeColors.contentBackground);
		setTabTextColors();
		updateTabBackground(0);
	}

	/**
	 * All six buttons get the same inactiveGray and activeAccent state list, so both strips look
	 * alike.
	 */
	private void setTabTextColors() {
		albumRadio.setTextColor(StringResources.createColorStateList(
				ThemeColors.inactiveGray, ThemeColors.activeAccent));
		zhuboRadio.setTextColor(StringResources.createColorStateList(
				ThemeColors.inactiveGray, ThemeColors.activeAccent));
		trackRadio.setTextColor(StringResources.createColorStateList(
				ThemeColors.inactiveGray, ThemeColors.activeAccent));
		((RadioButton) tabHeaderGroup.getChildAt(0))
				.setTextColor(StringResources.createColorStateList(
						ThemeColors.inactiveGray, ThemeColors.activeAccent));
		((RadioButton) tabHeaderGroup.getChildAt(1))
				.setTextColor(StringResources.createColorStateList(
						ThemeColors.inactiveGray, ThemeColors.activeAccent));
		((RadioButton) tabHeaderGroup.getChildAt(2))
				.setTextColor(StringResources.createColorStateList(
						ThemeColors.inactiveGray, ThemeColors.activeAccent));
	}

	/**
	 * checkedId here is a tab index from 0 to 2, not a view id; selectTab passes currentTab. The
	 * tint colour comes from AppFlags.useActiveTabTint, and is applied once when the drawable is
	 * first built.
	 */
	private void updateTabBackground(int checkedId) {
		if (tabBackground == null) {
			tabBackground = StringResources
					.wrap(WAApplication.instance
							.getResources()
							.getDrawable(R.drawable.select_tabs_radiobtn_color));
			if (AppFlags.useActiveTabTint) {
				DrawableCompat.setTint(tabBackground, ThemeColors.activeAccent);
			} else {
				DrawableCompat.setTint(tabBackground, ThemeColors.accentPrimary);
			}
		}

		// Every button in both groups is cleared first, so only the pair at the given index keeps
		// the highlight.
		albumRadio.setBackground(null);
		zhuboRadio.setBackground(null);
		trackRadio.setBackground(null);
		((RadioButton) tabHeaderGroup.getChildAt(0)).setBackground(null);
		((RadioButton) tabHeaderGroup.getChildAt(1)).setBackground(null);
		((RadioButton) tabHeaderGroup.getChildAt(2)).setBackground(null);
		if (tabBackground != null) {
			if (checkedId == 0) {
				albumRadio.setBackground(tabBackground);
				((RadioButton) tabHeaderGroup.getChildAt(0))
						.setBackground(tabBackground);
			} else if (1 == checkedId) {
				zhuboRadio.setBackground(tabBackground);
				((RadioButton) tabHeaderGroup.getChildAt(1))
						.setBackground(tabBackground);
			} else if (2 == checkedId) {
				trackRadio.setBackground(tabBackground);
				((RadioButton) tabHeaderGroup.getChildAt(2))
						.setBackground(tabBackground);
			}
		}
	}

	/**
	 * Both methods repost their work through handler, so cache, flag and view changes run on the
	 * handler's thread whichever thread AnchorApi uses.
	 */
	final AnchorApi.AnchorCallback albumCallback = new AnchorApi.AnchorCallback() {
		@Override
		public void onSuccess(final XimalayaPage page) {
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						searchInProgress = false;
						WAApplication.instance.showProgressDialog(getActivity(), false,
								null);
						// Any non-empty page counts as having more, even one shorter than
						// pageSize; a 12-item page with pageSize 50 still sets albumHasMore, so
						// the next load-more asks for the following page.
						if (page.items != null && page.items.size() > 0) {
							albumHasMore = true;
						} else {
							albumHasMore = false;
						}
						finishLoadMore();
						// With no cache yet, the returned list itself becomes the cache; otherwise
						// items are appended. If both the cache and page.items are null, dataList
						// stays null and the empty hint shows.
						List<XimalayaBase> dataList = albumResults;
						if (dataList == null) {
							dataList = page.items;
						} else if (page.items != null) {
							dataList.addAll(page.items);
						}
						if (dataList != null && dataList.size() > 0) {
							emptyHintView.setVisibility(View.GONE);
						} else {
							emptyHintView.setVisibility(View.VISIBLE);
						}

						albumResults = dataList;
						SearchResultAdapter adapter = getListAdapter();
						// If the user moved to another tab during the request, the albums are only
						// cached; selectTab then reshows the current tab, and the empty hint is
						// hidden because it refers to albums.
						if (currentTab != 0) {
							emptyHintView.setVisibility(View.GONE);
							selectTab(currentTab == 1 ? zhuboRadio.getId() : trackRadio.getId());
						} else if (adapter != null) {
							adapter.setViewType(0);
							adapter.setItems(albumResults);
							adapter.notifyDataSetChanged();
						}

					}
				});
			}
		}

		// Clears albumHasMore, so the next load-more repeats the same page; cached albums stay on
		// screen, and the empty hint appears only when nothing is cached.
		@Override
		public void onError(Throwable throwable) {
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						searchInProgress = false;
						albumHasMore = false;
						finishLoadMore();
						WAApplication.instance.showProgressDialog(getActivity(), false,
								null);
						if (albumResults != null && albumResults.size() > 0) {
							emptyHintView.setVisibility(View.GONE);
							SearchResultAdapter adapter = getListAdapter();
							if (adapter != null) {
								adapter.setViewType(0);
								adapter.setItems(albumResults);
								adapter.notifyDataSetChanged();
							}
						} else {
							emptyHintView.setVisibility(View.VISIBLE);
						}
					}
				});
			}

		}
	};

	/**
	 * Same flow as albumCallback, using zhuboResults, zhuboHasMore, tab 1 and adapter view type 1.
	 */
	final AnchorApi.AnchorCallback zhuboCallback = new AnchorApi.AnchorCallback() {
		@Override
		public void onSuccess(final XimalayaPage page) {
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						searchInProgress = false;
						WAApplication.instance.showProgressDialog(getActivity(), false,
								null);
						if (page.items != null && page.items.size() > 0) {
							zhuboHasMore = true;
						} else {
							zhuboHasMore = false;
						}
						finishLoadMore();
						List<XimalayaBase> dataList = zhuboResults;
						if (dataList == null) {
							dataList = page.items;
						} else if (page.items != null) {
							dataList.addAll(page.items);
						}
						if (dataList != null && dataList.size() > 0) {
							emptyHintView.setVisibility(View.GONE);
						} else {
							emptyHintView.setVisibility(View.VISIBLE);
						}

						zhuboResults = dataList;
						SearchResultAdapter adapter = getListAdapter();
						if (currentTab != 1) {
							emptyHintView.setVisibility(View.GONE);
							selectTab(currentTab == 0 ? albumRadio.getId() : trackRadio.getId());
						} else if (adapter != null) {
							adapter.setViewType(1);
							adapter.setItems(zhuboResults);
							adapter.notifyDataSetChanged();
						}
					}
				});
			}

		}

		@Override
		public void onError(Throwable throwable) {
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						searchInProgress = false;
						zhuboHasMore = false;
						finishLoadMore();
						WAApplication.instance.showProgressDialog(getActivity(), false,
								null);
						if (zhuboResults != null && zhuboResults.size() > 0) {
							emptyHintView.setVisibility(View.GONE);
							SearchResultAdapter adapter = getListAdapter();
							if (adapter != null) {
								adapter.setViewType(1);
								adapter.setItems(zhuboResults);
								adapter.notifyDataSetChanged();
							}
						} else {
							emptyHintView.setVisibility(View.VISIBLE);
						}
					}
				});
			}

		}
	};

	/**
	 * Same flow as albumCallback, using trackResults, trackHasMore, tab 2 and adapter view type 2.
	 */
	final AnchorApi.AnchorCallback trackCallback = new AnchorApi.AnchorCallback() {
		@Override
		public void onError(Throwable throwable) {
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						searchInProgress = false;
						trackHasMore = false;
						finishLoadMore();
						WAApplication.instance.showProgressDialog(getActivity(), false,
								null);
						if (trackResults != null && trackResults.size() > 0) {
							emptyHintView.setVisibility(View.GONE);
							SearchResultAdapter adapter = getListAdapter();
							if (adapter != null) {
								adapter.setViewType(2);
								adapter.setItems(trackResults);
								adapter.notifyDataSetChanged();
							}
						} else {
							emptyHintView.setVisibility(View.VISIBLE);
						}
					}
				});
			}
		}

		@Override
		public void onSuccess(final XimalayaPage page) {
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						searchInProgress = false;
						WAApplication.instance.showProgressDialog(getActivity(), false,
								null);
						if (page.items != null && page.items.size() > 0) {
							trackHasMore = true;
						} else {
							trackHasMore = false;
						}
						finishLoadMore();
						List<XimalayaBase> dataList = trackResults;
						if (dataList == null) {
							dataList = page.items;
						} else if (page.items != null) {
							dataList.addAll(page.items);
						}
						if (dataList != null && dataList.size() > 0) {
							emptyHintView.setVisibility(View.GONE);
						} else {
							emptyHintView.setVisibility(View.VISIBLE);
						}

						trackResults = dataList;
						SearchResultAdapter adapter = getListAdapter();
						if (currentTab != 2) {
							emptyHintView.setVisibility(View.GONE);
							selectTab(currentTab == 0 ? albumRadio.getId() : zhuboRadio.getId());
						} else if (adapter != null) {
							adapter.setViewType(2);
							adapter.setItems(trackResults);
							adapter.notifyDataSetChanged();
						}
					}
				});
			}

		}
	};

	/**
	 * Holds the value returned by the latest AnchorApi.searchTracks call; it becomes
	 * PlaylistHeader.searchUrl when a track is picked in alarm mode.
	 */
	private String lastRequestId = "";

	/**
	 * When isInitCategory is true, the request is sent without resetRequestState, without showing
	 * the list and without the progress dialog.
	 */
	private void searchAlbums(String word, boolean isInitCategory) {
		// The hint is hidden even when the call then returns because a request is pending.
		emptyHintView.setVisibility(View.GONE);
		if (searchInProgress)
			return;

		if (!isInitCategory) {
			resetRequestState();
		}
		tabGroup.setVisibility(View.VISIBLE);
		// A new word resets only this tab's page, and clears the adapter on the next handler turn;
		// other tabs' pages and caches are left as they are.
		if (!word.equals(keyword)) {
			albumPage = 1;
			keyword = word;
			if (handler == null) {
				return;
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (listView != null) {
						SearchResultAdapter adapter = getListAdapter();
						if (adapter != null) {
							if (adapter.getItems() != null) {
								adapter.getItems().clear();
							}
							adapter.setItems(null);
							adapter.notifyDataSetChanged();
						}
					}
				}
			});
		}
		// A blank keyword sends nothing: the load-more state is ended after 100 ms, a toast shows
		// noKeyMessage, and searchInProgress stays false.
		if (keyword.trim().length() == 0) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					refreshLayout.loadmoreCompleted();
				}
			}, 100);
			WAApplication.instance.showToast(getActivity(), true, noKeyMessage);
		} else {
			searchInProgress = true;
			if (!isInitCategory) {
				listView.setVisibility(View.VISIBLE);
				searchMsgView.setVisibility(View.GONE);
				String msg = resources.getString(R.string.pleasewait);
				WAApplication.instance.showProgressDialog(getActivity(), true, msg);
				// Hides the dialog after 15000 ms even if neither callback runs; the callbacks
				// also hide it as soon as they run.
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						WAApplication.instance.showProgressDialog(getActivity(), false, null);
					}
				}, 15000);
			}
			AnchorApi.searchAlbums(keyword, albumPage, pageSize, albumCallback);
		}
	}

	/**
	 * Same steps as searchAlbums with zhuboPage and zhuboCallback; it always shows the list and
	 * progress dialog, and on a new word it clears the adapter's current items.
	 */
	private void searchZhubos(String word) {
		emptyHintView.setVisibility(View.GONE);
		if (searchInProgress)
			return;
		resetRequestState();
		if (!word.equals(keyword)) {
			zhuboPage = 1;
			keyword = word;
			if (handler == null) {
				return;
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (listView != null) {
						SearchResultAdapter adapter = getListAdapter();
						if (adapter != null) {
							if (adapter.getItems() != null) {
								adapter.getItems().clear();
							}
							adapter.notifyDataSetChanged();
						}
					}
				}
			});
		}
		if (keyword.trim().length() == 0) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					refreshLayout.loadmoreCompleted();
				}
			}, 100);
			WAApplication.instance.showToast(getActivity(), true, noKeyMessage);
		} else {
			searchInProgress = true;
			listView.setVisibility(View.VISIBLE);
			searchMsgView.setVisibility(View.GONE);
			String msg = resources.getString(R.string.pleasewait);
			WAApplication.instance.showProgressDialog(getActivity(), true, msg);
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					WAApplication.instance.showProgressDialog(getActivity(), false, null);
				}
			}, 15000);
			AnchorApi.searchZhubos(keyword, zhuboPage, pageSize, zhuboCallback);
		}
	}

	/**
	 * Same steps as searchZhubos with trackPage and trackCallback, and it also keeps the request
	 * id.
	 */
	private void searchTracks(String word) {
		emptyHintView.setVisibility(View.GONE);
		if (searchInProgress)
			return;
		resetRequestState();
		if (!word.equals(keyword)) {
			trackPage = 1;
			keyword = word;
			if (handler == null) {
				return;
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (listView != null) {
						SearchResultAdapter adapter = getListAdapter();
						if (adapter != null) {
							if (adapter.getItems() != null) {
								adapter.getItems().clear();
							}
							adapter.notifyDataSetChanged();
						}
					}
				}
			});
		}
		if (keyword.trim().length() == 0) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					refreshLayout.loadmoreCompleted();
				}
			}, 100);
			WAApplication.instance.showToast(getActivity(), true, noKeyMessage);
		} else {
			searchInProgress = true;
			listView.setVisibility(View.VISIBLE);
			searchMsgView.setVisibility(View.GONE);
			String msg = resources.getString(R.string.pleasewait);
			WAApplication.instance.showProgressDialog(getActivity(), true, msg);
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					WAApplication.instance.showProgressDialog(getActivity(), false, null);
				}
			}, 15000);

			lastRequestId = AnchorApi.searchTracks(keyword, trackPage, pageSize,
					trackCallback);
		}
	}

	/**
	 * Builds the adapter; the more-button is hidden in alarm mode, and both click listeners read
	 * currentTab at click time.
	 */
	private SearchResultAdapter createAdapter() {
		SearchResultAdapter adapter = new SearchResultAdapter(getActivity());
		adapter.setMoreHidden(isAlarmMode);
		adapter.setOnItemClickListener(new SearchResultAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(int position, List<XimalayaBase> results) {
				// Expects results to hold RawTrack entries; null entries and any that toMusicItem
				// turns into null are skipped.
				List<AlbumInfo> musicList = new ArrayList<AlbumInfo>();
				int sz = results.size();
				for (int i = 0; i < sz; i++) {
					RawTrack track = (RawTrack) results.get(i);
					if (track != null) {
						AlbumInfo album = XimalayaUtils.toMusicItem(track);
						if (album != null) {
							musicList.add(album);
						}
					}
				}

				// After showing the list at the clicked position, option 4 and option 5 are
				// enabled, option 6 and option 7 are disabled, and the options are shown anchored
				// on listView.
				showSongList(musicList, position);
				setRestricted(false);
				loadOptions();
				setOption4Enabled(true);
				setOption5Enabled(true);
				setOption6Enabled(false);
				setOption7Enabled(false);
				refreshOption3();

				showOptions(listView);
			}
		});

		adapter.setOnMoreClickListener(new SearchResultAdapter.OnMoreClickListener() {
			@Override
			public void onMoreClick(int position, List<XimalayaBase> results) {
				// Tab 0 opens AlbumTracksFragment for the album, tab 1 opens AnchorDetailFragment
				// for the zhubo, and tab 2 plays the tracks or hands them to the alarm picker.
				// Integer.parseInt throws NumberFormatException if an id is not numeric.
				if (currentTab == 0) {
					AlbumTracksFragment tracksFragment = new AlbumTracksFragment();
					RawAnchorItem album = (RawAnchorItem) results
							.get(position);
					AlbumInfo albumInfo = XimalayaUtils
							.toMusicItemFromTrack(album);
					albumInfo.albumId = Integer.parseInt(album.id);
					tracksFragment.setAlbum(albumInfo);
					FragmentUtils.addFragment(getActivity(), R.id.vfrag, tracksFragment,
							true);
					FragmentUtils.attachFragment(getActivity(), XmlySearchFragment.this);
				} else if (currentTab == 1) {
					AnchorDetailFragment tracksFragment = new AnchorDetailFragment();
					XmlyAnchor zhubo = (XmlyAnchor) results.get(position);
					AnchorInfo zhu = new AnchorInfo();
					zhu.id = Integer.parseInt(zhubo.id);
					zhu.name = zhubo.name;
					tracksFragment.setAnchor(zhu);
					FragmentUtils.addFragment(getActivity(), R.id.vfrag, tracksFragment,
							true);
					FragmentUtils.attachFragment(getActivity(), XmlySearchFragment.this);
				} else if (currentTab == 2) {
					// The playlist header is named after the current keyword, with an empty
					// searchUrl unless alarm mode sets one.
					org.teleal.cling.support.c.a.b.e.PlaylistHeader item = new org.teleal.cling.support.c.a.b.e.PlaylistHeader();
					item.listName = keyword;
					item.sourceName = "Ximalaya";
					item.searchUrl = "";
					item.isRadio = false;
					List<AlbumInfo> musicList = new ArrayList<AlbumInfo>();
					int sz = results.size();
					for (int i = 0; i < sz; i++) {
						RawTrack track = (RawTrack) results.get(i);
						if (track != null) {
							AlbumInfo album = XimalayaUtils.toMusicItem(track);
							if (album != null) {
								musicList.add(album);
							}
						}
					}
					// Alarm mode labels the header with the tapped track's title, so position must
					// index into musicList.
					if (isAlarmMode) {
						item.searchUrl = lastRequestId;
						item.listName = musicList.get(position).title;
						// Evaluated left to right, so the integers add first and are then turned
						// into text: position 4 gives "5", a 1-based index.
						item.lastPlayIndex = position + 1 + "";
						selectForAlarm(item, musicList);
					} else {
						// Outside alarm mode, playback starts at the tapped position with the
						// whole converted list.
						PlaybackService.play(item, musicList, position,
								new Object[] {});
						showAlbum();
					}
				}

			}
		});
		return adapter;
	}

	/**
	 * Called only in alarm mode. getActivity() must be an AlarmMusicSelectActivity, or the cast throws
	 * ClassCastException.
	 */
	private void selectForAlarm(org.teleal.cling.support.c.a.b.e.PlaylistHeader item, List<AlbumInfo> musicList) {
		// Wraps the header and tracks in a MusicGroup under the key "Ximalaya", labelled with the
		// header's listName, and passes it to the activity.
		MusicGroup musicGroup = new MusicGroup(item, musicList);
		KeyValueItem kv = new KeyValueItem("Ximalaya", musicGroup);
		kv.setLabel(item.listName);
		((AlarmMusicSelectActivity) getActivity()).onMusicItemSelected(kv);
	}

	/**
	 * Unwraps the HeaderViewListAdapter that ListView uses once headers exist. Returns null when
	 * listView is null or has no adapter, since a null adapter fails the instanceof test and casts
	 * to null.
	 */
	private SearchResultAdapter getListAdapter() {
		return listView != null ? (listView.getAdapter() instanceof HeaderViewListAdapter ? ((SearchResultAdapter) ((HeaderViewListAdapter) listView
				.getAdapter()).getWrappedAdapter())
				: (SearchResultAdapter) listView.getAdapter()) : null;
	}

	/**
	 * Posting runs the update after any handler work already queued, such as the list clear posted
	 * by a new-keyword search; the cache list object is handed to the adapter as is.
	 */
	private void setAdapterData(final int type, final List<XimalayaBase> data) {
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					SearchResultAdapter adapter = getListAdapter();
					if (adapter != null) {
						adapter.setViewType(type);
						adapter.setItems(data);
						adapter.notifyDataSetChanged();
					}
				}
			});
		}
	}

	private void resetRequestState() {
	}

	/**
	 * The caches are cleared in place and stay non-null, so the next success appends into the same
	 * lists, and selectTab treats their size 0 as not cached.
	 */
	private void resetPages() {
		albumPage = 1;
		zhuboPage = 1;
		trackPage = 1;
		albumHasMore = false;
		zhuboHasMore = false;
		trackHasMore = false;
		if (albumResults != null) {
			albumResults.clear();
		}
		if (zhuboResults != null) {
			zhuboResults.clear();
		}
		if (trackResults != null) {
			trackResults.clear();
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		super.update(observable, data);
		if (data instanceof FragmentEvent) {
			FragmentEvent event = (FragmentEvent) data;
			// On a fragment-hide event, the adapter is redrawn on the next handler turn, but only
			// while the track tab is current.
			if (event.getType() == FragmentEventType.TYPE_FRAGMENT_HIDE) {
				if (handler != null)
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (listView != null && currentTab == 2) {
								SearchResultAdapter adapter = getListAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
					});

			}
		}
	}
}
