/*
 * Lets the user search the local music library by keyword under three tabs: songs, artists and
 * albums. Tapping the search box opens a SearchDialog. A search, or a tab change, runs the loader
 * for the current tab on a worker thread. That loader queries MusicLibrary, caches pinyin sort
 * keys in the shared static pinyinMap, sorts, then posts to uiHandler to filter by keyword and
 * fill the adapter. A second worker fills in cover URLs and posts a refresh that only applies if
 * that tab is still current. onCreate must build searchPopup before onCreateView wires listeners
 * to it, and onActivityCreated must set the adapter and queries before any loader runs.
 */
package com.galsaza.view.pagesmsccontent.mymusic.search;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pulltolist.pulltorefresh.PullToRefreshLayout;
import com.pulltolist.pulltorefresh.pullableview.PullableListViewWithControl;
import com.skin.StringResources;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.galsaza.Creative.R;
import com.galsaza.adapter.AbsScrollListener;
import com.galsaza.adapter.localmusic.MusicListAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.DebugLog;
import com.galsaza.database.PinyinDatabase;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.PopupEvent;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.service.PlaybackService;
import com.galsaza.utils.HtmlTextHelper;
import com.galsaza.view.alarm.util.StringUtils;
import com.galsaza.utils.pinyin.PinyinComparator;
import com.galsaza.utils.pinyin.PinyinUtils;
import com.galsaza.view.dialog.SearchDialog;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.PullRefreshFragment;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.mymusic.MusicHelper;
import com.galsaza.view.pagesmsccontent.mymusic.MyMusicBaseFragment;
import com.galsaza.view.pagesmsccontent.mymusic.pinyin.PinyinConverter;

import app.core.AppConfig;
import app.core.AppFlags;
import app.core.ThemeColors;

import org.music.library.MusicLibrary;
import org.music.library.MusicQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

/**
 * The view fields used here but not declared here are inherited, including rootView, listView and
 * refreshLayout. So are the option-menu helpers used by showTrackDetail.
 */
public class LocalMusicSearchFragment extends MyMusicBaseFragment {
	/**
	 * 是否在主界面viewPager中显示
	 */
	private boolean inContentPager = false;

	public void setInContentPager(boolean b) {
		inContentPager = b;
	}

	private View headerView;
	private Button backButton = null;
	private Button moreButton = null;
	private TextView titleView = null;
	private PinyinConverter alphabetIndexer;
	/**
	 * Built in onActivityCreated and null until then. cachePinyinKeys picks the field to cache by
	 * the query's sortType: 2 for title, 0 for artist, 1 for album. The last constructor argument
	 * of these three queries follows the same mapping.
	 */
	private MusicQuery allSongsParams;
	private MusicQuery artistParams;
	private MusicQuery albumParams;

	/**
	 * Handler() binds to the Looper of the thread that builds the fragment. The worker threads
	 * started below post every view change through it.
	 */
	protected Handler uiHandler = new Handler();
	private Resources resources = null;

	TextView emptyHintView = null;
	private RadioGroup tabGroup = null;
	private RadioButton tabOne = null;
	private RadioButton tabTwo = null;
	private RadioButton tabThree = null;
	TextView searchMsgView;
	ImageView searchImage;
	RelativeLayout searchContainer;
	Button searchButton;
	LinearLayout tabsLayout;
	public int displayMode = 0;
	/**
	 * Tab index: 0 is songs, 1 is artists, 2 is albums. The search listener, the item-play
	 * listener and the three cover refresh checks all read it to decide which list they act on.
	 */
	int currentTab = 0;

