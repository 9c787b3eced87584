/*
 * Runs a QingTing FM search screen that sends a keyword to AlbumApi and shows the results in one
 * pull-to-refresh list with four tabs: all, radio stations, albums and programs. createView
 * inflates or reuses the root view, then runs initPageViews, bindPageListeners and finishPageSetup
 * in that order. onActivityCreated installs the SearchResultAdapter and consumes the pending
 * initial search. A keyword picked in the SearchDialog popup clears every result list and starts a
 * combined search, whose callback sorts items by runtime type into the radio, album and program
 * lists that the other tabs then display. The tab bar exists twice, once as a list header and once
 * as a pinned overlay, and the two groups mirror each other through selectedTab, while one
 * isLoading flag blocks any new request until the running one reports back.
 */
package com.galsaza.view.pagesmsccontent.albumdetail2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRListView;
import com.pulltorefresh.library.view.PullToRefreshBase;
import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.adapter.qingting.SearchResultAdapter;
import com.galsaza.api.qingting.AlbumApi;
import com.galsaza.api.qingting.AppConfig;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.PopupEvent;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.model.qingting.QingtingDetailInfo;
import com.galsaza.model.qingting.search.AlbumItem;
import com.galsaza.model.qingting.search.QingtingAlbumResult;
import com.galsaza.model.qingting.search.QingtingProgramResult;
import com.galsaza.model.qingting.search.QingtingRadioResult;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.dialog.SearchDialog;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.albumdetail.QingtingBaseFragment;

import app.core.AppFlags;
import app.core.ThemeColors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;

public class QingtingSearchFragment extends QingtingBaseFragment {
	/**
	 * Kept across createView calls so the inflated hierarchy, and the list headers added to it,
	 * survive view recreation.
	 */
	View rootView;
	Button backButton;
	PTRListView resultListView;
	RelativeLayout searchBox;
	RelativeLayout searchBoxLayout;
	TextView titleView;
	/**
	 * Popup where the keyword is chosen; its selection listener starts new searches, and showing
	 * it hides this fragment until it is dismissed.
	 */
	SearchDialog historyPopup;

	/**
	 * Set disabled and invisible in initPageViews and only given a tinted icon afterwards.
	 */
	Button moreButton = null;
	TextView emptyHintView = null;

	/**
	 * Set in onCreate and cleared in the first onActivityCreated, so only the first view creation
	 * of this instance can start a search automatically.
	 */
	private boolean pendingInitialSearch = false;
	/**
	 * Shared by all four search methods: set just before a request and cleared in every onResults
	 * and onError; while it is true, any search call returns after hiding the empty hint.
	 */
	private boolean isLoading = false;
	/**
	 * Paging offsets, one per tab: a pull-to-refresh raises the current tab's offset by pageSize
	 * when its HasMore flag is set; a new keyword in that tab's search method or resetResults puts
	 * it back to 0.
	 */
	private int allPageOffset = 0;
	private int radioPageOffset = 0;
	private int albumPageOffset = 0;
	private int programPageOffset = 0;
	/**
	 * Current keyword; each search method compares its argument with this to decide whether to
	 * clear the adapter and restart paging.
	 */
	private String keyword = "";
	/**
	 * Toast text used when a search is attempted with a blank keyword.
	 */
	private String emptyKeywordMessage = "";
	/**
	 * Paging step; for example, a refresh on the ALL tab with allHasMore true moves allPageOffset
	 * from 0 to 50, and the next one moves it to 100.
	 */
	private final int pageSize = 50;
	/**
	 * Bound to the looper of the thread that constructs the fragment; used for posted adapter
	 * updates, delayed progress-dialog dismissal and delayed refresh completion.
	 */
	Handler handler = new Handler();

	/**
	 * Created once in initPageViews; the null check there keeps the headers from being added twice
	 * when the kept root view is reused. It stays GONE until a result callback shows it.
	 */
	private View tabHeaderView = null;
	private RadioGroup tabHeaderGroup = null;
	/**
	 * Pinned copy of the tab bar, shown by the scroll listener only after the list headers have
	 * scrolled out of view.
	 */
	private LinearLayout tabHostLayout;
	private RadioGroup tabGroup = null;
	private RadioButton allTabButton = null;
	private RadioButton radioTabButton = null;
	private RadioButton albumTabButton = null;
	private RadioButton programTabButton = null;
	private TextView searchMessageView;

	private int selectedTab = 0; // 0, ALL; 1, RADIO; 2, ALBUM; 3, PROGRAM

	/**
	 * Result lists per tab; the radio, album and program lists are filled both by splitting the
	 * combined results and by their own search callbacks, and each is passed to the adapter with
	 * setData when its tab is shown.
	 */
	private List<AlbumItem> allResults = new ArrayList<>();
	private List<AlbumItem> radioResults = new ArrayList<>();
	private List<AlbumItem> albumResults = new ArrayList<>();
	private List<AlbumItem> programResults = new ArrayList<>();

	/**
	 * True when the last response for that tab held at least one item; false on an empty or null
	 * response, on error, and after resetResults.
	 */
	private boolean allHasMore = false;
	private boolean radioHasMore = false;
	private boolean albumHasMore = false;
	private boolean programHasMore = false;
	private Resources resources = null;
	/**
	 * Built lazily by updateTabBackground; the same drawable instance is set on the selected
	 * button of both tab groups.
	 */
	Drawable tabBackground = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Built once per fragment instance because it needs the activity; bindPageListeners
		// attaches its selection and dismiss listeners later.
		historyPopup = new SearchDialog(getActivity(), "qingting_search");
		emptyKeywordMessage = getActivity().getString(R.string.msg_ttpod_search_no_key);

