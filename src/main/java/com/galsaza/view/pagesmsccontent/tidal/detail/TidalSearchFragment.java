/*
 * Runs a paged music search with four result tabs (artists, tracks, albums, playlists) over one
 * list whose adapter switches item type by tab. A keyword typed in SearchDialog bumps a generation
 * counter, clears all cached results and starts a request for the selected tab only; the other
 * tabs fetch when first opened. Each tab keeps its own item list plus loaded and total counters,
 * and the loaded count is the offset of the next page. Replies pass through a generation check,
 * update the lists on the calling thread, then post the list refresh through one Handler. The
 * shared loading flag lets only one request run at a time.
 */
package com.galsaza.view.pagesmsccontent.tidal.detail;

import android.content.Context;
import android.content.res.ColorStateList;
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
import android.widget.ImageView;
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
import com.galsaza.adapter.tidal.TidalListAdapter;
import com.galsaza.api.tidal.TidalApi;
import com.galsaza.api.tidal.TidalUrlBuilder;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.PopupEvent;
import com.galsaza.model.entry.KeyValueItem;
import com.galsaza.model.event.FragmentEvent;
import com.galsaza.model.event.FragmentEventType;
import com.galsaza.model.tidal.MusicItem;
import com.galsaza.model.tidal.TidalCategory;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.dialog.SearchDialog;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.tidal.TidalRefreshFragment;
import com.galsaza.view.pagesmsccontent.tidal.artistdetail.ArtistDetailFragment;
import com.galsaza.view.pagesmsccontent.tidal.artistdetail.TidalDetailFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements Observer so update can refresh list rows when a fragment-hide event arrives;
 * everything else comes from the base class.
 */
public class TidalSearchFragment extends TidalRefreshFragment implements Observer {

    private Button backButton = null;
    private TextView titleView = null;
    private TextView emptyHintView = null;

    private Button moreButton = null;

    /**
     * Built in onCreate, so it outlives view rebuilds; its search listener is the only place a new
     * keyword enters the fragment.
     */
    private SearchDialog searchDialog = null;

    /**
     * Both come from the search-box header row that initPageViews adds as the first list header;
     * tapping searchBox opens the dialog.
     */
    private RelativeLayout searchBoxLayout = null;
    private RelativeLayout searchBox = null;
    private Button searchButton = null;

    /**
     * Set only in onCreate and cleared after the first onActivityCreated, so the initial search is
     * tried at most once per instance.
     */
    private boolean pendingInitialQuery = false;

    /**
     * True from the moment a search request is sent until its callback, cancelLoading or onSearch
     * clears it; every searchX method returns at once while it is set.
     */
    private boolean loading = false;
    /**
     * Read by the forCurrentSearch wrappers to drop replies from older searches; volatile makes an
     * increment visible if a callback runs on another thread.
     */
    private volatile int searchGeneration = 0;
    /**
     * Holds the last keyword passed to a searchX method; load-more and tab switches reuse it, and
     * an empty or blank value sends no request.
     */
    private String query = "";

    /**
     * Page size sent with every request and used to compute a clicked track's page offset.
     */
    private final int pageSize = 50;

    /**
     * Pinned tab bar shown over the list once the search-box row scrolls away; its RadioGroup is
     * radioGroup below.
     */
    private LinearLayout tabHostLayout = null;
    private TextView searchMsgView = null;

    /**
     * Every UI update from search callbacks, the progress-dialog timeouts and the clearing of old
     * results run through this handler, bound to the thread that created the fragment;
     * cancelLoading empties its whole queue.
     */
    private Handler handler = new Handler();
    private Resources resources = null;

    /**
     * Second list header, a tab row that scrolls with the results; the callbacks make it visible
     * when results arrive.
     */
    private View headerView = null;
    private LinearLayout headerTabHostLayout = null;
    private RadioGroup headerRadioGroup = null;

    private RadioGroup radioGroup = null;
    private RadioButton artistsRadio = null;
    private RadioButton tracksRadio = null;
    private RadioButton albumsRadio = null;
    private RadioButton playlistsRadio = null;

    /**
     * Index of the shown tab, 0 artists, 1 tracks, 2 albums, 3 playlists; the same numbers serve
     * as the adapter item type and as child indexes in both radio groups.
     */
    private int selectedTab = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog takes the activity, so it must be created after attach, which onCreate
        // guarantees.
        searchDialog = new SearchDialog(getActivity(), "tidal_search");
        pendingInitialQuery = true;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The page view is inflated and wired once per fragment instance and reused afterwards.
        if (pageContentView == null) {
            pageContentView = inflater.inflate(R.layout.frag_tidal_search_main, null);
            initPageViews();
            bindPageListeners();
        } else {
            // A reused view may still sit in the container of an earlier createView; a view can
            // have only one parent, so adding it again without removal would throw.
            if (pageContentView.getParent() != null)
                ((ViewGroup) pageContentView.getParent()).removeView(pageContentView);
        }
        // Runs on every createView, fresh or reused, so theme colors are reapplied each time.
        finishPageSetup();
        return pageContentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // currentAdapter returns null until an adapter is set, so a rebuilt view keeps the
        // existing adapter and its items instead of getting a new empty one.
        if (currentAdapter() == null)
            listView.setAdapter(createAdapter());
        // pendingInitialQuery is set only in onCreate, so the initial search runs once per fragment
        // instance. Later view rebuilds just show the list.
        if (!pendingInitialQuery) {
            listView.setVisibility(View.VISIBLE);
        } else {
            // The search runs only when query already holds non-blank text; otherwise the page
            // waits for the dialog.
            if (query != null && query.trim().length() > 0) {
                query = query.trim();
                searchArtists(query);
            }
            pendingInitialQuery = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing fires the dismiss listener set in bindPageListeners, so
        // FragmentUtils.detachActivity also runs when the fragment pauses with the dialog open.
        if (searchDialog != null && searchDialog.isShowing()) {
            searchDialog.dismiss();
        }
    }

