/*
 * Shows up to three tabs of tracks from a discovery category list, loading each tab in pages of 50
 * and keeping each tab's tracks, loaded count and reported total in its own fields. setSource must
 * run before the view is built, because initPageViews labels the tabs from the filtered list and
 * itemCount. onActivityCreated, pull-up load-more and tab switches all go through loadTracks,
 * which allows one request at a time. loadCallback files the results under the tab that made the
 * request, and loadMissedTab then loads a tab that was chosen while that request was running.
 * Tapping a track builds a playlist from the shown tracks and starts playback.
 */
package com.galsaza.view.pagesmsccontent.tidal.discovery;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pulltolist.pulltorefresh.PullToRefreshLayout;
import com.skin.StringResources;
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
import app.core.ThemeColors;
import org.teleal.cling.support.c.a.b.e.PlaylistHeader;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class TidalTracksFragment2 extends TidalRefreshFragment implements Observer {

    private Button backButton = null;
    private Button moreButton = null;
    private TextView titleView = null;
    private Handler handler = new Handler();

    private RadioGroup tabGroup = null;
    private RadioButton tabOne = null;
    private RadioButton tabTwo = null;
    private RadioButton tabThree = null;
    private LinearLayout tabLayout;
    /**
     * Number of tabs kept by setSource; it decides how many tab buttons get labels and whether the
     * tab bar is shown.
     */
    public int itemCount = 0;
    /**
     * Index (0 to 2) of the tab the user is looking at; it picks which list, counter and category
     * path are used.
     */
    private int currentTab = 0;

    private TrackListAdapter3 adapter = null;

    private String title = "";
    private String type = "";
    private List<TidalCategory> tabs = null;
    private Resources resources = null;
    /**
     * Per-tab caches of loaded tracks. The first response is stored as given and later pages are
     * appended to it, so switching back to a tab shows it without a new request.
     */
    private List<MusicItem> firstTabTracks = null;
    private List<MusicItem> secondTabTracks = null;
    private List<MusicItem> thirdTabTracks = null;
    /**
     * Set while a request is in flight; loadTracks ignores new calls until the callback, a failure
     * or finishLoading clears it.
     */
    private boolean loading = false;
    /**
     * Tab that was current when the running request started, so a late response is stored under
     * the right tab even if the user has switched.
     */
    private int requestTab = 0;
    /**
     * Pending task that hides the progress dialog if no response arrives; it is replaced on each
     * load.
     */
    private Runnable progressTimeout = null;

    /**
     * For each tab, Page holds the total reported by the last response and Count holds how many
     * tracks have been loaded, which is also the offset of the next page.
     */
    private int firstTabPage = 0;
    private int firstTabCount = 0;
    private int secondTabPage = 0;
    private int secondTabCount = 0;
    private int thirdTabPage = 0;
    private int thirdTabCount = 0;

    /**
     * When type is "tracks", only categories with hasTracks are kept; any other type leaves
     * an empty tab list. Null or empty input leaves tabs and itemCount unchanged, so
     * onActivityCreated shows the empty view.
     */
    public void setSource(List<TidalCategory> tabs, String pageTitle, String Type) {
        // Title and type are kept even when the list is empty.
        title = pageTitle;
        type = Type;
        if (tabs != null && tabs.size() > 0) {
            int count = tabs.size();
            // The filtered list is a new list, so the caller's list is not changed.
            this.tabs = new ArrayList<>();

            for (int i = 0; i < count; i++) {
                TidalCategory category = tabs.get(i);
                if (type.equals("tracks") && category.hasTracks)
                    this.tabs.add(category);
            }
            // Can be 0 even for non-empty input if no category matches, in which case
            // onActivityCreated shows the empty view.
            itemCount = this.tabs.size();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across view re-creation, so cached tabs survive; on reuse it
        // is removed from its old parent because a view can only have one parent.
        if (pageContentView == null) {
            pageContentView = inflater.inflate(R.layout.frag_tidal_whatsnew_listview_tracks, null);
        } else {
            if (pageContentView.getParent() != null) {
                ((ViewGroup) pageContentView.getParent()).removeView(pageContentView);
            }
        }
        // Order matters: bindPageListeners uses the buttons and adapter set up by initPageViews, and
        // finishPageSetup styles the tab views found there.
        initPageViews();
        bindPageListeners();
        finishPageSetup();
        return pageContentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts at the tab's loaded count, which is 0 on first show, so the first page is
        // requested from offset 0.
        if (tabs != null && tabs.size() > 0)
            loadTracks(tabs.get(currentTab).path, type, currentTabCount());
        else setEmptyLayoutShown(true);
    }

    @Override
    public void initPageViews() {
        // Looks up the header and tab views, labels and shows or hides the tabs, then creates the
        // adapter and fills it from the current tab's cache if the view is being rebuilt.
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
        // Only the first three categories get a label; any beyond that have no tab.
        for (int i = 0; i < itemCount; i++) {
            String name = tabs.get(i).name;
            if (i == 0)
                tabOne.setText(name);
            else if (i == 1)
                tabTwo.setText(name);
            else if (i == 2)
                tabThree.setText(name);
        }
        // The second tab stays visible even with one category, but the whole bar is hidden when
        // itemCount is 0 or 1.
        tabThree.setVisibility(itemCount > 2 ? View.VISIBLE : View.GONE);
        if (itemCount <= 1)
            hideTabLayout();
        initContentView(pageContentView);
        titleView.setText(title.toUpperCase());
        if (itemCount <= 1)
            tabLayout.setVisibility(View.GONE);
        setEmptyText(pageContentView, StringResources.getString("tidal_NO_Result"));
        setEmptyLayoutShown(false);
        // The adapter must exist before bindPageListeners, which registers track and more-button
        // listeners on it.
        adapter = new TrackListAdapter3(getActivity(),-1);
        adapter.setShowMoreButton(true);
        listView.setAdapter(adapter);
        List<MusicItem> cached = currentTab == 0 ? firstTabTracks
                : currentTab == 1 ? secondTabTracks : thirdTabTracks;
        if (cached != null && cached.size() > 0)
            adapter.setTracks(cached);

    }

    @Override
    public void bindPageListeners() {
        moreButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);

        // Pull-down only ends the refresh animation; pull-up asks for the next page of the current
        // tab.
        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                resetRefresh();
                pullToRefreshLayout.refreshCompleted();
                if (adapter != null)
                    adapter.setRefreshing(false);
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                pullToRefreshLayout.loadmoreCompleted();
                // Guards against no tabs or a current tab with no category, e.g. tabs has 2
                // entries and currentTab is 2.
                if (tabs == null || tabs.size() <= currentTab)
                    return;
                // The tab's loaded count is the offset: after 50 tracks the next request starts at
                // 50.
                if (currentTab == 0)
                    loadTracks(tabs.get(0).path, type, firstTabCount);
                else if (currentTab == 1)
                    loadTracks(tabs.get(1).path, type, secondTabCount);
                else if (currentTab == 2)
                    loadTracks(tabs.get(2).path, type, thirdTabCount);
            }
        });

        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int id) {
                // currentTab must be set before loadTracks, because loadTracks chooses the tab's
                // counters by currentTab and records it for the callback. A tab with cached
                // tracks is shown without a request; otherwise loading starts from offset 0.
                if (id == tabOne.getId()) {
                    currentTab = 0;
                    if (firstTabTracks != null && firstTabTracks.size() > 0)
                        showTracks(firstTabTracks);
                    else loadTracks(tabs.get(0).path, type, 0);
                }
                else if (id == tabTwo.getId()) {
                    currentTab = 1;
                    if (secondTabTracks != null && secondTabTracks.size() > 0)
                        showTracks(secondTabTracks);
                    else loadTracks(tabs.get(1).path, type, 0);
                }
                else if (id == tabThree.getId()) {
                    currentTab = 2;
                    if (thirdTabTracks != null && thirdTabTracks.size() > 0)
                        showTracks(thirdTabTracks);
                    else loadTracks(tabs.get(2).path, type, 0);
                }
                updateTabBackground(currentTab);
            }
        });

        // Tapping a track converts every shown item to AlbumInfo, skipping those that convert to
        // null, and plays the list starting at the tapped position.
        adapter.setOnTrackClickListener(new TrackListAdapter3.TrackClickListener() {
            @Override
            public void onTrackClick(int position) {
                List<MusicItem> beans = adapter.getTracks();
                if (beans != null && beans.size() > 0) {
                    int count = beans.size();
                    List<AlbumInfo> albums = new ArrayList<>();
                    for (int i = 0; i < count; i++) {
                        AlbumInfo info = MusicItem.toAlbumInfo(beans.get(i));
                        if (info != null)
                            albums.add(info);
                    }
                    // The play URL uses the id and loaded count of the tab that is showing.
                    String playUrl = TidalUrlBuilder.build
                            ("discovery", tabs.get(currentTab).path,
                                    type, currentTabCount(), 50);
                    // The header carries the list name, source and URL along with the albums to
                    // playTracks; the play view is then shown by the hosting activity, which must
                    // be a MusicContentPagersActivity.
                    PlaylistHeader item = new PlaylistHeader();
                    item.listName = title;
                    item.sourceName = "Tidal";
                    item.searchUrl = playUrl;
                    item.isRadio = false;
                    PlaybackService.playTracks
                            (item, albums, position);
                    ((MusicContentPagersActivity) getActivity()).showPlayView(true);
                }
            }
        });

        // The more button on a row opens the option menu for the row's tracks, with option 0
        // turned off and options 4, 5 and 6 turned on.
        adapter.setOnMoreClickListener(new TrackListAdapter3.TrackDataListener() {
            @Override
            public void onMoreClick(int offset, List<MusicItem> beans) {
                if (beans != null && beans.size() > 0) {
                    int count = beans.size();
                    List<AlbumInfo> albums = new ArrayList<>();
                    for (int i = 0; i < count; i++) {
                        AlbumInfo info = MusicItem.toAlbumInfo(beans.get(i));
                        if (info != null)
                            albums.add(info);
                    }
                    showSongList(albums, offset);
                    setOption0Enabled(false);
                    loadOptions();
                    setOption5Enabled(true);
                    setOption6Enabled(true);
                    setOption4Enabled(true);
                    showOptions(listView);
                }
            }
        });
    }

    @Override
    public void finishPageSetup() {
        applyTheme();

    }

    /**
     * The tinted highlight drawable is created once and reused; all three tabs are cleared first
     * so only the tab at index keeps it, and an index outside 0 to 2 leaves none highlighted.
     */
    private void updateTabBackground(int index) {
        if (tabBackground == null) {
            tabBackground = StringResources.wrapDrawable(WAApplication.instance.getResources().getDrawable
                    (R.drawable.select_tabs_radiobtn_color));
            DrawableCompat.setTint(tabBackground, ThemeColors.accentPrimary);
        }
        tabOne.setBackground(null);
        tabTwo.setBackground(null);
        tabThree.setBackground(null);
        if (tabBackground != null) {
            if (index == 0)
                tabOne.setBackground(tabBackground);
            else if (1 == index)
                tabTwo.setBackground(tabBackground);
            else if (2 == index)
                tabThree.setBackground(tabBackground);
        }
    }

    /**
     * Gives each tab a text color list of inactive gray and active accent, and highlights the
     * first tab.
     */
    private void applyTheme() {
        tabLayout.setBackgroundColor(ThemeColors.contentBackground);
        tabGroup.setBackgroundColor(ThemeColors.contentBackground);
        tabOne.setTextColor(StringResources.createColorStateList
                (ThemeColors.inactiveGray, ThemeColors.activeAccent));
        tabTwo.setTextColor(StringResources.createColorStateList
                (ThemeColors.inactiveGray, ThemeColors.activeAccent));
        tabThree.setTextColor(StringResources.createColorStateList
                (ThemeColors.inactiveGray, ThemeColors.activeAccent));
        updateTabBackground(0);
    }

    Drawable tabBackground = null;

    /**
     * Hiding is posted to the handler, so it runs after the current setup work has finished.
     */
    private void hideTabLayout() {
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    tabLayout.setVisibility(View.GONE);
                }
            });
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // More adds a search page into the vfrag container and then attaches this fragment
            // again through FragmentUtils.
            if (view == backButton)
                FragmentUtils.popBackStack(getActivity());
            else if (view == moreButton) {
                TidalSearchFragment pageFragment = new TidalSearchFragment();
                FragmentUtils.addFragment(getActivity(), R.id.vfrag, pageFragment, true);
                FragmentUtils.attachFragment(getActivity(), TidalTracksFragment2.this);
            }
        }
    };

    /**
     * Results are stored under the tab that made the request, and shown only if that tab is still
     * current.
     */
    TidalApi.TidalListCallback loadCallback = new TidalApi.TidalListCallback() {
        @Override
        public void onSuccess(String tag, int description, List<MusicItem> beans) {
            // Each success clears the dialog and the loading flag before the data is stored, so
            // the next load can start. Example for tab 0: a first reply of 50 tracks with a total
            // of 120 sets page 120 and count 50; two more replies of 50 and 20 bring count to 120,
            // after which loadTracks stops asking.
            WAApplication.instance.showProgressDialog(getActivity(), false, null);
            loading = false;
            finishLoadMore();
            if (handler != null) {
                if (requestTab == 0) {
                    // An empty reply only shows the empty view if the tab has nothing cached;
                    // otherwise the earlier pages stay on screen.
                    if (beans != null && beans.size() > 0) {
                        setEmptyLayoutShown(false);
                        firstTabPage = description;
                        firstTabCount += beans.size();
                        if (firstTabTracks == null)
                            firstTabTracks = beans;
                        else firstTabTracks.addAll(beans);
                        // Data for a tab the user has left is cached but not shown; it appears
                        // when the tab is chosen again.
                        if (requestTab == currentTab) showTracks(firstTabTracks);
                    } else if (firstTabTracks == null || firstTabTracks.size() <= 0)
                        setEmptyLayoutShown(true);
                } else if (requestTab == 1) {
                    if (beans != null && beans.size() > 0) {
                        setEmptyLayoutShown(false);
                        secondTabPage = description;
                        secondTabCount += beans.size();
                        if (secondTabTracks == null)
                            secondTabTracks = beans;
                        else secondTabTracks.addAll(beans);
                        if (requestTab == currentTab) showTracks(secondTabTracks);
                    } else if (secondTabTracks == null || secondTabTracks.size() <= 0)
                        setEmptyLayoutShown(true);
                } else if (requestTab == 2) {
                    if (beans != null && beans.size() > 0) {
                        setEmptyLayoutShown(false);
                        thirdTabPage = description;
                        thirdTabCount += beans.size();
                        if (thirdTabTracks == null)
                            thirdTabTracks = beans;
                        else thirdTabTracks.addAll(beans);
                        if (requestTab == currentTab) showTracks(thirdTabTracks);
                    } else if (thirdTabTracks == null || thirdTabTracks.size() <= 0)
                        setEmptyLayoutShown(true);
                }
                // Runs after every reply, so a tab chosen during this request is loaded next.
                loadMissedTab();
            }
        }

        @Override
        public void onFailure(Throwable exception) {
            // The loading flag is cleared at once so a later load can run; the empty view depends
            // on what the adapter already shows, not on the failed tab.
            loading = false;
            finishLoadMore();
            if (handler == null)
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
            else handler.post(new Runnable() {
                @Override
                public void run() {
                    WAApplication.instance.showProgressDialog(getActivity(), false, null);
                    if (adapter != null) {
                        if (adapter.getTracks() != null && adapter.getTracks().size() > 0)
                            setEmptyLayoutShown(false);
                        else setEmptyLayoutShown(true);
                    }
                    loadMissedTab();
                }
            });
        }
    };

    /**
     * A tab chosen while another tab's request was in flight had its own load dropped; it is
     * loaded once that request has come back.
     */
    private void loadMissedTab() {
        // Example: tab 0 is loading and the user picks tab 1; that tab's loadTracks is ignored
        // because loading is set. When tab 0's reply arrives, requestTab is 0, currentTab is 1 and
        // tab 1 has no tracks, so tab 1 is loaded from offset 0.
        List<MusicItem> shown = currentTab == 0 ? firstTabTracks
                : currentTab == 1 ? secondTabTracks : thirdTabTracks;
        if (requestTab != currentTab && (shown == null || shown.size() <= 0))
            loadTracks(tabs.get(currentTab).path, type, 0);
    }

    private void resetRefresh() {
    }

    /**
     * Any index other than 1 or 2 falls back to the first tab's count.
     */
    private int currentTabCount() {
        if (currentTab == 1) return secondTabCount;
        if (currentTab == 2) return thirdTabCount;
        return firstTabCount;
    }

    /**
     * The position argument is the offset of the first item to request; 50 items are asked for on
     * each call.
     */
    private void loadTracks(String id, String type, int position) {
        if (!loading) {
            resetRefresh();
            loading = true;
            // Recorded before the request so the callback knows which tab's fields to update.
            requestTab = currentTab;
            WAApplication.instance.showProgressDialog(getActivity(), true, StringResources.getString("tidal_Loading____"));
            // The previous timeout is cancelled before a new one is set, so only the latest load
            // can hide the dialog after 20 seconds.
            handler.removeCallbacks(progressTimeout);
            progressTimeout = new Runnable() {
                @Override
                public void run() {
                    WAApplication.instance.showProgressDialog(getActivity(), false, null);
                }
            };
            handler.postDelayed(progressTimeout, 20000);
            // A tab whose loaded count has reached its reported total gets no request:
            // finishLoading only clears the dialog and the flag. The page check against 0 lets a
            // tab with no reply yet still load.
            setEmptyLayoutShown(false);
            // A tab whose loaded count has reached the reported total has nothing more to load
            if (currentTab == 0) {
                if (firstTabPage == firstTabCount && firstTabPage != 0)
                    finishLoading();
                else TidalApi.requestItems("discovery",
                        id, type, "320x320",
                        position, 50, loadCallback);
            } else if (currentTab == 1) {
                if (secondTabPage == secondTabCount && secondTabPage != 0)
                    finishLoading();
                else TidalApi.requestItems("discovery",
                        id, type, "320x320",
                        position, 50, loadCallback);
            } else if (currentTab == 2) {
                if (thirdTabPage == thirdTabCount && thirdTabPage != 0)
                    finishLoading();
                else TidalApi.requestItems("discovery",
                        id, type, "320x320",
                        position, 50, loadCallback);
            }
        }
    }

    /**
     * Clears every pending task and message on the handler, including the progress timeout and any
     * queued track display, before posting the reset of dialog and loading flag.
     */
    private void finishLoading() {
        if (handler == null) {
            WAApplication.instance.showProgressDialog(getActivity(), false, null);
            finishLoadMore();
        } else {
            handler.removeCallbacksAndMessages(null);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    WAApplication.instance.showProgressDialog(getActivity(), false, null);
                    loading = false;
                    finishLoadMore();
                }
            });
        }
    }

    /**
     * The adapter update is posted to the handler's thread, so callbacks from other threads never
     * touch the list directly; the list is passed by reference, so later appends to the cache
     * affect what is shown.
     */
    private void showTracks(final List<MusicItem> beans) {
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.setTracks(beans);
                    adapter.notifyDataSetChanged();
                }
            });
    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        if (data instanceof FragmentEvent) {
            FragmentEvent event = (FragmentEvent) data;
            FragmentEventType type = event.getType();
            if (type == FragmentEventType.TYPE_FRAGMENT_HIDE && handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

}