		// Consumed by onActivityCreated, which runs after createView has set up the list.
		pendingInitialSearch = true;
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The first call inflates; later calls reuse the kept view. A View can have only one
		// parent, and adding one that still has a parent throws IllegalStateException, so the view
		// is first removed from its old parent.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frag_qingting_search_main,null);
		} else {
			if (rootView.getParent() != null) {
				ViewGroup parent = (ViewGroup) rootView.getParent();
				parent.removeView(rootView);
			}
		}
		// initPageViews must run first, because it looks up the views that bindPageListeners
		// attaches listeners to and finishPageSetup colors.
		initPageViews();
		bindPageListeners();

		// Applies theme colors to the views that initPageViews has just looked up.
		finishPageSetup();
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A fresh adapter is installed on every view creation. Because headers were added before
		// setAdapter, the ListView wraps it, which is why getResultAdapter unwraps
		// HeaderViewListAdapter.
		resultListView.setAdapter(createAdapter());
		// After the first pass, a recreated view only makes the list visible again and starts no
		// request.
		if (!pendingInitialSearch) {
			resultListView.setVisibility(View.VISIBLE);
		} else {
			// A null, empty or whitespace-only keyword starts no search; otherwise the trimmed
			// keyword is searched across all types.
			if (keyword == null || keyword.trim().length() <= 0)
				;
			else {
				keyword = keyword.trim();
				searchAll(keyword);
			}

			// Cleared in both branches so the automatic search is attempted at most once.
			pendingInitialSearch = false;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The popup is dismissed only when an adapter is installed; dismissing it fires the
		// OnDismissListener, which shows the hidden fragment again.
		if (getResultAdapter() != null) {
			if (historyPopup != null) {
				if (historyPopup.isShowing())
					historyPopup.dismiss();
			}
		}
	}

	@Override
	public void initPageViews() {
		// Application resources rather than the activity's; used for the more-button icon.
		resources = WAApplication.instance.getResources();
		backButton = (Button) rootView.findViewById(R.id.vback);
		resultListView = (PTRListView) rootView.findViewById(R.id.vlist);
		titleView = (TextView) rootView.findViewById(R.id.vtitle);
		emptyHintView = (TextView) rootView.findViewById(R.id.vemptyHint);
		tabHostLayout = (LinearLayout) rootView.findViewById(R.id.tabhost_layout);
		// The pinned tab bar and the empty hint start hidden; the scroll listener and the result
		// callbacks reveal them.
		tabHostLayout.setVisibility(View.GONE);
		emptyHintView.setVisibility(View.GONE);
		tabGroup = (RadioGroup) rootView.findViewById(R.id.radiogroup);
		
		allTabButton = (RadioButton) rootView.findViewById(R.id.radio_one);
		radioTabButton = (RadioButton) rootView.findViewById(R.id.radio_two);
		albumTabButton = (RadioButton) rootView.findViewById(R.id.radio_three);
		programTabButton = (RadioButton) rootView.findViewById(R.id.radio_four);
		// Tab labels are looked up by key through StringResources; the header group's four buttons
		// get the same four keys in the same order.
		allTabButton.setText(StringResources.getString("qingtingfm_All"));
		radioTabButton.setText(StringResources.getString("qingtingfm_Radio_Station"));
		albumTabButton.setText(StringResources.getString("qingtingfm_Album"));
		programTabButton.setText(StringResources.getString("qingtingfm_Programme"));
		searchMessageView = (TextView) rootView.findViewById(R.id.vsearch_msg);
		
		moreButton = (Button) rootView.findViewById(R.id.vmore);
		moreButton.setEnabled(false);
		moreButton.setVisibility(View.INVISIBLE);
		initPageView(rootView);
		
		// The icon is wrapped so a tint list can be applied, using headerText and inactiveGray,
		// which StringResources turns into a state list.
		Drawable moreBtnTagIcon = resources.getDrawable(R.drawable.select_icon_more);
		moreBtnTagIcon = StringResources.wrapDrawable(moreBtnTagIcon);
		android.support.v4.graphics.drawable.DrawableCompat.setTintList(moreBtnTagIcon, StringResources.createTintList(ThemeColors.headerText, ThemeColors.inactiveGray));
        if(((moreButton != null)) && (moreBtnTagIcon != null))
        	moreButton.setBackground(moreBtnTagIcon);
		
		
		resultListView.setMode(PullToRefreshBase.Mode.DISABLED);

		// Only the Wi-Fi radio state is read, and it decides nothing but the hint text and icon;
		// the search methods do not consult it.
		WifiManager wifiManager = (WifiManager) WAApplication.instance
				.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager.isWifiEnabled()) {
			// Two-line HTML hint: the first line is the prompt, and after a <br> comes a gray
			// #999999 line built from two strings joined together.
			searchMessageView
					.setText(Html
							.fromHtml(String
									.format("%s <br> %s",
											StringResources.getString("qingtingfm_Search_your_favorite_FM"),
											"<font color=#999999>"
													+ StringResources.getString("qingtingfm_Search_")
													+StringResources.getString("qingtingfm_Station__Album_and_Program")
													+ "</font>")));
			// Icon looked up by resource name, optionally tinted with accentPrimary when
			// AppFlags.tintSearchIcon is set, and skipped if the result is null.
			Drawable searchIcon = StringResources.getDrawableByName(WAApplication.instance,
					0, "icon_available_search_an");
			if(AppFlags.tintSearchIcon) searchIcon = StringResources.tintDrawable(WAApplication.instance, searchIcon, ThemeColors.accentPrimary);
			if (searchIcon != null) {
				// setCompoundDrawables uses the drawable's own bounds, so they must be set first
				// or the icon is not drawn at its size.
				searchIcon.setBounds(0, 0, searchIcon.getMinimumWidth(),
						searchIcon.getMinimumHeight());
				searchMessageView.setCompoundDrawables(null, searchIcon, null,
						null);
			}
		} else {
			searchMessageView
					.setText(StringResources.getString("qingtingfm_Search_isn_t_available_the_phone_isn_t_connect_to_the_Internet"));
			// Same lookup, tint and null handling as the available-search icon, using the
			// not-available icon instead.
			Drawable notAvailableIcon = StringResources
					.getDrawableByName(WAApplication.instance, 0, "icon_not_available_search_an");
			if(AppFlags.tintSearchIcon) notAvailableIcon = StringResources.tintDrawable(WAApplication.instance, notAvailableIcon, ThemeColors.accentPrimary);
			if (notAvailableIcon != null) {
				notAvailableIcon.setBounds(0, 0,
						notAvailableIcon.getMinimumWidth(),
						notAvailableIcon.getMinimumHeight());
				searchMessageView.setCompoundDrawables(null, notAvailableIcon,
						null, null);
			}
		}

		// The kept root view keeps its list, and with it the headers added when it was inflated.
		if (tabHeaderView == null) {
			// First list header, at adapter position 0: the search box whose click opens the
			// keyword popup.
			View view = View.inflate(getActivity(), R.layout.item_ttpod_search_box, null);
			searchBox = (RelativeLayout) view.findViewById(R.id.vsearch_box);
			searchBoxLayout = (RelativeLayout) view.findViewById(R.id.relayout1);
			resultListView.getRefreshableView().addHeaderView(view);
			resultListView.getRefreshableView().setHeaderDividersEnabled(false);
			// tab bar shown as a list header; tabHostLayout mirrors it once the list is scrolled
			tabHeaderView = LayoutInflater.from(getActivity()).inflate(
					R.layout.item_tab_radiogroup_4_radiobtns, null);
			tabHeaderGroup = (RadioGroup) tabHeaderView
					.findViewById(R.id.radiogroup);
			((RadioButton) tabHeaderGroup.getChildAt(0)).setText(StringResources.getString("qingtingfm_All"));
			((RadioButton) tabHeaderGroup.getChildAt(1)).setText(StringResources.getString("qingtingfm_Radio_Station"));
			((RadioButton) tabHeaderGroup.getChildAt(2)).setText(StringResources.getString("qingtingfm_Album"));
			((RadioButton) tabHeaderGroup.getChildAt(3)).setText(StringResources.getString("qingtingfm_Programme"));
			tabHeaderView.setVisibility(View.GONE);
			// Second header, at position 1. With both headers in place, firstVisibleItem >= 2 in
			// the scroll listener means both are off screen.
			resultListView.getRefreshableView().addHeaderView(tabHeaderView);
			resultListView.getRefreshableView().setHeaderDividersEnabled(false);
		}
		// Upper-cased with the default locale.
		titleView.setText(StringResources.getString("qingtingfm_QingTing_FM_Search")
				.toUpperCase());
	}

	@Override
	public void bindPageListeners() {
		// Back pops the fragment stack through FragmentUtils.
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentUtils.popBack(getActivity());
			}
		});

		// selectTab compares by view id, so the header buttons must carry the same ids as the
		// pinned buttons. getChildAt(selectedTab) also assumes child order matches tab index 0 to
		// 3.
		tabHeaderGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						selectTab(checkedId);
						
						// Checking the matching pinned button fires the pinned group's listener,
						// which calls selectTab again. That listener's own setChecked lands on a
						// header button that is already checked, so the back-and-forth stops after
						// one round.
						RadioButton rb = (RadioButton) tabGroup.getChildAt(selectedTab);
						
						if (rb!=null){
							rb.setChecked(true);		
						}
					}
				});
		
		tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Mirror of the header listener, with the two groups swapped.
				selectTab(checkedId);
				
				RadioButton rb = (RadioButton) tabHeaderGroup.getChildAt(selectedTab);
				
				if (rb!=null){
					rb.setChecked(true);
				}
			}
		});

		// A chosen keyword starts a fresh combined search and moves the selection to ALL.
		historyPopup.setListener(new SearchDialog.Listener() {
			@Override
			public void onSelected(PopupEvent event) {
				// The lists are cleared before searching so the combined callback fills the type
				// lists from the new keyword only.
				resetResults();
				searchAll(event.keyword);
				// At this point allResults is empty, so selectTab calls searchAll again; that call
				// returns at once because isLoading was just set.
				selectTab(allTabButton.getId());
				// Syncs the header group to ALL; if ALL was already checked there, no listener
				// fires.
				RadioButton rb = (RadioButton) tabHeaderGroup.getChildAt(selectedTab);
				
				if (rb!=null){
					rb.setChecked(true);
				}
			}
		});

		searchBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup is anchored to the clicked search box; this fragment is hidden while
				// the popup is open.
				historyPopup.show(v);
				FragmentUtils.hideFragment(getActivity(),
						QingtingSearchFragment.this);
			}
		});

		historyPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				// Runs on every dismissal, including the one triggered from onPause.
				FragmentUtils.showHiddenFragment(getActivity());
			}
		});

		resultListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						// Each tab pages independently: its offset is advanced only when its last
						// response had items, then its search runs again with the unchanged
						// keyword. Because the keyword matches, the adapter is not cleared and the
						// callback appends to that tab's list.
						if (selectedTab == 0) {
							if (allHasMore)
								allPageOffset += pageSize;
							searchAll(keyword);
						} else if (selectedTab == 1) {
							if (radioHasMore)
								radioPageOffset += pageSize;
							searchRadio(keyword);
						} else if (selectedTab == 2) {
							if (albumHasMore)
								albumPageOffset += pageSize;
							searchAlbum(keyword);
						} else if (selectedTab == 3) {
							if (programHasMore)
								programPageOffset += pageSize;
							searchProgram(keyword);
						}
					}
				});
		
		resultListView.getRefreshableView().setOnScrollListener(new AbsListView.OnScrollListener() {
			
			
			// Required by the interface; only the scroll position matters here.
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// pin the tab bar once the search box and tab header have scrolled away
				if (firstVisibleItem >= 2) {    
					tabHostLayout.setVisibility(View.VISIBLE);
						} else  {
					tabHostLayout.setVisibility(View.GONE);
						}
				
			}
		});
		
		

	}

	/**
	 * Maps a checked radio id to a tab index. An id matching none of the four buttons leaves
	 * selectedTab unchanged but still refreshes the backgrounds.
	 */
	private void selectTab(int checkedRadioId) {
		if (checkedRadioId == allTabButton.getId()) {
			// ALL
			selectedTab = 0;
			// ALL searches again only when no combined results exist yet; the other three tabs
			// only display their stored lists, and an empty one shows the hint.
			if (allResults != null && allResults.size() > 0) {
				showResults(selectedTab, allResults);
			} else {
				searchAll(keyword);
			}
		} else if (checkedRadioId == radioTabButton.getId()) {
			// RADIO
			selectedTab = 1;
			showResults(selectedTab, radioResults);
		} else if (checkedRadioId == albumTabButton.getId()) {
			// ALBUM
			selectedTab = 2;
			showResults(selectedTab, albumResults);
		} else if (checkedRadioId == programTabButton.getId()) {
			// PROGRAM
			selectedTab = 3;
			showResults(selectedTab, programResults);
		}
		updateTabBackground(selectedTab);
	}

	@Override
	public void finishPageSetup() {
		applyTheme();
	}

	/**
	 * contentLayout and the optional views are null-checked, so theming still works on the parts
	 * that were found.
	 */
	private void applyTheme() {
		RelativeLayout contentLayout = (RelativeLayout) rootView
				.findViewById(R.id.vcontent);
		if (this.emptyHintView != null) {
			emptyHintView.setTextColor(ThemeColors.pressedText);
		}
		if (this.searchMessageView != null) {
			searchMessageView.setTextColor(ThemeColors.pressedText);
		}
		if (this.tabHeaderView != null) {
			tabHeaderView.setBackgroundColor(ThemeColors.contentBackground);
		}
		if (contentLayout != null) {
			contentLayout.setBackgroundColor(ThemeColors.contentBackground);
		}
		if (this.resultListView != null) {
			resultListView.setBackgroundColor(ThemeColors.contentBackground);
		}
		if (this.searchBoxLayout != null) {
			searchBoxLayout.setBackgroundColor(ThemeColors.headerBackground);
		}
		// Not null-checked: these views come from initPageViews, which must have run first.
		tabHeaderGroup.setBackgroundColor(ThemeColors.contentBackground);
		tabGroup.setBackgroundColor(ThemeColors.contentBackground);
		tabHostLayout.setBackgroundColor(ThemeColors.contentBackground);
		setTabTextColors();
		// Marks ALL as selected at setup, whatever selectedTab holds.
		updateTabBackground(0);
	}
	
	/**
	 * Gives all eight buttons, four per group, the same two-color state list built from
	 * inactiveGray and activeAccent.
	 */
	private void setTabTextColors(){
		allTabButton.setTextColor(StringResources.createTextColorList(ThemeColors.inactiveGray, ThemeColors.activeAccent));
		radioTabButton.setTextColor(StringResources.createTextColorList(ThemeColors.inactiveGray, ThemeColors.activeAccent));
		albumTabButton.setTextColor(StringResources.createTextColorList(ThemeColors.inactiveGray, ThemeColors.activeAccent));
		programTabButton.setTextColor(StringResources.createTextColorList(ThemeColors.inactiveGray, ThemeColors.activeAccent));
		((RadioButton) tabHeaderGroup.getChildAt(0)).setTextColor(StringResources.createTextColorList(ThemeColors.inactiveGray, ThemeColors.activeAccent));
		((RadioButton) tabHeaderGroup.getChildAt(1)).setTextColor(StringResources.createTextColorList(ThemeColors.inactiveGray, ThemeColors.activeAccent));
		((RadioButton) tabHeaderGroup.getChildAt(2)).setTextColor(StringResources.createTextColorList(ThemeColors.inactiveGray, ThemeColors.activeAccent));
		((RadioButton) tabHeaderGroup.getChildAt(3)).setTextColor(StringResources.createTextColorList(ThemeColors.inactiveGray, ThemeColors.activeAccent));
	}

	/**
	 * Clears the background of all eight buttons, then puts the shared tinted drawable on the pair
	 * at currentTab. For example, 2 marks albumTabButton and header child 2. An index outside 0 to
	 * 3 leaves all of them cleared.
	 */
	private void updateTabBackground(int currentTab) {
		if (tabBackground == null) {
			 tabBackground = WAApplication.instance.getResources()
					.getDrawable(R.drawable.select_tabs_radiobtn_color);
			tabBackground = StringResources.wrapDrawable(tabBackground);
			// The tint is chosen once, when the drawable is first built; later theme changes do
			// not re-tint it.
			if (AppFlags.useActiveAccentTab) {
				android.support.v4.graphics.drawable.DrawableCompat.setTint(tabBackground, ThemeColors.activeAccent);
			} else {
				android.support.v4.graphics.drawable.DrawableCompat.setTint(tabBackground, ThemeColors.accentPrimary);
			}
		}
		allTabButton.setBackground(null);
		radioTabButton.setBackground(null);
		albumTabButton.setBackground(null);
		programTabButton.setBackground(null);
		((RadioButton) tabHeaderGroup.getChildAt(0)).setBackground(null);
		((RadioButton) tabHeaderGroup.getChildAt(1)).setBackground(null);
		((RadioButton) tabHeaderGroup.getChildAt(2)).setBackground(null);
		((RadioButton) tabHeaderGroup.getChildAt(3)).setBackground(null);
		if (tabBackground != null) {
			if (currentTab == 0) {
				allTabButton.setBackground(tabBackground);
				((RadioButton) tabHeaderGroup.getChildAt(0))
						.setBackground(tabBackground);

			} else if (1 == currentTab) {
				radioTabButton.setBackground(tabBackground);
				((RadioButton) tabHeaderGroup.getChildAt(1))
						.setBackground(tabBackground);

			} else if (2 == currentTab) {
				albumTabButton.setBackground(tabBackground);
				((RadioButton) tabHeaderGroup.getChildAt(2))
						.setBackground(tabBackground);

			} else if (3 == currentTab) {
				programTabButton.setBackground(tabBackground);
				((RadioButton) tabHeaderGroup.getChildAt(3))
						.setBackground(tabBackground);

			}
		}

	}

	private void searchAll(String keyword) {
		// Hidden before the isLoading check, so even a blocked call clears the empty hint.
		emptyHintView.setVisibility(View.GONE);
		if (isLoading)
			return;

		// A new keyword restarts ALL paging and empties the adapter's current data. The keyword is
		// stored before the list and adapter checks, so an early return still records it.
		if (!keyword.equals(this.keyword)) {
			allPageOffset = 0;
			this.keyword = keyword;

			if (resultListView == null)
				return;

			SearchResultAdapter adapter = getResultAdapter();

			if (adapter == null)
				return;
			adapter.getData().clear();
			adapter.notifyDataSetChanged();
		}

		// Blank keyword: a toast is shown, and the refresh spinner is stopped after 100 ms, posted
		// through the handler rather than called directly.
		if (this.keyword.trim().length() == 0) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					resultListView.onRefreshComplete();
				}
			}, 100);

			WAApplication.instance.showToast(getActivity(), true,
					emptyKeywordMessage);
		} else {
			// Set before the request so any search call made while it is pending returns early.
			isLoading = true;
			resultListView.setVisibility(View.VISIBLE);
			searchMessageView.setVisibility(View.GONE);
			// Only the combined search adds a 15-second fallback that closes the progress dialog
			// in case no callback closes it first.
			WAApplication.instance.showProgressDialog(getActivity(), true,
					WAApplication.instance.getResources().getString(R.string.pleasewait));
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					WAApplication.instance.showProgressDialog(getActivity(), false, null);
				}
			}, 15000);
			// The session token comes from the AppConfig singleton; the answer arrives in
			// allSearchCallback.
			AlbumApi.searchAll(this.keyword, AppConfig.getInstance().getSession().token, allSearchCallback);
		}
	}

	/**
	 * Same flow as searchAll, limited to radio stations; only radioPageOffset is reset, and the
	 * dialog is closed only by the callbacks.
	 */
	private void searchRadio(String keyword) {
		emptyHintView.setVisibility(View.GONE);
		if (isLoading)
			return;

		if (!keyword.equals(this.keyword)) {
			radioPageOffset = 0;
			this.keyword = keyword;

			if (resultListView == null)
				return;

			SearchResultAdapter adapter = getResultAdapter();

			if (adapter == null)
				return;
			adapter.getData().clear();
			adapter.notifyDataSetChanged();
		}

		if (this.keyword.trim().length() == 0) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					resultListView.onRefreshComplete();
				}
			}, 100);

			WAApplication.instance.showToast(getActivity(), true,
					emptyKeywordMessage);
		} else {
			isLoading = true;
			resultListView.setVisibility(View.VISIBLE);
			searchMessageView.setVisibility(View.GONE);
			String strPleaseWait = getActivity().getString(R.string.pleasewait);
			WAApplication.instance.showProgressDialog(getActivity(), true, strPleaseWait);
			AlbumApi.searchRadios(this.keyword, AppConfig.getInstance().getSession().token,
					radioSearchCallback);
		}
	}

	/**
	 * Same flow as searchAll, limited to albums; only albumPageOffset is reset.
	 */
	private void searchAlbum(String keyword) {
		emptyHintView.setVisibility(View.GONE);
		if (isLoading)
			return;

		if (!keyword.equals(this.keyword)) {
			albumPageOffset = 0;
			this.keyword = keyword;

			if (resultListView == null)
				return;

			SearchResultAdapter adapter = getResultAdapter();

			if (adapter == null)
				return;
			adapter.getData().clear();
			adapter.notifyDataSetChanged();
		}

		if (this.keyword.trim().length() == 0) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					resultListView.onRefreshComplete();
				}
			}, 100);

			WAApplication.instance.showToast(getActivity(), true,
					emptyKeywordMessage);
		} else {
			isLoading = true;
			resultListView.setVisibility(View.VISIBLE);
			searchMessageView.setVisibility(View.GONE);
			String strPleaseWait = getActivity().getString(R.string.pleasewait);
			WAApplication.instance.showProgressDialog(getActivity(), true, strPleaseWait);
			AlbumApi.searchAlbums(this.keyword, AppConfig.getInstance().getSession().token,
					albumSearchCallback);
		}
	}

	/**
	 * Same flow as searchAll, limited to programs; only programPageOffset is reset.
	 */
	private void searchProgram(String keyword) {
		emptyHintView.setVisibility(View.GONE);
		if (isLoading)
			return;

		if (!keyword.equals(this.keyword)) {
			programPageOffset = 0;
			this.keyword = keyword;

			if (resultListView == null)
				return;

			SearchResultAdapter adapter = getResultAdapter();

			if (adapter == null)
				return;
			adapter.getData().clear();
			adapter.notifyDataSetChanged();
		}

		if (this.keyword.trim().length() == 0) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					resultListView.onRefreshComplete();
				}
			}, 100);

			WAApplication.instance.showToast(getActivity(), true,
					emptyKeywordMessage);
		} else {
			isLoading = true;
			resultListView.setVisibility(View.VISIBLE);
			searchMessageView.setVisibility(View.GONE);
			String strPleaseWait = getActivity().getString(R.string.pleasewait);
			WAApplication.instance.showProgressDialog(getActivity(), true, strPleaseWait);
			AlbumApi.searchPrograms(this.keyword, AppConfig.getInstance().getSession().token,
					programSearchCallback);
		}
	}

	/**
	 * Handles combined-search results: it appends them to allResults, sorts items by runtime type
	 * into the three per-type lists, and then posts the adapter update for the ALL tab.
	 */
	AlbumApi.SearchCallback allSearchCallback = new AlbumApi.SearchCallback() {
		@Override
		public void onResults(int position, List<AlbumItem> results) {
			// The dialog closes at once here, unlike the per-type callbacks, which close it inside
			// their posted runnables.
			WAApplication.instance.showProgressDialog(getActivity(), false, null);
			isLoading = false;

			if (resultListView.isRefreshing()) {
				resultListView.onRefreshComplete();
			}

			if (results == null || results.size() == 0) {
				allHasMore = false;
			} else {
				allHasMore = true;
			}

			// count stays 0 when results is null, so the sorting loop is skipped. Items of any
			// other AlbumItem subtype stay only in allResults.
			int count = 0;
			if (results != null) {
				allResults.addAll(results);
				count = allResults.size();
			}
			// sort the combined results into the per-type tabs
			for (int i = 0; i < count; i++) {
				AlbumItem item = allResults.get(i);
				if (item instanceof QingtingRadioResult) {
					radioResults.add(item);
				} else if (item instanceof QingtingAlbumResult) {
					albumResults.add(item);
				} else if (item instanceof QingtingProgramResult) {
					programResults.add(item);
				}
			}

			// With no handler, only the dialog is closed and the list is left as it was.
			if (handler == null) {
				WAApplication.instance.showProgressDialog(getActivity(), false, null);
			} else {
				handler.post(new Runnable() {
					@Override
					public void run() {
						SearchResultAdapter adapter = getResultAdapter();

						if (adapter != null) {
							List<AlbumItem> results = allResults;
							if (results == null || results.size() <= 0) {

								emptyHintView.setVisibility(View.VISIBLE);
							}
							// The header tab bar becomes visible with the first answer, even when
							// it is empty; setSearchType(0) selects the ALL row layout in the
							// adapter.
							tabHeaderView.setVisibility(View.VISIBLE);
							adapter.setSearchType(0);
							adapter.setData(results);
							adapter.notifyDataSetChanged();
						}
					}
				});
			}
		}

		@Override
		public void onError(Throwable e) {
			// On failure the list is still shown, with the empty hint only if no earlier combined
			// results exist, and isLoading is cleared so the user can retry.
			WAApplication.instance.showProgressDialog(getActivity(), false, null);
			resultListView.setVisibility(View.VISIBLE);
			searchMessageView.setVisibility(View.GONE);

			if (allResults == null || (allResults != null && allResults.size() <= 0)) {
				emptyHintView.setVisibility(View.VISIBLE);
			}
			isLoading = false;
			allHasMore = false;
			// Any exception from the toast or the adapter update is swallowed. When no adapter
			// exists, the method returns before the refresh-completion step below.
			try {
				WAApplication.instance.showToast(getActivity(), true,
						StringResources.getString("qingtingfm_Search_failed"));

				SearchResultAdapter adapter = getResultAdapter();

				if (adapter == null)
					return;
				adapter.setSearchType(0);
				adapter.setData(allResults);
				adapter.notifyDataSetChanged();
			} catch (Exception e1) {
			}
			if (resultListView.isRefreshing()) {
				resultListView.onRefreshComplete();
			}
		}
	};

	/**
	 * Program-tab results: non-empty pages are appended to programResults. The adapter is then
	 * switched to type 3 with that list, whichever tab is selected.
	 */
	final AlbumApi.SearchCallback programSearchCallback = new AlbumApi.SearchCallback() {
		@Override
		public void onResults(int position, List<AlbumItem> results) {
			isLoading = false;

			if (resultListView.isRefreshing()) {
				resultListView.onRefreshComplete();
			}

			if (results == null || results.size() == 0) {
				programHasMore = false;
			} else {
				// Null or empty results add nothing but still clear programHasMore.
				programResults.addAll(results);
				programHasMore = true;
			}

			if (handler == null) {
				WAApplication.instance.showProgressDialog(getActivity(), false, null);
			} else {
				handler.post(new Runnable() {
					@Override
					public void run() {
						SearchResultAdapter adapter = getResultAdapter();

						if (adapter == null) {
							// The dialog is closed in both branches of the posted runnable.
							WAApplication.instance.showProgressDialog(getActivity(), false, null);
						} else {
							List<AlbumItem> results = programResults;
							tabHeaderView.setVisibility(View.VISIBLE);
							if (results == null || results.size() <= 0) {
								emptyHintView.setVisibility(View.VISIBLE);
							}
							adapter.setSearchType(3);
							adapter.setData(results);
							adapter.notifyDataSetChanged();
							WAApplication.instance.showProgressDialog(getActivity(), false, null);
						}
					}
				});
			}
		}

		// Same failure handling as the combined callback, for the program list and type 3.
		@Override
		public void onError(Throwable e) {
			WAApplication.instance.showProgressDialog(getActivity(), false, null);
			resultListView.setVisibility(View.VISIBLE);
			searchMessageView.setVisibility(View.GONE);

			if (programResults == null || programResults.size() <= 0) {
				emptyHintView.setVisibility(View.VISIBLE);
			}
			isLoading = false;
			programHasMore = false;
			try {
				WAApplication.instance.showToast(getActivity(), true,
						StringResources.getString("qingtingfm_Search_failed"));

				SearchResultAdapter adapter = getResultAdapter();

				if (adapter == null)
					return;
				adapter.setSearchType(3);
				adapter.setData(programResults);
				adapter.notifyDataSetChanged();
			} catch (Exception e1) {
			}
			if (resultListView.isRefreshing()) {
				resultListView.onRefreshComplete();
			}
		}

	};

	/**
	 * Radio-tab counterpart of programSearchCallback, using radioResults and adapter type 1.
	 */
	final AlbumApi.SearchCallback radioSearchCallback = new AlbumApi.SearchCallback() {
		@Override
		public void onResults(int position, List<AlbumItem> results) {
			isLoading = false;

			if (resultListView.isRefreshing()) {
				resultListView.onRefreshComplete();
			}

			if (results == null || results.size() == 0) {
				radioHasMore = false;
			} else {
				radioResults.addAll(results);
				radioHasMore = true;
			}

			if (handler == null) {
				WAApplication.instance.showProgressDialog(getActivity(), false, null);
			} else {
				handler.post(new Runnable() {
					@Override
					public void run() {
						SearchResultAdapter adapter = getResultAdapter();

						if (adapter == null) {
							WAApplication.instance.showProgressDialog(getActivity(), false, null);
						} else {
							List<AlbumItem> results = radioResults;
							tabHeaderView.setVisibility(View.VISIBLE);
							if (results == null || results.size() <= 0) {
								emptyHintView.setVisibility(View.VISIBLE);
							}
							adapter.setSearchType(1);
							adapter.setData(results);
							adapter.notifyDataSetChanged();
							WAApplication.instance.showProgressDialog(getActivity(), false, null);
						}
					}
				});
			}
		}

		// Same failure handling as the combined callback, for the radio list and type 1.
		@Override
		public void onError(Throwable e) {
			WAApplication.instance.showProgressDialog(getActivity(), false, null);
			resultListView.setVisibility(View.VISIBLE);
			searchMessageView.setVisibility(View.GONE);

			if (radioResults == null || (radioResults != null && radioResults.size() <= 0)) {
				emptyHintView.setVisibility(View.VISIBLE);
			}
			isLoading = false;
			radioHasMore = false;
			try {
				WAApplication.instance.showToast(getActivity(), true,
						StringResources.getString("qingtingfm_Search_failed"));

				SearchResultAdapter adapter = getResultAdapter();

				if (adapter == null)
					return;
				adapter.setSearchType(1);
				adapter.setData(radioResults);
				adapter.notifyDataSetChanged();
			} catch (Exception e1) {
			}
			if (resultListView.isRefreshing()) {
				resultListView.onRefreshComplete();
			}
		}
	};

	/**
	 * Album-tab counterpart of programSearchCallback, using albumResults and adapter type 2.
	 */
	final AlbumApi.SearchCallback albumSearchCallback = new AlbumApi.SearchCallback() {
		@Override
		public void onResults(int position, List<AlbumItem> results) {
			isLoading = false;

			if (resultListView.isRefreshing()) {
				resultListView.onRefreshComplete();
			}

			if (results == null || results.size() == 0) {
				albumHasMore = false;
			} else {
				albumResults.addAll(results);
				albumHasMore = true;
			}

			if (handler == null) {
				WAApplication.instance.showProgressDialog(getActivity(), false, null);
			} else {
				handler.post(new Runnable() {
					@Override
					public void run() {
						SearchResultAdapter adapter = getResultAdapter();

						if (adapter == null) {
							WAApplication.instance.showProgressDialog(getActivity(), false, null);
						} else {
							List<AlbumItem> results = albumResults;

							if (results == null || results.size() <= 0) {
								emptyHintView.setVisibility(View.VISIBLE);
							}
							tabHeaderView.setVisibility(View.VISIBLE);
							adapter.setSearchType(2);
							adapter.setData(results);
							adapter.notifyDataSetChanged();
							WAApplication.instance.showProgressDialog(getActivity(), false, null);
						}
					}
				});
			}
		}

		// Same failure handling as the combined callback, for the album list and type 2.
		@Override
		public void onError(Throwable e) {
			WAApplication.instance.showProgressDialog(getActivity(), false, null);
			resultListView.setVisibility(View.VISIBLE);
			searchMessageView.setVisibility(View.GONE);
			if (albumResults == null || (albumResults != null && albumResults.size() <= 0)) {
				emptyHintView.setVisibility(View.VISIBLE);
			}
			isLoading = false;
			albumHasMore = false;
			try {
				WAApplication.instance.showToast(getActivity(), true,
						StringResources.getString("qingtingfm_Search_failed"));

				SearchResultAdapter adapter = getResultAdapter();

				if (adapter == null)
					return;
				adapter.setSearchType(2);
				adapter.setData(albumResults);
				adapter.notifyDataSetChanged();
			} catch (Exception e1) {
			}
			if (resultListView.isRefreshing()) {
				resultListView.onRefreshComplete();
			}
		}

	};

	/**
	 * Builds the adapter whose item clicks decide between playback and detail pages, using
	 * selectedTab and, on the ALL tab, the item's runtime type.
	 */
	private SearchResultAdapter createAdapter() {
		SearchResultAdapter resultAdapter = new SearchResultAdapter(getActivity());
		// The selection listener is an empty anonymous implementation.
		resultAdapter
				.setSelectionListener(new SearchResultAdapter.SelectionListener() {
				});
		resultAdapter
				.setItemClickListener(new SearchResultAdapter.ItemClickListener() {
					@Override
					public void onItemClick(int position, List<AlbumItem> data) {
						if (getResultAdapter() == null)
							return;
						// data is the list the adapter currently shows, so position indexes the
						// tab's own result list.
						final AlbumItem item = data.get(position);
						if (selectedTab == 0) {
							if (item instanceof QingtingRadioResult) {
								// Radio items start playback: the host's play view and a progress
								// dialog appear first, then the station is converted to AlbumInfo
								// and played as a one-item radio queue from index 0.
								prepareLoading();
								AlbumInfo album = QingtingRadioResult
										.toAlbumInfo((QingtingRadioResult) item);

								org.teleal.cling.support.c.a.b.e.PlaylistHeader queue = new org.teleal.cling.support.c.a.b.e.PlaylistHeader();
								queue.listName = "Qingtingfm";
								queue.sourceName = "Qingtingfm";
								queue.searchUrl = "";
								queue.isRadio = true;
								PlaybackService.playQueue(queue,
										Arrays.asList(album), 0,
										new Object[0]);

							} else if (item instanceof QingtingAlbumResult) {
								// Album items open a detail page in R.id.vfrag, and this fragment
								// is hidden beneath it.
								AlbumDetailFragment frag = new AlbumDetailFragment();
								frag.setAlbumItem(item);

								FragmentUtils.addFragment(
										getActivity(),
										R.id.vfrag,
										frag,
										true);
								FragmentUtils.hideFragment(getActivity(),
										QingtingSearchFragment.this);
							} else if (item instanceof QingtingProgramResult) {
								// On the ALL tab a program opens its detail page directly, without
								// fetching detail info first.
								AlbumInfoDetailFragment frag = new AlbumInfoDetailFragment();
								frag.setAlbum(item);
								FragmentUtils.addFragment(
										getActivity(),
										R.id.vfrag,
										frag,
										true);
								FragmentUtils.hideFragment(getActivity(),
										QingtingSearchFragment.this);
							}
						} else if (selectedTab == 1) {
							// The radio tab casts every item to QingtingRadioResult, so
							// radioResults must hold only that type.
							prepareLoading();
							AlbumInfo album = QingtingRadioResult
									.toAlbumInfo((QingtingRadioResult) item);

							org.teleal.cling.support.c.a.b.e.PlaylistHeader queue = new org.teleal.cling.support.c.a.b.e.PlaylistHeader();
							queue.listName = "Qingtingfm";
							queue.sourceName = "Qingtingfm";
							queue.searchUrl = "";
							queue.isRadio = true;
							PlaybackService.playQueue(queue,
									Arrays.asList(album), 0,
									new Object[0]);

						} else if (selectedTab == 2) {
							AlbumDetailFragment frag = new AlbumDetailFragment();
							frag.setAlbumItem(item);

							FragmentUtils.addFragment(
									getActivity(),
									R.id.vfrag,
									frag,
									true);
							FragmentUtils.hideFragment(getActivity(),
									QingtingSearchFragment.this);
						} else if (selectedTab == 3) {
							// On the program tab, detail info is fetched first and the page opens
							// only when it arrives, with the header set from the result. An error
							// leaves the screen as it is.
							AlbumApi.getAlbumDetail(item.id,
									AppConfig.getInstance().getSession().token,
									new AlbumApi.AlbumDetailCallback() {
										@Override
										public void onAlbumLoaded(
												final QingtingDetailInfo result) {
											AlbumInfoDetailFragment frag = new AlbumInfoDetailFragment();
											frag.setAlbum(item);
											frag.setHeaderItem(true, result);
											FragmentUtils
													.addFragment(getActivity(),
															R.id.vfrag,
															frag,
															true);
											FragmentUtils.hideFragment(getActivity(),
													QingtingSearchFragment.this);
										}

										@Override
										public void onError(Throwable e) {

										}
									});
						}

					}
				});
		return resultAdapter;
	}

	/**
	 * ListView wraps the adapter in HeaderViewListAdapter once headers exist, so the wrapped
	 * adapter is returned. The result is null when there is no list or no adapter has been set
	 * yet, and the cast assumes any adapter is a SearchResultAdapter.
	 */
	private SearchResultAdapter getResultAdapter() {
		if (resultListView != null) {
			if (resultListView.getRefreshableView().getAdapter() instanceof HeaderViewListAdapter) {
				return (SearchResultAdapter) ((HeaderViewListAdapter) resultListView
						.getRefreshableView().getAdapter()).getWrappedAdapter();
			} else {
				return (SearchResultAdapter) resultListView
						.getRefreshableView().getAdapter();
			}
		} else {
			return null;
		}
	}

	/**
	 * Shows a stored list without a request: the empty hint follows its size, and tab is passed on
	 * as the adapter's search type.
	 */
	private void showResults(int tab, List<AlbumItem> results) {
		SearchResultAdapter adapter = getResultAdapter();

		if (adapter != null) {
			if (results != null && results.size() > 0)
				emptyHintView.setVisibility(View.GONE);
			else
				emptyHintView.setVisibility(View.VISIBLE);

			adapter.setSearchType(tab);
			adapter.setData(results);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Requires the host activity to be a MusicContentPagersActivity, or the cast throws. The
	 * progress dialog is closed after 5 seconds whatever the playback outcome.
	 */
	private void prepareLoading() {
		((MusicContentPagersActivity) getActivity()).showPlayView(true);
		WAApplication.instance.showProgressDialog(getActivity(), true, getActivity().getString(R.string.pleasewait));
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				WAApplication.instance.showProgressDialog(getActivity(), false, null);
			}
		}, 5000);
	}

	/**
	 * Resets paging state and empties all four lists; the keyword and the adapter's current data
	 * are left for the next search to handle.
	 */
	private void resetResults() {
		allPageOffset = 0;
		radioPageOffset = 0;
		albumPageOffset = 0;
		programPageOffset = 0;
		allHasMore = false;
		radioHasMore = false;
		albumHasMore = false;
		programHasMore = false;
		if (allResults != null) {
			allResults.clear();
		}
		if (radioResults != null) {
			radioResults.clear();
		}
		if (albumResults != null) {
			albumResults.clear();
		}
		if (programResults != null) {
			programResults.clear();
		}
	}

	/**
	 * Observer hook: every event goes to the base class first, and a fragment-hide event also
	 * posts a notifyDataSetChanged so the list redraws when the fragment is hidden or shown again.
	 */
	@Override
	public void update(Observable arg0, Object arg) {
		super.update(arg0, arg);
		if (arg instanceof FragmentEvent) {
			FragmentEvent evt = (FragmentEvent) arg;
			if (evt.getType() == FragmentEventType.TYPE_FRAGMENT_HIDE)
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (resultListView != null) {
							SearchResultAdapter adapter = getResultAdapter();

							if (adapter != null) {
								(adapter).notifyDataSetChanged();
							}
						}
					}
				});
		}
	}
}