    @Override
    public void initPageViews() {
        // Called once per fragment instance from createView, before bindPageListeners, which
        // relies on every view looked up here being set.
        resources = WAApplication.instance.getResources();
        backButton = (Button) pageContentView.findViewById(R.id.vback);
        titleView = (TextView) pageContentView.findViewById(R.id.vtitle);
        emptyHintView = (TextView) pageContentView.findViewById(R.id.vemptyHint);

        tabHostLayout = (LinearLayout) pageContentView.findViewById(R.id.tabhost_layout);

        radioGroup = (RadioGroup) pageContentView.findViewById(R.id.radiogroup);

        artistsRadio = (RadioButton) pageContentView.findViewById(R.id.radio_one);
        tracksRadio = (RadioButton) pageContentView.findViewById(R.id.radio_two);
        albumsRadio = (RadioButton) pageContentView.findViewById(R.id.radio_three);
        playlistsRadio = (RadioButton) pageContentView.findViewById(R.id.radio_four);

        // Label order matches selectedTab numbering: child 0 artists through child 3 playlists;
        // the header row copy below repeats the same order.
        artistsRadio.setText(StringResources.getString("tidal_Artists").toUpperCase());
        tracksRadio.setText(StringResources.getString("tidal_Tracks").toUpperCase());
        albumsRadio.setText(StringResources.getString("tidal_Albums").toUpperCase());
        playlistsRadio.setText(StringResources.getString("tidal_Playlists").toUpperCase());

        searchMsgView = (TextView) pageContentView.findViewById(R.id.vsearch_msg);

        moreButton = (Button) pageContentView.findViewById(R.id.vmore);
        // The more button starts disabled and invisible; applyTheme only styles its text and
        // background.
        moreButton.setEnabled(false);
        moreButton.setVisibility(View.INVISIBLE);

        emptyHintView.setText(StringResources.getString("tidal_NO_Result"));

        initPageView(pageContentView);
        initContentView(pageContentView);

        // The prompt depends only on whether Wi-Fi is switched on, not on any other network state.
        WifiManager wm = (WifiManager) WAApplication.instance.getSystemService(Context.WIFI_SERVICE);
        if (wm.isWifiEnabled()) {
            // Html.fromHtml turns the br tag into a line break and the font tag into a grey second
            // line.
            String str = String.format("%s <br> %s",
                    StringResources.getString("tidal_Find_your_favorite_music"),
                    "<font color=#999999>" + StringResources.getString("tidal_Search_for_artists_tracks_albums_playlists") + "</font>");
            searchMsgView.setText(Html.fromHtml(str));

            Drawable d = StringResources.getDrawableByName(WAApplication.instance, 0, "icon_available_search_an");
            // Tinting is applied before the null check, so the check below covers both a missing
            // drawable and the tinted result.
            if (AppFlags.tintIcons) {
                d = StringResources.tintDrawable(WAApplication.instance, d, ThemeColors.accentPrimary);
            }
            if (d != null) {
                // setCompoundDrawables draws with the drawable's current bounds, so they are set
                // to its minimum size first; without bounds the icon would not show.
                d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
                searchMsgView.setCompoundDrawables(null, d, null, null);
            }
        } else {
            searchMsgView.setText(
                    StringResources.getString("tidal_Search_isn_t_available_the_phone_isn_t_connect_to_the_Internet"));

            Drawable d = StringResources.getDrawableByName(WAApplication.instance, 0, "icon_not_available_search_an");
            if (AppFlags.tintIcons) {
                d = StringResources.tintDrawable(WAApplication.instance, d, ThemeColors.accentPrimary);
            }
            if (d != null) {
                d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
                searchMsgView.setCompoundDrawables(null, d, null, null);
            }
        }

        // This local shadows the headerView field: it holds the search-box row at list position 0,
        // while the field, assigned below, holds the tab row at position 1.
        View headerView = View.inflate(getActivity(), R.layout.item_ttpod_search_box, null);
        searchBoxLayout = (RelativeLayout) headerView.findViewById(R.id.relayout1);
        searchBox = (RelativeLayout) headerView.findViewById(R.id.vsearch_box);
        searchButton = (Button) headerView.findViewById(R.id.vearch_btn);
        searchButton.setText(StringResources.getString("tidal_Search"));
        // Both header views are added here, before onActivityCreated calls setAdapter. Older Android releases
        // reject addHeaderView after an adapter is set.
        listView.addHeaderView(headerView);
        // Hides the divider drawn after header rows so the search box and tab row join the
        // results.
        listView.setHeaderDividersEnabled(false);

        this.headerView = LayoutInflater.from(getActivity()).inflate(
                R.layout.item_tab_radiogroup_4_radiobtns, null);
        headerTabHostLayout = (LinearLayout) this.headerView.findViewById(R.id.tabhost_layout);
        headerRadioGroup = (RadioGroup) this.headerView.findViewById(R.id.radiogroup);

        ((RadioButton) headerRadioGroup.getChildAt(0)).setText(StringResources.getString("tidal_Artists").toUpperCase());
        ((RadioButton) headerRadioGroup.getChildAt(1)).setText(StringResources.getString("tidal_Tracks").toUpperCase());
        ((RadioButton) headerRadioGroup.getChildAt(2)).setText(StringResources.getString("tidal_Albums").toUpperCase());
        ((RadioButton) headerRadioGroup.getChildAt(3)).setText(StringResources.getString("tidal_Playlists").toUpperCase());

        // The in-list tab row stays hidden until onSearch shows it, so no tabs appear before the
        // first search.
        headerTabHostLayout.setVisibility(View.GONE);

        listView.addHeaderView(this.headerView);
        // The pinned bar also starts hidden; onScrolled toggles it from then on.
        tabHostLayout.setVisibility(View.GONE);

        emptyHintView.setVisibility(View.GONE);

        titleView.setText(StringResources.getString("tidal_Tidal_Search").toUpperCase());
    }