	/**
	 * Tells the adapter whether the list is moving, and defers cover loading until the list stops.
	 */
	AbsScrollListener scrollListener = new AbsScrollListener() {
		@Override
		public void onScrollBegin(AbsListView view, int scrollState) {
			MusicListAdapter adapter = getMusicAdapter();
			if (adapter != null) {
				adapter.setScrolling(true);
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}

		// Loads the cover of the item at the given position once scrolling has stopped.
		@Override
		public void onScrollIdle(AbsListView view, int position) {
			MusicListAdapter adapter = getMusicAdapter();
			if (adapter != null) {
				adapter.setScrolling(false);
				// Looks up the icon view tagged with this position inside the list. When no such
				// view is found, nothing is loaded.
				ImageView iconView = PullRefreshFragment.findImageViewByTag(listView, Integer.valueOf(position), R.id.vicon);
				if (iconView != null) {
					AlbumInfo item = (AlbumInfo) adapter.getItem(position);
					if (item != null) {
						// The cover is requested as a square whose side comes from
						// R.dimen.width_80, in pixels.
						int size = WAApplication.instance.getResources().getDimensionPixelSize(R.dimen.width_80);
						ImageLoadConfig.OverrideSize overrideSize = new ImageLoadConfig.OverrideSize(size, size);
						// Memory cache stays on and the image is decoded as a bitmap. The
						// adapter's default cover serves as both placeholder and error image, and
						// the source image is kept in the disk cache.
						ImageLoadConfig config = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
								.setSkipMemoryCache(false).setAsBitmap(true)
								.setPlaceHolderResId(adapter.getDefaultCoverRes())
								.setErrorResId(adapter.getDefaultCoverRes())
								.setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE).setSize(overrideSize).build();
						GlideMgtUtil.loadStringRes(context, iconView, item.albumArtUri, config, null);
					}
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle paras) {
		super.onCreate(paras);
		// Created here rather than in onCreateView because setListeners, called from onCreateView,
		// attaches three listeners to this dialog.
		searchPopup = new SearchDialog(getActivity(), "my_music_search");
		alphabetIndexer = PinyinConverter.getInstance();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated root is kept and reused when the view is recreated. A reused root must
		// first be removed from its old parent, because a View can have only one parent and adding
		// it again would throw.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frag_normal_local_music_folder_detail_search, null);
		} else {
			if (rootView.getParent() != null) {
				ViewGroup vp = (ViewGroup) rootView.getParent();
				vp.removeView(rootView);
			}
		}
		// initViews must run first, because it looks up every view that setListeners and
		// onContentChanged touch.
		initViews();
		setListeners();
		onContentChanged();
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Pull-down and pull-up are both disabled. The refresh listener in setListeners also
		// completes any refresh at once.
		super.onActivityCreated(savedInstanceState);
		((PullableListViewWithControl) listView).setCanPullDown(false);
		((PullableListViewWithControl) listView).setCanPullUp(false);
		// Until this adapter is set, getMusicAdapter returns null and every loader does nothing.
		listView.setAdapter(createAdapter());
		// The song, artist and album queries are all sized from the current library song count.
		allSongsParams = new MusicQuery(true, MusicLibrary.getSongCount(), 1, 2);
		artistParams = new MusicQuery(true, MusicLibrary.getSongCount(), 1, 0);
		albumParams = new MusicQuery(true, MusicLibrary.getSongCount(), 1, 1);
		currentTab = 0;
	}

	@Override
	public void initViews() {
		// Resolves all views and sets their texts. Colours and icons are applied later by
		// onContentChanged.
		resources = WAApplication.instance.getResources();
		headerView = rootView.findViewById(R.id.vheader);
		backButton = (Button) rootView.findViewById(R.id.vback);
		titleView = (TextView) rootView.findViewById(R.id.vtitle);
		moreButton = (Button) rootView.findViewById(R.id.vmore);
		moreButton.setVisibility(View.INVISIBLE);
		this.initPageView(rootView);

		emptyHintView = (TextView) rootView.findViewById(R.id.vemptyHint);
		emptyHintView.setVisibility(View.GONE);

		this.searchMsgView = (TextView) rootView.findViewById(R.id.vsearch_msg);
		this.searchImage = (ImageView) rootView.findViewById(R.id.vsearch_img);
		this.searchContainer = (RelativeLayout) rootView.findViewById(R.id.relayout1);
		this.searchButton = (Button) rootView.findViewById(R.id.vearch_btn);
		// Builds a two-line HTML hint. The first line is in color1 and the second in color2, for
		// example "<font color=C1>…</font> <br> <font color=C2>…</font>".
		// AppFlags.customSearchHintColor decides which pair of theme colours is used.
		String str1 = StringResources.getString("search_Find_your_favorite_music_n");
		String color1;
		String color2;
		if (AppFlags.customSearchHintColor) {
			color1 = HtmlTextHelper.formatNumberText(ThemeColors.accentPrimary); // 主题色号
			color2 = HtmlTextHelper.formatNumberText(ThemeColors.pressedText); // 主题色号
		} else {
			color1 = HtmlTextHelper.formatNumberText(ThemeColors.pressedText); // 主题色号
			color2 = HtmlTextHelper.formatNumberText(ThemeColors.inactiveGray); // 主题色号
		}
		str1 = "<font color=" + color1 + ">" + str1 + "</font>";
		String str2 = StringResources.getString("search_Search_for_");
		str2 = "<font color=" + color2 + ">" + str2 + StringResources.getString("search_songs__artists_and_albums")
				+ "</font>";
		String str = String.format("%s <br> %s", str1, str2);
		this.searchMsgView.setText(Html.fromHtml(str));
		this.searchMsgView.setVisibility(View.VISIBLE);
		this.searchImage.setVisibility(View.VISIBLE);

		tabsLayout = (LinearLayout) rootView.findViewById(R.id.tabhost_layout);
		// The tab bar stays hidden, and the hint text and image stay shown, until the first load
		// result swaps them on the UI thread.
		tabsLayout.setVisibility(View.GONE);

		this.searchBox = (RelativeLayout) rootView.findViewById(R.id.vsearch_box);

		this.tabGroup = (RadioGroup) rootView.findViewById(R.id.radiogroup);
		this.tabOne = (RadioButton) rootView.findViewById(R.id.radio_one);
		this.tabTwo = (RadioButton) rootView.findViewById(R.id.radio_two);
		this.tabThree = (RadioButton) rootView.findViewById(R.id.radio_three);
		tabOne.setText(resources.getString(R.string.msc_mobile_loc_music));
		tabTwo.setText(resources.getString(R.string.msc_mobile_loc_singer));
		tabThree.setText(resources.getString(R.string.msc_mobile_loc_special));

		initContentView(rootView);
		titleView.setText(StringResources.getString("search_Search"));
		searchButton.setText(StringResources.getString("search_Search"));
		emptyHintView.setText(StringResources.getString("search_No_search_result"));
		this.setEmptyText(this.rootView, StringResources.getString("search_No_search_result"));

		this.showEmptyView(false);
	}

	private RelativeLayout searchBox;
	SearchDialog searchPopup;

	@Override
	public void setListeners() {
		// Back either pops the back stack or closes the search in the pager activity, depending on
		// inContentPager.
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!inContentPager) {
					FragmentUtils.popBackStack(getActivity());
				} else {
					// The instanceof check keeps the cast from failing when the search sits in a
					// pager under another activity.
					if (getActivity() instanceof MusicContentPagersActivity) {
						((MusicContentPagersActivity) getActivity()).closeSearch(true);
					}
				}
			}
		});

		// No paging is done through pull gestures, so both callbacks only end the gesture's
		// spinner.
		refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
				pullToRefreshLayout.refreshCompleted();
			}

			@Override
			public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
				pullToRefreshLayout.loadmoreCompleted();
			}
		});

		tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				onTabChecked(checkedId);
			}
		});

		// Reruns the loader for whichever tab is current. The keyword is read later on the UI
		// thread from searchPopup.getKeyword, not from the event.
		searchPopup.setOnSearchListener(new SearchDialog.OnSearchListener() {

			@Override
			public void onSearch(PopupEvent event) {
				if (currentTab == 0) {
					startLoadAllSongs();
				} else if (1 == currentTab) {
					startLoadArtists();
				} else if (2 == currentTab) {
					startLoadAlbums();
				}
			}
		});

		// Showing the dialog is paired with attachFragment here. Dismissing it calls
		// detachActivity in the listener below.
		searchBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				searchPopup.show(v);
				FragmentUtils.attachFragment(getActivity(), LocalMusicSearchFragment.this);
			}
		});

		searchPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				FragmentUtils.detachActivity(getActivity());
			}
		});

		listView.setOnScrollListener(scrollListener);
	}

	@Override
	public void onContentChanged() {
		applyThemeIcons();
	}

	/**
	 * Tab texts get colour state lists that run from inactive gray to the active accent. The
	 * highlight is then placed on the first tab, whatever currentTab holds.
	 */
	private void applyColors() {
		setEmptyTextColor(rootView, ThemeColors.pressedText);
		tabsLayout.setBackgroundColor(ThemeColors.contentBackground);
		if (AppConfig.highlightSearchButton)
			searchButton.setTextColor(ThemeColors.pressedText);
		else
			searchButton.setTextColor(ThemeColors.inactiveGray);
		if (searchContainer != null) {
			searchContainer.setBackgroundColor(ThemeColors.headerBackground);
		}
		this.tabOne.setTextColor(StringResources.createColorStateList(ThemeColors.inactiveGray, ThemeColors.activeAccent));
		this.tabTwo.setTextColor(StringResources.createColorStateList(ThemeColors.inactiveGray, ThemeColors.activeAccent));
		this.tabThree.setTextColor(StringResources.createColorStateList(ThemeColors.inactiveGray, ThemeColors.activeAccent));
		this.updateTabBackground(0);
	}

	/**
	 * Built once on first use and tinted with accentPrimary. The same Drawable instance is moved
	 * from tab to tab.
	 */
	Drawable tabHighlight = null;

	private void applyThemeIcons() {
		applyColors();
		int color = ThemeColors.inactiveGray;
		Drawable digit = StringResources.getDrawableByName(WAApplication.instance, 0, "icon_available_search_an");
		if (digit != null) {
			digit = StringResources.tintDrawable(WAApplication.instance, digit, color);
			if (digit != null) {
				this.searchImage.setImageDrawable(digit);
			}
		}
	}

	/**
	 * All three backgrounds are cleared first, so only one tab carries the highlight. An index
	 * outside 0 to 2 leaves every tab without it.
	 */
	private void updateTabBackground(int index) {
		if (tabHighlight == null) {
			Drawable cur = resources.getDrawable(R.drawable.select_tabs_radiobtn_color);
			tabHighlight = StringResources.wrapDrawable(cur);
			tabHighlight = StringResources.tintDrawableColor(tabHighlight, ThemeColors.accentPrimary);
		}
		tabOne.setBackground(null);
		tabTwo.setBackground(null);
		tabThree.setBackground(null);
		if (tabHighlight != null) {
			if (index == 0) {
				tabOne.setBackground(tabHighlight);
			} else if (1 == index) {
				tabTwo.setBackground(tabHighlight);
			} else if (2 == index) {
				tabThree.setBackground(tabHighlight);
			}
		}
	}

	private void onTabChecked(int checkedId) {
		// Moves the list back to the top before new data replaces the old. An unknown id leaves
		// currentTab unchanged but still reapplies its highlight.
		listView.setSelectionAfterHeaderView();
		if (checkedId == tabOne.getId()) {
			currentTab = 0;
			startLoadAllSongs();
		} else if (checkedId == tabTwo.getId()) {
			currentTab = 1;
			startLoadArtists();
		} else if (checkedId == tabThree.getId()) {
			currentTab = 2;
			startLoadAlbums();
		}
		updateTabBackground(currentTab);
	}

	/**
	 * First holds the full sorted song list built on the worker thread. The posted runnable then
	 * replaces it with the filtered and indexed list.
	 */
	List<AlbumInfo> allSongs = null;

	private void startLoadAllSongs() {
		// The loading dialog opened here is closed by the runnable that onAllSongsLoaded posts.
		WAApplication.instance.showLoadingDialog(getActivity(), true, StringResources.getString("mymusic_Please_wait"));
		new Thread(() -> onAllSongsLoaded()).start();
	}

	/**
	 * Runs on a worker thread. The library query and sort happen here, and every view change is
	 * posted to uiHandler.
	 */
	final void onAllSongsLoaded() {
		MusicListAdapter adapter = this.getMusicAdapter();
		if (adapter != null) {
			// When the query returns null, allSongs keeps its previous list. An empty list is
			// created only when it was still null.
			Collection<AlbumInfo> infos = MusicLibrary.query(allSongsParams);
			if (infos != null) {
				List<AlbumInfo> temp = new ArrayList<AlbumInfo>();
				temp.addAll(infos);
				this.allSongs = temp;
				this.cachePinyinKeys(this.allSongsParams, infos);
			}
			if (this.allSongs == null)
				this.allSongs = new ArrayList<AlbumInfo>();
			final Comparator<AlbumInfo> comparator = this.titleComparator();
			if (comparator != null) {
				Collections.sort(this.allSongs, comparator);
			}
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					tabsLayout.setVisibility(View.VISIBLE);
					searchMsgView.setVisibility(View.GONE);
					searchImage.setVisibility(View.GONE);

					WAApplication.instance.showLoadingDialog(getActivity(), false, null);
					refreshLayout.loadmoreCompleted();
					// Keeps titles that contain the keyword, ignoring case. For example, the key
					// "lov" matches "Love Story", because "love story".indexOf("lov") is 0. An
					// empty keyword yields an empty list, so the empty hint is shown.
					List<AlbumInfo> newSongs = new ArrayList<AlbumInfo>();
					String key = searchPopup.getKeyword();
					if (!TextUtils.isEmpty(key)) {
						if (allSongs.size() > 0) {
							for (AlbumInfo item : allSongs) {
								if (TextUtils.isEmpty(item.getTitle()))
									continue;
								if (item.getTitle().toLowerCase().indexOf(key.toLowerCase()) != -1) {
									newSongs.add(item);
								}
							}
						}
					}
					allSongs = newSongs;
					if (allSongs.size() <= 0) {
						DebugLog.debug("MUZO-UI", "本地音乐搜索为空!");
						emptyHintView.setVisibility(View.VISIBLE);
					} else {
						emptyHintView.setVisibility(View.INVISIBLE);
					}
					adapter.setTabIndex(currentTab);
					// Index letters are assigned only to the filtered items. The list handed to
					// the adapter holds the same objects as newSongs.
					allSongs = assignIndexLetters(newSongs);
					adapter.setData(allSongs);
					adapter.setScrolling(false);
					adapter.notifyDataSetChanged();
				}
			});

			// Cover URLs are resolved off the UI thread, in parallel with the posted display step.
			new Thread(() -> loadAllSongsCovers(adapter)).start();
		}
	}

	/**
	 * Sets albumArtUri on each item of the list that allSongs holds when this runs, then posts a
	 * refresh to the UI thread.
	 */
	private void loadAllSongsCovers(MusicListAdapter adapter) {
		List<AlbumInfo> songs = allSongs;
		for (int i = 0; i < songs.size(); ++i) {
			songs.get(i).albumArtUri = MusicHelper.getCachedArtUrl(songs.get(i));
		}
		uiHandler.post(() -> refreshAllSongsCovers(adapter));
	}

	/**
	 * Only redraws if the songs tab is still shown, because the user may have switched tabs while
	 * covers were resolved.
	 */
	private void refreshAllSongsCovers(MusicListAdapter adapter) {
		if (currentTab == 0) {
			DebugLog.debug("MUZO-UI", "本地音乐重刷图片!");
			adapter.notifyDataSetChanged();
		}
	}

	List<AlbumInfo> artists = null;

	private void startLoadArtists() {
		WAApplication.instance.showLoadingDialog(getActivity(), true, StringResources.getString("mymusic_Please_wait"));
		new Thread(() -> onArtistsLoaded()).start();
	}

	/**
	 * Works like onAllSongsLoaded, but a null result always yields an empty list here instead of
	 * keeping the old one.
	 */
	final void onArtistsLoaded() {
		MusicListAdapter adapter = this.getMusicAdapter();
		if (adapter != null) {
			Collection<AlbumInfo> infos = MusicLibrary.query(artistParams);
			List<AlbumInfo> temp = new ArrayList<AlbumInfo>();
			if (infos != null) {
				temp.addAll(infos);
				this.cachePinyinKeys(this.artistParams, infos);
			}
			final Comparator<AlbumInfo> comparator = this.artistComparator();
			if (comparator != null) {
				Collections.sort(temp, comparator);
			}
			artists = temp;
			adapter.setScrolling(false);
			uiHandler.post(() -> showArtists(adapter));
			new Thread(() -> loadArtistsCovers(adapter)).start();
		}
	}

	/**
	 * Runs on the UI thread. It keeps only artists whose name contains the keyword, ignoring case,
	 * and an empty keyword shows nothing.
	 */
	private void showArtists(MusicListAdapter adapter) {
		tabsLayout.setVisibility(View.VISIBLE);
		searchMsgView.setVisibility(View.GONE);
		searchImage.setVisibility(View.GONE);
		WAApplication.instance.showLoadingDialog(getActivity(), false, null);
		List<AlbumInfo> newSongs = new ArrayList<AlbumInfo>();
		String key = searchPopup.getKeyword();
		if (!TextUtils.isEmpty(key) && artists.size() > 0) {
			for (AlbumInfo item : artists) {
				if (TextUtils.isEmpty(item.getArtist()))
					continue;
				if (item.getArtist().toLowerCase().indexOf(key.toLowerCase()) != -1) {
					newSongs.add(item);
				}
			}
		}
		artists = newSongs;

		if (newSongs.size() <= 0) {
			emptyHintView.setVisibility(View.VISIBLE);
		} else {
			emptyHintView.setVisibility(View.INVISIBLE);
		}

		adapter.setTabIndex(currentTab);
		adapter.setData(artists);
		adapter.notifyDataSetChanged();
		adapter.setScrolling(false);
		refreshLayout.loadmoreCompleted();
	}

	/**
	 * Fills albumArtUri for the current artist list on a worker thread, then posts a refresh that
	 * applies only while tab 1 is current.
	 */
	private void loadArtistsCovers(MusicListAdapter adapter) {
		List<AlbumInfo> list = artists;
		for (int i = 0; i < list.size(); ++i) {
			list.get(i).albumArtUri = MusicHelper.getCachedArtUrl(list.get(i));
		}
		uiHandler.post(() -> refreshArtistsCovers(adapter));
	}

	void refreshArtistsCovers(MusicListAdapter adapter) {
		if (1 == currentTab) {
			adapter.notifyDataSetChanged();
		}
	}

	List<AlbumInfo> albums = null;

	private void startLoadAlbums() {
		// Each new album search begins again from the first page.
		albumParams.page = 1;
		WAApplication.instance.showLoadingDialog(getActivity(), true, StringResources.getString("mymusic_Please_wait"));
		new Thread(() -> onAlbumsLoaded()).start();
	}

	final void onAlbumsLoaded() {
		MusicListAdapter adapter = this.getMusicAdapter();
		if (adapter != null) {
			Collection<AlbumInfo> infos = MusicLibrary.query(albumParams);
			List<AlbumInfo> temp = new ArrayList<AlbumInfo>();
			if (infos != null) {
				temp.addAll(infos);
				this.cachePinyinKeys(this.albumParams, infos);
			}
			final Comparator<AlbumInfo> comparator = this.albumComparator();
			if (comparator != null) {
				Collections.sort(temp, comparator);
			}
			albums = temp;
			// Only the album query advances its page, and only after a non-empty result, so a
			// "load more" would ask for the following page; a new search or tab load starts again
			// from page 1 (startLoadAlbums). The song and artist queries always repeat page 1.
			if (infos != null && infos.size() > 0) {
				this.albumParams.page += 1;
			}
			adapter.setScrolling(false);
			uiHandler.post(() -> showAlbums(adapter));
			new Thread(() -> loadAlbumsCovers(adapter)).start();
		}
	}

	/**
	 * Runs on the UI thread. It filters albums by a case-insensitive substring match on the album
	 * name, then shows the empty hint if none remain.
	 */
	private void showAlbums(MusicListAdapter adapter) {
		tabsLayout.setVisibility(View.VISIBLE);
		searchMsgView.setVisibility(View.GONE);
		searchImage.setVisibility(View.GONE);
		WAApplication.instance.showLoadingDialog(getActivity(), false, null);
		List<AlbumInfo> newSongs = new ArrayList<AlbumInfo>();
		String key = searchPopup.getKeyword();
		if (!TextUtils.isEmpty(key)) {
			if (albums.size() > 0) {
				for (AlbumInfo item : albums) {
					if (TextUtils.isEmpty(item.getAlbum()))
						continue;
					if (item.getAlbum().toLowerCase().indexOf(key.toLowerCase()) != -1) {
						newSongs.add(item);
					}
				}
			}
		}
		albums = newSongs;

		if (newSongs.size() <= 0) {
			emptyHintView.setVisibility(View.VISIBLE);
		} else {
			emptyHintView.setVisibility(View.INVISIBLE);
		}

		adapter.setTabIndex(currentTab);
		adapter.setData(albums);
		adapter.notifyDataSetChanged();
		adapter.setScrolling(false);
		refreshLayout.loadmoreCompleted();
	}

	/**
	 * Fills albumArtUri for the current album list on a worker thread, then posts a refresh that
	 * applies only while tab 2 is current.
	 */
	private void loadAlbumsCovers(MusicListAdapter adapter) {
		List<AlbumInfo> list = albums;
		for (int i = 0; i < list.size(); ++i) {
			list.get(i).albumArtUri = MusicHelper.getCachedArtUrl(list.get(i));
		}
		uiHandler.post(() -> refreshAlbumsCovers(adapter));
	}

	void refreshAlbumsCovers(MusicListAdapter adapter) {
		if (2 == currentTab) {
			adapter.notifyDataSetChanged();
		}
	}

	protected void playTrackList(int position, List<AlbumInfo> data) {
		// Labels the queue as local music for both list and source, with no search URL, and marks
		// it as not a radio stream. Playback then starts from position in data. The cast below
		// requires the host to be a MusicContentPagersActivity.
		org.teleal.cling.support.c.a.b.e.PlaylistHeader itemExtra = new org.teleal.cling.support.c.a.b.e.PlaylistHeader();
		itemExtra.listName = org.teleal.cling.support.c.a.f.SourceNames.LOCAL_MUSIC;
		itemExtra.sourceName = org.teleal.cling.support.c.a.f.SourceNames.LOCAL_MUSIC;
		itemExtra.searchUrl = "";
		itemExtra.isRadio = false;
		PlaybackService.playList(itemExtra, data, position, new Object[0]);
		((MusicContentPagersActivity) this.getActivity()).showPlayView(true);
	}

	/**
	 * 点击全部歌曲item的显示详细信息的回调
	 */
	public void showTrackDetail(int position, List<AlbumInfo> data) {
		// Opens the option menu for one song. Option 4 is always disabled here. Options 6 and 7
		// depend on the song's artist and album.
		this.showSongList(data, position);
		this.setOption4Enabled(false);
		this.loadOptions();
		AlbumInfo info = data.get(position);
		// Artist actions are disabled when the artist is null, blank, or "<UNKNOWN>" in any case.
		// For example, "<unknown>" upper-cases to "<UNKNOWN>" and is rejected.
		if (info.artist == null || info.artist.toUpperCase().equals("<UNKNOWN>") || info.artist.trim().length() == 0) {
			setOption6Enabled(false);
		} else {
			setOption6Enabled(true);
		}

		if (info.album == null || info.album.toUpperCase().equals("<UNKNOWN>") || info.album.trim().length() == 0) {
			setOption7Enabled(false);
		} else {
			setOption7Enabled(true);
		}
		showOptions(listView);
	}

	/**
	 * Item taps depend on currentTab. On the songs tab, the shown list plays from the tapped
	 * position. On the artists tab, an ArtistDetailFragment opens for that artist. On the albums
	 * tab, an ArtistDetailsFragment opens and receives the album name through setArtist.
	 */
	private MusicListAdapter createAdapter() {
		MusicListAdapter adapter = new MusicListAdapter(this.getActivity());
		adapter.setOnItemDetailListener(new MusicListAdapter.OnItemDetailListener() {

			@Override
			public void onItemDetail(int position, List<AlbumInfo> data) {
				showTrackDetail(position, data);
			}
		});

		adapter.setOnItemPlayListener(new MusicListAdapter.OnItemPlayListener() {

			@Override
			public void onItemPlay(int position, List<AlbumInfo> data) {
				if (currentTab == 0) {
					playTrackList(position, data);
				} else if (currentTab == 1) {
					ArtistDetailFragment fragment = new ArtistDetailFragment();
					AlbumInfo info = data.get(position);
					fragment.setArtistName(info.artist);
					FragmentUtils.addFragment(getActivity(), R.id.vfrag, fragment, true);
					FragmentUtils.attachFragment(getActivity(), LocalMusicSearchFragment.this);
				} else if (currentTab == 2) {
					ArtistDetailsFragment fragment = new ArtistDetailsFragment();
					AlbumInfo info = data.get(position);
					fragment.setArtist(info.album);
					FragmentUtils.addFragment(getActivity(), R.id.vfrag, fragment, true);
					FragmentUtils.attachFragment(getActivity(), LocalMusicSearchFragment.this);
				}
			}
		});
		return adapter;
	}

	/**
	 * A ListView wraps its adapter in a HeaderViewListAdapter when it has headers or footers, so
	 * the wrapper is unwrapped here. Returns null when there is no list view yet or no adapter has
	 * been set.
	 */
	private MusicListAdapter getMusicAdapter() {
		MusicListAdapter adapter = null;
		if (this.listView != null) {
			if (this.listView.getAdapter() instanceof HeaderViewListAdapter) {
				adapter = (MusicListAdapter) (((HeaderViewListAdapter) this.listView.getAdapter()).getWrappedAdapter());
			} else {
				adapter = (MusicListAdapter) this.listView.getAdapter();
			}
		}
		return adapter;
	}

	/**
	 * Compares the cached pinyin of both titles, ignoring case, when both are in pinyinMap. If
	 * either is missing, it falls back to a pinyin comparison of the raw titles.
	 */
	protected Comparator<AlbumInfo> titleComparator() {
		return new Comparator<AlbumInfo>() {

			@Override
			public int compare(AlbumInfo lhs, AlbumInfo rhs) {
				String ts1 = pinyinMap.get(lhs.title);
				String ts2 = pinyinMap.get(rhs.title);
				if ((ts1 != null) && (ts2 != null)) {
					return ts1.compareToIgnoreCase(ts2);
				}
				return PinyinComparator.comparePinyinIgnoreCase(lhs.title, rhs.title);
			}
		};
	}

	/**
	 * Same rule as titleComparator, applied to the album field.
	 */
	protected Comparator<AlbumInfo> albumComparator() {
		return new Comparator<AlbumInfo>() {

			@Override
			public int compare(AlbumInfo lhs, AlbumInfo rhs) {
				String ts1 = pinyinMap.get(lhs.album);
				String ts2 = pinyinMap.get(rhs.album);
				if ((ts1 != null) && (ts2 != null)) {
					return ts1.compareToIgnoreCase(ts2);
				}
				return PinyinComparator.comparePinyinIgnoreCase(lhs.album, rhs.album);
			}
		};
	}

	/**
	 * Same rule as titleComparator, applied to the artist field.
	 */
	protected Comparator<AlbumInfo> artistComparator() {
		return new Comparator<AlbumInfo>() {

			@Override
			public int compare(AlbumInfo lhs, AlbumInfo rhs) {
				String ts1 = pinyinMap.get(lhs.artist);
				String ts2 = pinyinMap.get(rhs.artist);
				if ((ts1 != null) && (ts2 != null)) {
					return ts1.compareToIgnoreCase(ts2);
				}
				return PinyinComparator.comparePinyinIgnoreCase(lhs.artist, rhs.artist);
			}
		};
	}

	/**
	 * Static and synchronized, so every instance and the worker threads share one cache. It maps a
	 * raw title, artist or album string to its pinyin, and this class never clears it.
	 */
	public static final Map<String, String> pinyinMap = Collections.synchronizedMap(new HashMap<String, String>());

	// Caches the pinyin of the field the query sorts by, looking it up in the database before converting.
	private void cachePinyinKeys(MusicQuery params, Collection<AlbumInfo> infos) {
		// Null items are skipped, as are items whose chosen field is null and strings already
		// cached. An unrecognised sortType leaves title null, so nothing is cached.
		for (AlbumInfo item : infos) {
			if (params == null)
				continue;
			if (item == null)
				continue;

			String title = null;
			switch (params.sortType) {
			case 2:
				title = item.title;
				break;
			case 0:
				title = item.artist;
				break;
			case 1:
				title = item.album;
				break;
			}

			if (title == null) {
				continue;
			}
			if (pinyinMap.containsKey(title)) {
				continue;
			}

			// The database is consulted first. Only on a miss is pinyin computed, and a non-null
			// result is stored back in the database for later runs.
			String pinyin = PinyinDatabase.getPinyin(title);
			if (pinyin == null) {
				pinyin = PinyinUtils.toPinyinWithSeparator(title, "");
				if (pinyin != null) {
					PinyinDatabase.insertPinyin(title, pinyin);
				}
			}
			if (pinyin != null) {
				pinyinMap.put(title, pinyin);
			}
		}
	}

	/**
	 * Returns a new list holding the same objects, changed in place, or null for null input. Each
	 * item's sort title becomes its title. Its index letter is the upper-cased first pinyin letter
	 * if that is A to Z, otherwise "#". For example, pinyin "hello" gives "H", "9lives" gives "#",
	 * and an empty pinyin gives "" and so "#".
	 */
	private List<AlbumInfo> assignIndexLetters(List<AlbumInfo> input) {
		List<AlbumInfo> output = null;
		if (input == null)
			return null;

		if (output == null) {
			output = new ArrayList<AlbumInfo>();
		}

		for (int i = 0; i < input.size(); ++i) {
			AlbumInfo info = input.get(i);
			info.setSortTitle(input.get(i).getTitle());
			String pinyin = this.alphabetIndexer.toPinyin(input.get(i).getTitle());
			String init = "";
			if (!StringUtils.isEmpty(pinyin)) {
				init = pinyin.substring(0, 1).toUpperCase();
			}
			if (init.matches("[A-Z]")) {
				info.setIndexLetter(init.toUpperCase());
			} else {
				info.setIndexLetter("#");
			}
			output.add(info);
		}

		return output;
	}

	/**
	 * Posted to the UI thread. If the adapter is empty, the empty view is shown. Otherwise, on the
	 * songs tab, allSongs is handed to the adapter again before the empty view is hidden.
	 */
	void refreshAfterHide() {
		if (this.uiHandler != null) {
			this.uiHandler.post(new Runnable() {

				@Override
				public void run() {
					MusicListAdapter adapter = getMusicAdapter();
					if (adapter != null) {
						if (adapter.getData() == null || adapter.getData().size() <= 0) {
							showEmptyView(true);
						} else {
							if (currentTab == 0) {
								adapter.setScrolling(false);
								adapter.setData(allSongs);
								adapter.notifyDataSetChanged();
							}
							showEmptyView(false);
						}
					}
				}
			});
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		if (data instanceof FragmentEvent) {
			FragmentEventType type = ((FragmentEvent) data).getType();
			if (type == FragmentEventType.TYPE_FRAGMENT_HIDE) {
				refreshAfterHide();
			}
		}
	}

}