    @Override
    public void bindPageListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back pops the host activity's fragment back stack rather than finishing the
                // activity.
                FragmentUtils.popBackStack(getActivity());
            }
        });

        // The pinned tab bar and the tab bar in the list header mirror each other's selection
        headerRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // onTabChecked compares checkedId with the pinned group's button ids to set
                // selectedTab, then the mirror step checks the button at that index in the other
                // group. CompoundButton.setChecked does nothing on an already checked button, so
                // the two listeners stop after one round.
                onTabChecked(checkedId);
                RadioButton rbt = (RadioButton) radioGroup.getChildAt(selectedTab);
                if (rbt != null) rbt.setChecked(true);
            }
        });
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                onTabChecked(checkedId);
                RadioButton rbt = (RadioButton) headerRadioGroup.getChildAt(selectedTab);
                if (rbt != null) rbt.setChecked(true);
            }
        });

        // A new keyword resets everything before searching, so results from the previous keyword
        // never mix with the new ones.
        searchDialog.setOnSearchListener(new SearchDialog.Listener() {
            @Override
            public void onSearch(PopupEvent event) {
                // From the first search on, the tab row in the list header is visible.
                headerTabHostLayout.setVisibility(View.VISIBLE);

                // Any reply to a request sent before this increment is dropped by its
                // forCurrentSearch wrapper. For example a request sent at generation 3 that
                // answers after the user searches again finds generation 4 and is ignored.
                searchGeneration++;
                // Cleared so the new request is not refused by an earlier one still in flight,
                // whose reply will be discarded anyway.
                loading = false;
                // Zeroes every loaded count and empties every tab list, so the new search starts
                // at offset 0 and other tabs fetch afresh when opened.
                resetResults();

                // Only the selected tab is searched now; the others search on selection because
                // onTabChecked requests data when a tab's list is empty.
                if (selectedTab == 0)
                    searchArtists(event.keyword);
                else if (1 == selectedTab)
                    searchTracks(event.keyword);
                else if (2 == selectedTab)
                    searchAlbums(event.keyword);
                else if (3 == selectedTab)
                    searchPlaylists(event.keyword);
            }
        });

        searchBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is anchored to the tapped search box; attachFragment registers this
                // fragment with the activity until the dismiss listener detaches it.
                searchDialog.show(v);
                FragmentUtils.attachFragment(getActivity(), TidalSearchFragment.this);
            }
        });
        searchDialog.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                FragmentUtils.detachActivity(getActivity());
            }
        });

        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                // Pull-to-refresh ends at once and sends no new request; the current results stay.
                clearPendingRequests();
                pullToRefreshLayout.refreshCompleted();
                TidalListAdapter adapter = currentAdapter();
                if (adapter == null)
                    return;
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                // The indicator is closed before requesting; the callbacks call finishLoadMore
                // again when the reply arrives. The next page starts at the tab's loaded count,
                // and the loading flag drops the request if one is already running.
                pullToRefreshLayout.loadmoreCompleted();
                if (selectedTab == 0)
                    searchArtists(query);
                else if (1 == selectedTab)
                    searchTracks(query);
                else if (2 == selectedTab)
                    searchAlbums(query);
                else if (3 == selectedTab)
                    searchPlaylists(query);
            }
        });

        listView.setOnScrollListener(new AbsScrollListener() {
            @Override
            public void onScrollStopped(AbsListView absListView, int scrollState) {
                TidalListAdapter adapter = currentAdapter();
                if (adapter == null)
                    return;
            }

            @Override
            public void onLoadImage(AbsListView view, int position) {
                // Called for a row position when the scroll listener decides an image should load.
                prefetchImage(position);
            }

            @Override
            public void onScrolled(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                   int totalItemCount) {
                // Position 0 is the search-box header; once it scrolls out (first visible item 1
                // or more) the pinned tab bar replaces the in-list tab row, and scrolling back to
                // the top hides it again.
                if (firstVisibleItem >= 1) {
                    tabHostLayout.setVisibility(View.VISIBLE);
                } else {
                    tabHostLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Looks up the row's icon view by a per-tab id (vicon1 for tab 0 through vicon4 for tab 3);
     * with no adapter, no matching view or a selectedTab outside 0 to 3 it returns early.
     */
    private void prefetchImage(int position) {
        TidalListAdapter adapter = currentAdapter();
        if (adapter == null) {
            return;
        }

        ImageView imageView = null;
        if (selectedTab == 0)
            imageView = findImageViewByTag(listView, position, R.id.vicon1);
        else if (selectedTab == 1)
            imageView = findImageViewByTag(listView, position, R.id.vicon2);
        else if (selectedTab == 2)
            imageView = findImageViewByTag(listView, position, R.id.vicon3);
        else if (selectedTab == 3)
            imageView = findImageViewByTag(listView, position, R.id.vicon4);
        if (imageView == null)
            return;
        AlbumInfo aInfo = null;
        // Any exception from the item lookup or conversion, such as a position outside the item
        // list, is caught and ignored.
        try {
            aInfo = MusicItem.toAlbumInfo(adapter.getItems().get(position));
        } catch (Exception e) {
        }
    }

    /**
     * Switches the shown tab: a tab whose cached list has items is shown directly, while an empty
     * or null list triggers a search with the current query. After a new keyword, for example,
     * opening Albums finds albumItems cleared and requests offset 0. An id matching none of the
     * pinned buttons leaves selectedTab unchanged, and the highlight is still redrawn.
     */
    private void onTabChecked(int checkId) {
        if (checkId == artistsRadio.getId()) {
            selectedTab = 0;
            if (artistItems != null && artistItems.size() > 0)
                showTabItems(selectedTab, artistItems);
            else
                searchArtists(query);
        } else if (checkId == tracksRadio.getId()) {
            selectedTab = 1;
            if (trackItems != null && trackItems.size() > 0)
                showTabItems(selectedTab, trackItems);
            else
                searchTracks(query);
        } else if (checkId == albumsRadio.getId()) {
            selectedTab = 2;
            if (albumItems != null && albumItems.size() > 0)
                showTabItems(selectedTab, albumItems);
            else
                searchAlbums(query);
        } else if (checkId == playlistsRadio.getId()) {
            selectedTab = 3;

            if (playlistItems != null && playlistItems.size() > 0)
                showTabItems(selectedTab, playlistItems);
            else
                searchPlaylists(query);
        }
        // Redraws the highlight on both radio groups for the resulting tab.
        updateTabBackground(selectedTab);
    }

    @Override
    public void finishPageSetup() {
        applyTheme();
    }

    /**
     * Because this runs on every createView, the tab highlight is reset to index 0 whatever
     * selectedTab holds at that moment.
     */
    private void applyTheme() {
        Drawable d = WAApplication.instance.getResources().getDrawable(R.drawable.select_icon_more);
        d = StringResources.wrapDrawable(d);
        // One state list drives both the more button's text and its tinted background; nothing is
        // styled if either the list or the drawable is null.
        ColorStateList csl = StringResources.createColorStateList(ThemeColors.lightIcon, ThemeColors.inactiveGray);
        if (csl != null && d != null) {
            d = StringResources.tintWithColorList(d, csl);
            moreButton.setTextColor(csl);
            moreButton.setBackground(d);
        }

        if (searchBoxLayout != null) {
            searchBoxLayout.setBackgroundColor(ThemeColors.headerBackground);
        }

        // vcontent is looked up on each call instead of being kept in a field.
        RelativeLayout contentLayout = (RelativeLayout) pageContentView.findViewById(R.id.vcontent);
        emptyHintView.setTextColor(ThemeColors.pressedText);
        searchMsgView.setTextColor(ThemeColors.pressedText);

        tabHostLayout.setBackgroundColor(ThemeColors.contentBackground);
        contentLayout.setBackgroundColor(ThemeColors.contentBackground);
        headerTabHostLayout.setBackgroundColor(ThemeColors.contentBackground);

        // Text colors must be set before updateTabBackground so both radio groups show the same
        // states.
        setTabTextColors();
        updateTabBackground(0);
    }

    private void setTabTextColors() {
        // Unchecked buttons get inactiveGray and checked ones activeAccent; the one list is shared
        // by all eight buttons of the two groups.
        ColorStateList textColor = StringResources.createCheckedColorStateList(ThemeColors.inactiveGray, ThemeColors.activeAccent);
        artistsRadio.setTextColor(textColor);
        tracksRadio.setTextColor(textColor);
        albumsRadio.setTextColor(textColor);
        playlistsRadio.setTextColor(textColor);

        ((RadioButton) headerRadioGroup.getChildAt(0)).setTextColor(textColor);
        ((RadioButton) headerRadioGroup.getChildAt(1)).setTextColor(textColor);
        ((RadioButton) headerRadioGroup.getChildAt(2)).setTextColor(textColor);
        ((RadioButton) headerRadioGroup.getChildAt(3)).setTextColor(textColor);
    }

    /**
     * Built lazily by the first updateTabBackground and then reused; the same Drawable instance is
     * set on the highlighted button of both groups.
     */
    Drawable tabDrawable = null;

    /**
     * Clears all eight button backgrounds, then sets the tinted drawable on the pair at index
     * flag; a flag outside 0 to 3 leaves every button without background.
     */
    private void updateTabBackground(int flag) {
        if (tabDrawable == null) {
            tabDrawable = WAApplication.instance.getResources().getDrawable(R.drawable.select_tabs_radiobtn_color);
            tabDrawable = StringResources.wrapDrawable(tabDrawable);
            android.support.v4.graphics.drawable.DrawableCompat.setTint(tabDrawable, ThemeColors.accentPrimary);
        }

        artistsRadio.setBackground(null);
        tracksRadio.setBackground(null);
        albumsRadio.setBackground(null);
        playlistsRadio.setBackground(null);

        ((RadioButton) headerRadioGroup.getChildAt(0)).setBackground(null);
        ((RadioButton) headerRadioGroup.getChildAt(1)).setBackground(null);
        ((RadioButton) headerRadioGroup.getChildAt(2)).setBackground(null);
        ((RadioButton) headerRadioGroup.getChildAt(3)).setBackground(null);

        if (tabDrawable != null) {
            if (flag == 0) {
                artistsRadio.setBackground(tabDrawable);

                ((RadioButton) headerRadioGroup.getChildAt(0)).setBackground(tabDrawable);
            } else if (1 == flag) {
                tracksRadio.setBackground(tabDrawable);

                ((RadioButton) headerRadioGroup.getChildAt(1)).setBackground(tabDrawable);
            } else if (2 == flag) {
                albumsRadio.setBackground(tabDrawable);

                ((RadioButton) headerRadioGroup.getChildAt(2)).setBackground(tabDrawable);
            } else if (3 == flag) {
                playlistsRadio.setBackground(tabDrawable);

                ((RadioButton) headerRadioGroup.getChildAt(3)).setBackground(tabDrawable);
            }
        }
    }

    private void clearPendingRequests() {
    }

    /**
     * Snapshots searchGeneration when the request is sent and forwards a reply only if no new
     * keyword has been searched since; stale replies are dropped entirely, so they change no
     * counters, lists or loading flag.
     */
    private TidalApi.TidalListCallback forCurrentSearch(final TidalApi.TidalListCallback callback) {
        final int generation = searchGeneration;
        return new TidalApi.TidalListCallback() {
            @Override
            public void onSuccess(String url, int total, List<MusicItem> musicItems) {
                if (generation == searchGeneration)
                    callback.onSuccess(url, total, musicItems);
            }

            @Override
            public void onFailure(Throwable e) {
                if (generation == searchGeneration)
                    callback.onFailure(e);
            }
        };
    }

    /**
     * Handles artist pages: counters and the list change on the thread that delivers the reply,
     * and view changes are posted to handler.
     */
    TidalApi.TidalListCallback artistsCallback = new TidalApi.TidalListCallback() {
        @Override
        public void onSuccess(String url, int total, final List<MusicItem> musicItems) {
            // The total is replaced on each reply while the loaded count accumulates. Example:
            // total 120 with pages of 50, 50 and 20 gives loaded 120, so the next searchArtists
            // reaches cancelLoading instead of sending a request.
            artistsTotal = total;
            WAApplication.instance.showProgressDialog(getActivity(), false, null);
            // Cleared here, before the UI post, so a search started from the posted runnable is
            // not refused.
            loading = false;

            finishLoadMore();
            artistsLoaded += (musicItems == null ? 0 : musicItems.size());

            // The first page's list becomes the cached list and later pages are appended to it, so
            // appending needs that first list to be modifiable.
            if (artistItems == null)
                artistItems = musicItems;
            else if (musicItems != null)
                artistItems.addAll(musicItems);

            if (handler == null) {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    TidalListAdapter adapter = currentAdapter();
                    if (adapter == null) {
                        return;
                    }

                    // Another tab is shown: it loads or shows its own list instead.
                    if (selectedTab != 0) {
                        // Another tab became selected while this request ran; the pinned group's
                        // checked id is passed so that tab shows its cache or, since loading is
                        // already false, starts its own search.
                        onTabChecked(radioGroup.getCheckedRadioButtonId());
                        return;
                    }

                    if (artistItems == null || artistItems.size() <= 0) {
                        emptyHintView.setVisibility(View.VISIBLE);
                    } else {
                        emptyHintView.setVisibility(View.GONE);
                    }

                    // Shows the tab row in the list header now that results exist.
                    headerView.setVisibility(View.VISIBLE);

                    // Type 0 tells the adapter to lay rows out as artists before the list is
                    // swapped in.
                    adapter.setItemType(0);
                    adapter.setItems(artistItems);
                    adapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onFailure(Throwable e) {
            WAApplication.instance.showProgressDialog(getActivity(), false, null);
            finishLoadMore();

            if (handler == null) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listView.setVisibility(View.VISIBLE);
                    searchMsgView.setVisibility(View.GONE);

                    // The empty hint shows only when no artist page was ever loaded; earlier pages
                    // stay visible after a failed later page.
                    if (artistItems == null || artistItems.size() <= 0) {
                        emptyHintView.setVisibility(View.VISIBLE);
                    } else {
                        emptyHintView.setVisibility(View.GONE);
                    }

                    loading = false;

                    // Any exception from the toast or the adapter update is caught, so the posted
                    // runnable ends without propagating it.
                    try {
                        WAApplication.instance.showToastMessage(getActivity(), true, StringResources.getString("qingtingfm_Search_failed"));

                        TidalListAdapter adapter = currentAdapter();
                        if (adapter == null) {
                            return;
                        }

                        // Rebinds the adapter to the artist list with type 0, restoring whatever
                        // artist pages were already loaded.
                        adapter.setItemType(0);
                        adapter.setItems(artistItems);
                        adapter.notifyDataSetChanged();
                    } catch (Exception e) {
                    }
                }
            });
        }
    };

    /**
     * Same flow as the artist handler for playlists, with item type 3; this one does not check
     * whether another tab is selected before showing its rows.
     */
    final TidalApi.TidalListCallback playlistsCallback = new TidalApi.TidalListCallback() {
        @Override
        public void onSuccess(String url, int total, final List<MusicItem> musicItems) {
            WAApplication.instance.showProgressDialog(getActivity(), false, null);
            loading = false;

            finishLoadMore();
            playlistsTotal = total;
            // A null page counts as zero items and leaves the cached list as it was.
            playlistsLoaded += (musicItems != null ? musicItems.size() : 0);

            if (playlistItems == null)
                playlistItems = musicItems;
            else if (musicItems != null)
                playlistItems.addAll(musicItems);

            if (handler == null) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    TidalListAdapter adapter = currentAdapter();
                    if (adapter == null) {
                        return;
                    }

                    List<MusicItem> items = TidalSearchFragment.this.playlistItems;
                    headerView.setVisibility(View.VISIBLE);

                    if (items == null || items.size() <= 0) {
                        emptyHintView.setVisibility(View.VISIBLE);
                    } else {
                        emptyHintView.setVisibility(View.GONE);
                    }

                    adapter.setItemType(3);
                    adapter.setItems(items);
                    adapter.notifyDataSetChanged();
                }
            });
        }

        // On failure loading is reset only inside the posted runnable, so a search attempted
        // before that runs is still refused.
        @Override
        public void onFailure(Throwable e) {
            WAApplication.instance.showProgressDialog(getActivity(), false, null);

            if (handler == null) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listView.setVisibility(View.VISIBLE);
                    searchMsgView.setVisibility(View.GONE);

                    finishLoadMore();

                    // The hint is shown when nothing is cached but is not hidden here when items
                    // exist.
                    if (playlistItems == null || playlistItems.size() <= 0) {
                        emptyHintView.setVisibility(View.VISIBLE);
                    }

                    loading = false;

                    try {
                        WAApplication.instance.showToastMessage(getActivity(), true, StringResources.getString("qingtingfm_Search_failed"));

                        TidalListAdapter adapter = currentAdapter();
                        if (adapter == null) {
                            return;
                        }

                        adapter.setItemType(3);
                        adapter.setItems(playlistItems);
                        adapter.notifyDataSetChanged();
                    } catch (Exception exception) {
                    }
                }
            });
        }
    };

    /**
     * Tracks handler, item type 1; like the playlist handler it shows its rows whatever tab is
     * selected.
     */
    final TidalApi.TidalListCallback tracksCallback = new TidalApi.TidalListCallback() {
        @Override
        public void onSuccess(String url, int total, final List<MusicItem> musicItems) {
            WAApplication.instance.showProgressDialog(getActivity(), false, null);
            loading = false;

            finishLoadMore();
            tracksTotal = total;
            // Example: with pageSize 50 a second reply of 50 items brings tracksLoaded to 100, the
            // offset of the third page.
            tracksLoaded += (musicItems != null ? musicItems.size() : 0);

            if (trackItems == null)
                trackItems = musicItems;
            else if (musicItems != null)
                trackItems.addAll(musicItems);

            if (handler == null) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    TidalListAdapter adapter = currentAdapter();
                    if (adapter == null)
                        return;

                    List<MusicItem> items = TidalSearchFragment.this.trackItems;
                    headerView.setVisibility(View.VISIBLE);
                    if (items == null || items.size() <= 0) {
                        emptyHintView.setVisibility(View.VISIBLE);
                    } else {
                        emptyHintView.setVisibility(View.GONE);
                    }
                    adapter.setItemType(1);
                    adapter.setItems(items);
                    adapter.notifyDataSetChanged();

                    // The progress dialog is hidden once more after the rows are bound, besides
                    // the call at the top of onSuccess.
                    WAApplication.instance.showProgressDialog(getActivity(), false, null);
                }
            });
        }

        @Override
        public void onFailure(Throwable e) {
            WAApplication.instance.showProgressDialog(getActivity(), false, null);

            if (handler == null) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listView.setVisibility(View.VISIBLE);
                    searchMsgView.setVisibility(View.GONE);
                    // finishLoadMore runs on the posting thread here, unlike the artist failure
                    // path which calls it directly.
                    finishLoadMore();

                    if (trackItems == null || trackItems.size() <= 0) {
                        emptyHintView.setVisibility(View.VISIBLE);
                    }
                    loading = false;
                    try {
                        WAApplication.instance.showToastMessage(getActivity(), true, StringResources.getString("qingtingfm_Search_failed"));

                        TidalListAdapter adapter = currentAdapter();
                        if (adapter == null)
                            return;

                        adapter.setItemType(1);
                        adapter.setItems(trackItems);
                        adapter.notifyDataSetChanged();
                    } catch (Exception exception) {
                    }
                }
            });
        }
    };

    /**
     * Albums handler, item type 2; the empty-hint check runs before the header row is shown, the
     * reverse of the track handler.
     */
    final TidalApi.TidalListCallback albumsCallback = new TidalApi.TidalListCallback() {
        @Override
        public void onSuccess(String url, int total, final List<MusicItem> musicItems) {
            WAApplication.instance.showProgressDialog(getActivity(), false, null);
            loading = false;

            finishLoadMore();
            albumsTotal = total;
            albumsLoaded += (musicItems != null ? musicItems.size() : 0);

            if (albumItems == null)
                albumItems = musicItems;
            else if (musicItems != null)
                albumItems.addAll(musicItems);

            if (handler == null) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    TidalListAdapter adapter = currentAdapter();
                    if (adapter == null) {
                        return;
                    }

                    List<MusicItem> items = TidalSearchFragment.this.albumItems;
                    if (items == null || items.size() <= 0) {
                        emptyHintView.setVisibility(View.VISIBLE);
                    } else {
                        emptyHintView.setVisibility(View.GONE);
                    }

                    headerView.setVisibility(View.VISIBLE);
                    adapter.setItemType(2);
                    adapter.setItems(items);
                    adapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onFailure(Throwable e) {
            WAApplication.instance.showProgressDialog(getActivity(), false, null);

            if (handler == null) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Loaded count is left unchanged, so a retry repeats the failed album page's
                    // offset.
                    finishLoadMore();
                    listView.setVisibility(View.VISIBLE);
                    searchMsgView.setVisibility(View.GONE);

                    if (albumItems == null || albumItems.size() <= 0)
                        emptyHintView.setVisibility(View.VISIBLE);
                    loading = false;

                    try {
                        WAApplication.instance.showToastMessage(getActivity(), true, StringResources.getString("qingtingfm_Search_failed"));

                        TidalListAdapter adapter = currentAdapter();
                        if (adapter == null) {
                            return;
                        }

                        adapter.setItemType(2);
                        adapter.setItems(albumItems);
                        adapter.notifyDataSetChanged();
                    } catch (Exception exception) {
                    }
                }
            });
        }
    };

    /**
     * Requests the next artist page for query. A running request makes it return at once; a blank
     * query only schedules finishLoadMore; a fully loaded list ends through cancelLoading;
     * otherwise one request is sent with offset artistsLoaded and limit pageSize.
     */
    private void searchArtists(String query) {
        if (loading)
            return;

        clearPendingRequests();

        // A different keyword replaces this.query and posts a clear of the adapter's current
        // items; counters and cached lists are reset only by resetResults, which onSearch calls
        // before this.
        if (!query.equals(this.query)) {
            this.query = query;
            if (handler == null) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listView != null) {
                        TidalListAdapter adapter = currentAdapter();
                        if (adapter == null) {
                            return;
                        }
                        if (adapter.getItems() != null) {
                            adapter.getItems().clear();
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }

        // The blank check uses the stored query, so a blank keyword sends nothing and leaves
        // loading false; finishLoadMore after 100 ms closes any load-more indicator.
        if (this.query.trim().length() == 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finishLoadMore();
                }
            }, 100);
            return;
        }
        // Set only after the blank check, so a blank query never blocks later searches.
        loading = true;

        listView.setVisibility(View.VISIBLE);
        searchMsgView.setVisibility(View.GONE);

        String msg = StringResources.getString("tidal_Loading____");
        // The progress dialog is shown for the request and a 15000 ms timer hides it even if no
        // reply comes; cancelLoading removes that timer along with everything else queued on
        // handler.
        WAApplication.instance.showProgressDialog(getActivity(), true, msg);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
            }
        }, 15000);

        // Everything has been loaded already
        if (artistsTotal == artistsLoaded && artistsTotal != 0) {
            cancelLoading();
        } else {
            // Offset equals pages already loaded. Example: after one full page artistsLoaded is
            // 50, so the request asks for items 50 to 99.
            TidalApi.searchArtists(this.query, "artists", "160x107", this.artistsLoaded, pageSize, forCurrentSearch(artistsCallback));
        }
    }

    /**
     * Same steps as searchArtists for tracks, except the empty hint is hidden first, even when the
     * call is then refused because a request is running.
     */
    private void searchTracks(String query) {
        emptyHintView.setVisibility(View.GONE);
        if (loading)
            return;

        clearPendingRequests();
        if (!query.equals(this.query)) {
            this.query = query;
            if (handler == null) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listView != null) {
                        TidalListAdapter adapter = currentAdapter();
                        if (adapter == null) {
                            return;
                        }
                        if (adapter.getItems() != null) {
                            adapter.getItems().clear();
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
        if (this.query.trim().length() == 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finishLoadMore();
                }
            }, 100);
            return;
        }

        loading = true;

        listView.setVisibility(View.VISIBLE);
        searchMsgView.setVisibility(View.GONE);

        String msg = StringResources.getString("tidal_Loading____");
        WAApplication.instance.showProgressDialog(getActivity(), true, msg);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
            }
        }, 15000);

        if (tracksTotal == tracksLoaded && tracksTotal != 0) {
            cancelLoading();
        } else {
            // Offset is tracksLoaded and the reply goes to tracksCallback through the generation
            // filter.
            TidalApi.searchTracks(this.query, "tracks", "320x320", this.tracksLoaded, pageSize, forCurrentSearch(tracksCallback));
        }
    }

    /**
     * Album variant of the same paging flow, keyed on albumsLoaded and albumsTotal.
     */
    private void searchAlbums(String query) {
        emptyHintView.setVisibility(View.GONE);
        if (loading)
            return;

        clearPendingRequests();
        if (!query.equals(this.query)) {
            this.query = query;
            if (handler == null) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listView != null) {
                        TidalListAdapter adapter = currentAdapter();
                        if (adapter == null) {
                            return;
                        }
                        if (adapter.getItems() != null) {
                            adapter.getItems().clear();
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
        if (this.query.trim().length() == 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finishLoadMore();
                }
            }, 100);
            return;
        }

        loading = true;

        listView.setVisibility(View.VISIBLE);
        searchMsgView.setVisibility(View.GONE);

        String msg = StringResources.getString("tidal_Loading____");
        WAApplication.instance.showProgressDialog(getActivity(), true, msg);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
            }
        }, 15000);

        if (albumsTotal == albumsLoaded && albumsTotal != 0) {
            cancelLoading();
        } else {
            TidalApi.searchAlbums(this.query, "albums", "320x320", this.albumsLoaded, pageSize, forCurrentSearch(albumsCallback));
        }
    }

    /**
     * Playlist variant of the same paging flow, keyed on playlistsLoaded and playlistsTotal.
     */
    private void searchPlaylists(String query) {
        emptyHintView.setVisibility(View.GONE);
        if (loading)
            return;

        clearPendingRequests();
        if (!query.equals(this.query)) {
            this.query = query;
            if (handler == null) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listView != null) {
                        TidalListAdapter adapter = currentAdapter();
                        if (adapter == null) {
                            return;
                        }
                        if (adapter.getItems() != null) {
                            adapter.getItems().clear();
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
        if (this.query.trim().length() == 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finishLoadMore();
                }
            }, 100);
            return;
        }

        loading = true;

        listView.setVisibility(View.VISIBLE);
        searchMsgView.setVisibility(View.GONE);

        String msg = StringResources.getString("tidal_Loading____");
        WAApplication.instance.showProgressDialog(getActivity(), true, msg);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
            }
        }, 15000);

        if (playlistsTotal == playlistsLoaded && playlistsTotal != 0) {
            cancelLoading();
        } else {
            TidalApi.searchPlaylists(this.query, "playlists", "160x107", this.playlistsLoaded, pageSize, forCurrentSearch(playlistsCallback));
        }
    }

    /**
     * Ends a search without sending a request, used when a tab already holds every item.
     */
    private void cancelLoading() {
        if (handler == null) {
            WAApplication.instance.showProgressDialog(getActivity(), false, null);
            finishLoadMore();
            return;
        }
        // Removes every queued runnable and message on handler, including the 15000 ms progress
        // timer and any list update a callback has posted but not yet run.
        handler.removeCallbacksAndMessages(null);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Loading is cleared only when this posted runnable runs, so searches attempted
                // before then are still refused.
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
                loading = false;
                finishLoadMore();
            }
        });
    }

    /**
     * Builds the list adapter with click handling per tab; it is created once, in
     * onActivityCreated, and reused across view rebuilds.
     */
    private TidalListAdapter createAdapter() {
        TidalListAdapter tidalListAdapter = new TidalListAdapter(getActivity());
        // isAlarmMode comes from the base class and also decides below whether a track click plays
        // or is handed to the alarm screen.
        tidalListAdapter.setAlarmMode(isAlarmMode);
        tidalListAdapter.setOnItemClickListener(new TidalListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, List<MusicItem> items) {
                TidalListAdapter adapter = currentAdapter();
                if (adapter == null) {
                    return;
                }
                // items is the list the adapter passes in and position indexes it.
                MusicItem info = items.get(position);
                if (selectedTab == 0) {
                    ArtistDetailFragment frag = new ArtistDetailFragment();
                    TidalCategory category = new TidalCategory();
                    category.name = info.title;
                    // The artist id is passed as the category path in text form.
                    category.path = "" + info.id;
                    frag.setArtist(category, "artists");
                    FragmentUtils.addFragment(getActivity(), R.id.vfrag, frag, true);
                    // The search fragment stays registered with the activity while the detail
                    // fragment is on top.
                    FragmentUtils.attachFragment(getActivity(), TidalSearchFragment.this);
                } else if (selectedTab == 1) {
                    // Items that MusicItem.toAlbumInfo turns into null are left out of the play
                    // list.
                    List<AlbumInfo> albumInfos = new ArrayList<>();

                    int count = items.size();
                    for (int i = 0; i < count; ++i) {
                        AlbumInfo albumInfo = MusicItem.toAlbumInfo(items.get(i));
                        if (albumInfo != null) {
                            albumInfos.add(albumInfo);
                        }
                    }
                    AlbumInfo albumInfo = MusicItem.toAlbumInfo(info);

                    // Offset of the result page that holds the clicked track
                    int offset = (position / pageSize) * pageSize;
                    // Example: a click at position 123 with pageSize 50 gives 123 / 50 = 2 and
                    // offset 100, so the URI names the page holding items 100 to 149.
                    String uri = TidalUrlBuilder.buildSearchTracksUri(query, offset, pageSize);

                    org.teleal.cling.support.c.a.b.e.PlaylistHeader didlItem = new org.teleal.cling.support.c.a.b.e.PlaylistHeader();
                    // The play list is titled with the clicked track's title and carries the page
                    // URI as its search URL.
                    didlItem.listName = albumInfo.title;
                    didlItem.sourceName = "Tidal";
                    didlItem.searchUrl = uri;
                    didlItem.isRadio = false;
                    if (isAlarmMode) {
                        // In alarm mode the selection goes to the alarm screen instead of starting
                        // playback.
                        addToAlarm(didlItem, position);
                    } else {
                        // Playback gets every converted track with position as the start index,
                        // then the playing view and a short progress dialog are shown.
                        PlaybackService.play(didlItem, albumInfos, position);
                        showPlaybackLoading();
                    }
                } else if (selectedTab == 2) {
                    TidalDetailFragment frag = new TidalDetailFragment();
                    // Albums are converted to an album item before being handed to the detail
                    // fragment, while playlists pass the MusicItem directly with a different last
                    // flag.
                    frag.setData(MusicItem.toAlbumItem(info), "albums", false, true);
                    FragmentUtils.addFragment(getActivity(), R.id.vfrag, frag, true);
                    FragmentUtils.attachFragment(getActivity(), TidalSearchFragment.this);
                } else if (selectedTab == 3) {
                    TidalDetailFragment frag = new TidalDetailFragment();
                    frag.setData(info, "playlists", false, false);
                    FragmentUtils.addFragment(getActivity(), R.id.vfrag, frag, true);
                    FragmentUtils.attachFragment(getActivity(), TidalSearchFragment.this);
                }
            }
        });

        tidalListAdapter.setOnItemLongClickListener(new TidalListAdapter.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(int position, List<MusicItem> items) {
                // Long press opens the options menu for the whole list converted to AlbumInfo; an
                // empty or null list does nothing.
                if (items != null && items.size() > 0) {
                    int count = items.size();
                    List<AlbumInfo> albumInfos = new ArrayList<>();
                    for (int i = 0; i < count; ++i) {
                        AlbumInfo albumInfo = MusicItem.toAlbumInfo(items.get(i));
                        if (albumInfo != null) {
                            albumInfos.add(albumInfo);
                        }
                    }

                    showSongList(albumInfos, position);

                    // The option calls run in this order: option 0 is disabled before loadOptions,
                    // and options 5, 6 and 7 are enabled and option 3 refreshed after it, before
                    // the menu opens anchored to the list.
                    setOption0Enabled(false);
                    loadOptions();
                    setOption6Enabled(true);
                    setOption5Enabled(true);
                    setOption7Enabled(true);
                    refreshOption3();

                    showOptions(listView);
                }
            }
        });
        return tidalListAdapter;
    }

    /**
     * Hands the clicked track to the alarm screen as a preset holding the page search URL and a
     * one-based start index. The host activity must be AlarmMusicSelectActivity or the cast
     * throws.
     */
    private void addToAlarm(final org.teleal.cling.support.c.a.b.e.PlaylistHeader mediaInfo, int position) {
        org.teleal.cling.support.c.a.e.PresetResource resource = new org.teleal.cling.support.c.a.e.PresetResource();
        resource.searchUrl = mediaInfo.searchUrl;
        // One-based: position 0 becomes start index 1, position 123 becomes 124.
        resource.startIndex = position + 1;
        KeyValueItem keyValueItem = new KeyValueItem("Tidal", resource);
        keyValueItem.setLabel(mediaInfo.listName);
        ((AlarmMusicSelectActivity) getActivity()).onMusicItemSelected(keyValueItem);
    }

    /**
     * ListView wraps its adapter in HeaderViewListAdapter when header views exist, so the wrapped
     * adapter is unwrapped here. Before any adapter is set getAdapter returns null and so does
     * this method; with no listView it also returns null.
     */
    private TidalListAdapter currentAdapter() {
        if (listView == null)
            return null;
        TidalListAdapter adapter = listView.getAdapter() instanceof HeaderViewListAdapter
                ? (TidalListAdapter) ((HeaderViewListAdapter) listView.getAdapter())
                .getWrappedAdapter()
                : (TidalListAdapter) listView.getAdapter();
        return adapter;
    }

    /**
     * Shows a cached tab list without a request, setting the item type first so rows use that
     * tab's layout.
     */
    private void showTabItems(int type, List<MusicItem> items) {
        TidalListAdapter adapter = currentAdapter();
        if (adapter == null) {
            return;
        }

        if (items == null || items.size() <= 0) {
            emptyHintView.setVisibility(View.VISIBLE);
        } else {
            emptyHintView.setVisibility(View.GONE);
        }

        adapter.setItemType(type);

        adapter.setItems(items);

        adapter.notifyDataSetChanged();
    }

    /**
     * The host activity must be MusicContentPagersActivity for the cast to work; the progress
     * dialog is hidden by a 5000 ms timer, which cancelLoading would also remove.
     */
    private void showPlaybackLoading() {
        ((MusicContentPagersActivity) getActivity()).showPlayingView(true);
        WAApplication.instance.showProgressDialog(getActivity(), true, StringResources.getString("tidal_Loading____"));
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
            }
        }, 5000);
    }

    /**
     * Prepares for a new keyword: loaded counts go to zero so the next request starts at offset 0,
     * while totals are kept until the next reply replaces them.
     */
    private void resetResults() {
        artistsLoaded = 0;
        tracksLoaded = 0;
        albumsLoaded = 0;
        playlistsLoaded = 0;

        // Cached lists are emptied in place rather than set to null, so later pages are appended
        // to the same list objects.
        if (artistItems != null)
            artistItems.clear();
        if (trackItems != null)
            trackItems.clear();
        if (albumItems != null)
            albumItems.clear();
        if (playlistItems != null)
            playlistItems.clear();

        // The adapter's own item list is cleared too and the list redrawn, so old rows vanish
        // before new results arrive.
        if (listView != null) {
            TidalListAdapter adapter = currentAdapter();
            if (adapter != null) {
                if (adapter.getItems() != null) {
                    adapter.getItems().clear();
                }
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Per-tab paging state: each total is the value from that tab's latest reply and each loaded
     * count is the sum of received page sizes, used as the next request offset.
     */
    private int artistsTotal = 0;
    private int artistsLoaded = 0;
    private int tracksTotal = 0;
    private int tracksLoaded = 0;
    private int albumsTotal = 0;
    private int albumsLoaded = 0;
    private int playlistsTotal = 0;
    private int playlistsLoaded = 0;

    /**
     * Per-tab result caches, null until a tab's first reply; onTabChecked shows a non-empty cache
     * without a new request.
     */
    private List<MusicItem> artistItems = null;
    private List<MusicItem> trackItems = null;
    private List<MusicItem> albumItems = null;
    private List<MusicItem> playlistItems = null;


    @Override
    public void update(Observable observable, Object data) {
        // The base class handles the event first; here only fragment-hide events matter.
        super.update(observable, data);
        if (data instanceof FragmentEvent
                && ((FragmentEvent) data).getType() == FragmentEventType.TYPE_FRAGMENT_HIDE) {
            // On a hide event the rows are redrawn on handler so they reflect any state changed
            // while another fragment was on top.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listView == null) {
                        return;
                    }
                    TidalListAdapter adapter = currentAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Pairs with the attachFragment calls made when the dialog opens or a detail fragment is
        // pushed.
        FragmentUtils.detachActivity(getActivity());
    }
}
