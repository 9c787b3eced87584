/*
 * Shows a "rising" TIDAL listing as up to three tabs, one for each category that supports the
 * chosen kind (playlists or albums); items load in pages of 50, and tapping an item opens its
 * detail page. setSource must run first, createView then builds the tabs from its result, and
 * onActivityCreated requests the first tab's first page. loadPage lets only one request run at a
 * time, guarded by loading, and requestCallback files each reply under requestTab, the tab that
 * was current when the request started. Each tab keeps its own list, offset and received count.
 * Tab switches show cached items or request page zero, and loadMissedTab catches a tab whose
 * switch came while another tab's page was loading.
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
import com.galsaza.view.pagesmsccontent.BackNavigator;
import com.galsaza.view.pagesmsccontent.tidal.TidalRefreshFragment;
import com.galsaza.view.pagesmsccontent.tidal.browse.TidalTracksDetailFragment;
import com.galsaza.view.pagesmsccontent.tidal.detail.TidalSearchFragment;
import app.core.ThemeColors;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class RisingTracksFragment extends TidalRefreshFragment implements Observer {
    private Resources resources = null;
    private Button backButton = null;
    private Button moreButton = null;
    private TextView titleView = null;
    /**
     * Built with the no-arg constructor, so it is bound to the Looper of the thread that
     * constructs the fragment, and every post in this class runs there.
     */
    private Handler handler = new Handler();

    private LinearLayout tabHostLayout;
    private RadioGroup tabGroup = null;
    private RadioButton radioOne = null;
    private RadioButton radioTwo = null;
    private RadioButton radioThree = null;

    /**
     * Number of filtered categories, which drives tab labels and visibility; it can exceed three,
     * but only three tabs exist.
     */
    public int trackCount = 0;

    /**
     * currentTab is the selected tab; requestTab is the tab whose page is in flight, so a reply
     * lands in the right list even if the user switched tabs meanwhile.
     */
    private int currentTab = 0;
    private int requestTab = 0;
    private TrackListAdapter adapter = null;
    private String title = "";
    private String category = "";
    /**
     * True from a request's start until its callback or finishLoading clears it; while true,
     * loadPage ignores every call, including those made by tab switches.
     */
    private boolean loading = false;
    /**
     * Kept so the next loadPage can remove the previous timeout before posting a new one.
     */
    private Runnable loadTimeout = null;
    private List<TidalCategory> filteredItems = null;

    /**
     * For each tab, Offset holds the offset reported by the last non-empty reply and Loaded the
     * total of items received, which is the offset sent for the next page; after two 50-item
     * pages, tab0Loaded is 100.
     */
    private int tab0Offset = 0;
    private int tab0Loaded = 0;
    private int tab1Offset = 0;
    private int tab1Loaded = 0;
    private int tab2Offset = 0;
    private int tab2Loaded = 0;

    /**
     * The first page's list object is kept as it is, later pages are appended to it, and this same
     * list is handed to the adapter.
     */
    private List<MusicItem> tab0Items = null;
    private List<MusicItem> tab1Items = null;
    private List<MusicItem> tab2Items = null;

    /**
     * Only categories whose kind matches method ("playlists" or "albums") are kept, and trackCount
     * becomes their number. With null or empty input, filteredItems stays null and trackCount
     * keeps its previous value. This must run before createView, because initPageViews reads
     * both.
     */
    public void setSource(List<TidalCategory> items, String title, String method) {
        this.title = title;
        this.category = method;
        if (items != null && items.size() > 0) {

            int count = items.size();
            filteredItems = new ArrayList<>();

            for (int index = 0; index < count; index++) {
                TidalCategory item = items.get(index);
                if (category.equals("playlists") && item.hasPlaylists) {
                    filteredItems.add(item);
                } else if (category.equals("albums") && item.hasAlbums) {
                    filteredItems.add(item);
                }
            }
            trackCount = filteredItems.size();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A reused view is detached from its old parent first, because Android throws
        // IllegalStateException when a view that already has a parent is added to another
        // container.
        if (pageContentView == null) {
            pageContentView = inflater.inflate(R.layout.frag_rising_gridview_tracks, null);
        } else {
            if (pageContentView.getParent() != null) {
                ViewGroup parent = (ViewGroup) pageContentView.getParent();
                parent.removeView(pageContentView);
            }
        }

        // The order matters: bindPageListeners uses the buttons, tab group and adapter that
        // initPageViews sets, and the theme needs those views too.
        initPageViews();
        bindPageListeners();
        finishPageSetup();
        return pageContentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (filteredItems != null && filteredItems.size() > 0) {
            TidalCategory first = filteredItems.get(0);

            // tab0Loaded is 0 on a first visit, so this requests the first page; if items were
            // already received, the request continues from that count.
            loadPage(first.path, category, tab0Loaded);
        } else {
            // With no matching category, no request is made and only the empty layout is shown.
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

        // Only the first three categories get a tab label; with trackCount 2, radioOne and
        // radioTwo are labelled and radioThree is hidden below.
        for (int i = 0; i < trackCount; i++) {
            String title = filteredItems.get(i).name;
            if (i == 0) {
                radioOne.setText(title);
            } else if (i == 1) {
                radioTwo.setText(title);
            } else if (i == 2) {
                radioThree.setText(title);
            }
        }
        // With zero or one category, the whole tab bar is hidden; that hide is posted to the
        // handler rather than applied here.
        if (trackCount <= 1) {
            hideTabHost();
        }
        // radioTwo is never hidden on its own here; with exactly two categories both first tabs
        // stay visible.
        radioThree.setVisibility(trackCount < 3 ? View.GONE : View.VISIBLE);

        initContentView(pageContentView);
        titleView.setText(title.toUpperCase());
        setEmptyText(pageContentView, StringResources.get("tidal_NO_Result"));
        // The empty layout starts hidden; onActivityCreated shows it when there is nothing to
        // load.
        setEmptyLayoutShown(false);

        // The adapter is created here, so bindPageListeners, which sets its album click listener,
        // must run afterwards.
        adapter = new TrackListAdapter(getActivity(), category, -1);
        gridView.setAdapter(adapter);
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The clicked view is matched by identity against the two header buttons.
            if (v == backButton) {
                BackNavigator.popBackStack(getActivity());
            } else if (v == moreButton) {
                TidalSearchFragment fragment = new TidalSearchFragment();
                BackNavigator.addFragment(getActivity(), R.id.vfrag, fragment, true);
                BackNavigator.attachFragment(getActivity(), RisingTracksFragment.this);
            }
        }
    };

    @Override
    public void bindPageListeners() {
        moreButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout view) {
                // Pull-to-refresh reloads nothing: it calls a method with an empty body and ends
                // the refresh state at once.
                addTrackToTidalPlaylist();
                view.refreshCompleted();
                if (adapter != null) {
                    adapter.setRefreshing(false);
                }
            }

            @Override
            public void onLoadMore(PullToRefreshLayout view) {
                // The load-more indicator ends before any request; loadPage's result handling
                // calls finishLoadMore again.
                view.loadmoreCompleted();
                // Guards the list lookups below; with no categories, or a tab index past the list,
                // nothing is loaded.
                if (filteredItems == null || currentTab >= filteredItems.size()) {
                    return;
                }
                if (currentTab == 0) {
                    // The next page starts at the number of items this tab has already received.
                    loadPage(filteredItems.get(0).path, category, tab0Loaded);
                } else if (currentTab == 1) {
                    loadPage(filteredItems.get(1).path, category, tab1Loaded);
                } else if (currentTab == 2) {
                    loadPage(filteredItems.get(2).path, category, tab2Loaded);
                }
            }
        });

        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int radioButtonId) {
                // currentTab is set before loading because loadPage copies it into requestTab to
                // decide where the reply is stored.
                if (radioButtonId == radioOne.getId()) {
                    currentTab = 0;

                    if (tab0Items != null && tab0Items.size() > 0) {
                        showItems(tab0Items);
                    } else {
                        // An empty tab asks for its first page at offset 0; if another load is in
                        // flight this call is dropped, and loadMissedTab requests the page once
                        // that load returns.
                        loadPage(filteredItems.get(0).path, category, 0);
                    }

                } else if (radioButtonId == radioTwo.getId()) {
                    currentTab = 1;

                    if (tab1Items != null && tab1Items.size() > 0) {
                        showItems(tab1Items);
                    } else {
                        loadPage(filteredItems.get(1).path, category, 0);
                    }

                } else if (radioButtonId == radioThree.getId()) {
                    currentTab = 2;

                    if (tab2Items != null && tab2Items.size() > 0) {
                        showItems(tab2Items);
                    } else {
                        loadPage(filteredItems.get(2).path, category, 0);
                    }
                }
                // The highlight background moves to the newly selected tab.
                updateTabBackground(currentTab);
            }
        });
        adapter.setAlbumClickListener(new TrackListAdapter.AlbumClickListener() {
            @Override
            public void onItemClick(int position) {
                // position indexes the current tab's list, which is the same list the adapter
                // shows.
                if (currentTab == 0) {

                    TidalTracksDetailFragment fragment = new TidalTracksDetailFragment();
                    MusicItem itemx = tab0Items.get(position);
                    fragment.setItemAndType(itemx, category);
                    BackNavigator.addFragment(getActivity(), R.id.vfrag, fragment, true);

                } else if (currentTab == 1) {

                    TidalTracksDetailFragment fragment = new TidalTracksDetailFragment();
                    MusicItem itemx = tab1Items.get(position);
                    fragment.setItemAndType(itemx, category);
                    BackNavigator.addFragment(getActivity(), R.id.vfrag, fragment, true);

                } else if (currentTab == 2) {

                    TidalTracksDetailFragment fragment = new TidalTracksDetailFragment();
                    MusicItem itemx = tab2Items.get(position);
                    fragment.setItemAndType(itemx, category);
                    BackNavigator.addFragment(getActivity(), R.id.vfrag, fragment, true);

                }
                BackNavigator.attachFragment(getActivity(), RisingTracksFragment.this);
            }
        });

    }

    @Override
    public void finishPageSetup() {
        applyTheme();
    }

    /**
     * Built once, on the first updateTabBackground call, then reused; the single instance moves
     * from one button to another.
     */
    Drawable selectorDrawable = null;

    private void applyTheme() {
        tabHostLayout.setBackgroundColor(ThemeColors.contentBackground);
        tabGroup.setBackgroundColor(ThemeColors.contentBackground);
        radioOne.setTextColor(StringResources.selectColor(ThemeColors.inactiveGray, ThemeColors.activeAccent));
        radioTwo.setTextColor(StringResources.selectColor(ThemeColors.inactiveGray, ThemeColors.activeAccent));
        radioThree.setTextColor(StringResources.selectColor(ThemeColors.inactiveGray, ThemeColors.activeAccent));
        // The first tab is highlighted when the page opens.
        updateTabBackground(0);
    }

    private void updateTabBackground(int position) {

        // The selector is tinted by StringResources.tint and then tinted again with the primary
        // accent colour.
        if (selectorDrawable == null) {
            selectorDrawable = StringResources.tint(WAApplication.instance.getResources().getDrawable(R.drawable.select_tabs_radiobtn_color));
            selectorDrawable = StringResources.tintWith(selectorDrawable, ThemeColors.accentPrimary);
        }
        // All three backgrounds are cleared first so only the selected tab keeps the highlight; a
        // position outside 0 to 2 leaves none highlighted.
        radioOne.setBackground(null);
        radioTwo.setBackground(null);
        radioThree.setBackground(null);

        if (selectorDrawable != null) {
            if (position == 0) {
                radioOne.setBackground(selectorDrawable);
            } else if (1 == position) {
                radioTwo.setBackground(selectorDrawable);
            } else if (2 == position) {
                radioThree.setBackground(selectorDrawable);
            }
        }
    }

    private void addTrackToTidalPlaylist() {
    }

    private void loadPage(String cat, String method, int offset) {
        // A call made while a request is running is dropped, not queued.
        if (!loading) {
            addTrackToTidalPlaylist();
            loading = true;
            WAApplication.instance.showProgressDialog(getActivity(), true, StringResources.get("tidal_Loading____"));
            // Dismiss the loading dialog if the request takes too long
            handler.removeCallbacks(loadTimeout);
            // After 15 seconds the dialog is hidden, but loading stays true; only a callback or
            // finishLoading resets it.
            handler.postDelayed(loadTimeout = new Runnable() {

                @Override
                public void run() {
                    WAApplication.instance.showProgressDialog(getActivity(), false, null);
                }
            }, 15000);
            setEmptyLayoutShown(false);

            // The cover size depends on the kind: 320x214 for playlists, 160x160 for albums, and
            // empty for anything else.
            String coverSize = "";
            if (method.equals("playlists")) {
                coverSize = "320x214";
            } else if (method.equals("albums")) {
                coverSize = "160x160";
            }

            // Once every item of the tab has been loaded, only finish the loading state
            requestTab = currentTab;
            if (currentTab == 0) {
                // A request is sent unless the stored offset is non-zero and equals the received
                // count; with tab0Offset 0 and tab0Loaded 50 it is sent, while with both at 50
                // only finishLoading runs.
                if (tab0Offset != tab0Loaded || tab0Offset == 0) {
                    // Always asks for 50 items from the "rising" listing of the given category
                    // path.
                    TidalApi.loadTracks("rising", cat, method, coverSize, offset, 50, requestCallback);
                } else {
                    finishLoading();
                }
            } else if (currentTab == 1) {
                if (tab1Offset != tab1Loaded || tab1Offset == 0) {
                    TidalApi.loadTracks("rising", cat, method, coverSize, offset, 50, requestCallback);
                } else {
                    finishLoading();
                }
            } else if (currentTab == 2) {
                if (tab2Offset != tab2Loaded || tab2Offset == 0) {
                    TidalApi.loadTracks("rising", cat, method, coverSize, offset, 50, requestCallback);
                } else {
                    finishLoading();
                }
            }
        }

    }

    /**
     * Without a handler, the dialog and the load-more state are ended directly, but loading is not
     * reset.
     */
    private void finishLoading() {
        if (handler == null) {
            WAApplication.instance.showProgressDialog(getActivity(), false, null);
            finishLoadMore();
            return;
        }
        // This removes every pending post, including the timeout and any queued showItems or
        // hideTabHost. loading only becomes false when the posted runnable runs, so a loadPage
        // call made before then is still ignored.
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

    /**
     * The tab's own list is passed to the adapter, and the adapter is updated in a handler post.
     */
    private void showItems(final List<MusicItem> items) {
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                adapter.setItems(items);
                adapter.notifyDataSetChanged();
            }
        });
    }

    TidalApi.TidalListCallback requestCallback = new TidalApi.TidalListCallback() {
        @Override
        public void onSuccess(String id, int offset, List<MusicItem> items) {

            // Loading state is reset first so that loadMissedTab, at the end, is able to start
            // another request.
            WAApplication.instance.showProgressDialog(getActivity(), false, null);
            loading = false;
            finishLoadMore();
            if (handler == null) {
                return;
            }

            // The page is stored under the tab that was current when the request was made, and
            // shown only if that tab is still current.
            if (requestTab == 0) {
                // A null or empty page leaves the tab's offset and count unchanged; the empty
                // layout appears only if that tab is current and still holds nothing.
                if (items != null && items.size() > 0) {
                    setEmptyLayoutShown(false);
                    tab0Offset = offset;
                    // With pages of 50 and then 30 items, tab0Loaded becomes 80.
                    tab0Loaded += items.size();

                    if (tab0Items == null) {
                        tab0Items = items;
                    } else {
                        tab0Items.addAll(items);
                    }
                    if (currentTab == 0) {
                        showItems(tab0Items);
                    }

                } else if (currentTab == 0 && (tab0Items == null || tab0Items.size() <= 0)) {
                    setEmptyLayoutShown(true);
                }
            } else if (requestTab == 1) {
                if (items != null && items.size() > 0) {
                    setEmptyLayoutShown(false);
                    tab1Offset = offset;
                    tab1Loaded += items.size();

                    if (tab1Items == null) {
                        tab1Items = items;
                    } else {
                        tab1Items.addAll(items);
                    }
                    if (currentTab == 1) {
                        showItems(tab1Items);
                    }

                } else if (currentTab == 1 && (tab1Items == null || tab1Items.size() <= 0)) {
                    setEmptyLayoutShown(true);
                }
            } else if (requestTab == 2) {
                if (items != null && items.size() > 0) {
                    setEmptyLayoutShown(false);
                    tab2Offset = offset;
                    tab2Loaded += items.size();

                    if (tab2Items == null) {
                        tab2Items = items;
                    } else {
                        tab2Items.addAll(items);
                    }
                    if (currentTab == 2) {
                        showItems(tab2Items);
                    }

                } else if (currentTab == 2 && (tab2Items == null || tab2Items.size() <= 0)) {
                    setEmptyLayoutShown(true);
                }
            }
            // Once this tab's page is stored, a tab switched to during the load gets its first
            // page.
            loadMissedTab();
        }

        @Override
        public void onFailure(Throwable error) {

            // loading is cleared at once, while the dialog is dismissed in a later post.
            loading = false;
            finishLoadMore();

            if (handler == null) {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    WAApplication.instance.showProgressDialog(getActivity(), false, null);
                    if (adapter != null) {
                        // Whether the empty layout shows depends on what the adapter currently
                        // displays, not on the failed tab's list.
                        if (adapter.getItems() != null && adapter.getItems().size() > 0) {
                            setEmptyLayoutShown(false);
                        } else {
                            setEmptyLayoutShown(true);
                        }
                    }
                    // Runs after a failure too, so a tab chosen during the failed load still gets
                    // its first page.
                    loadMissedTab();
                }
            });
        }
    };

    /**
     * A tab chosen while another tab's page was loading had its own request dropped; it is loaded
     * once that page has come back.
     */
    private void loadMissedTab() {
        // Any currentTab other than 0 or 1 maps to tab2Items.
        List<MusicItem> shown = currentTab == 0 ? tab0Items : (currentTab == 1 ? tab1Items : tab2Items);
        // For example, tab 0 is loading when the user picks tab 1, so that request is dropped;
        // when tab 0's reply arrives, requestTab 0 differs from currentTab 1 and tab1Items is
        // empty, so tab 1's first page is requested.
        if (requestTab != currentTab && (shown == null || shown.size() <= 0)) {
            loadPage(filteredItems.get(currentTab).path, category, 0);
        }
    }

    private void hideTabHost() {
        if (handler == null) {
            return;
        }
        // Hides the whole tab bar, not single buttons; the radio buttons go with it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // This is posted rather than applied directly, so it runs after initPageViews
                // returns and after earlier queued work.
                tabHostLayout.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void update(Observable observable, Object data) {
        // Passes every notification to the superclass's Observer handling first.
        super.update(observable, data);

        if (data instanceof FragmentEvent) {
            FragmentEvent event = (FragmentEvent) data;
            if (event.getType() == FragmentEventType.TYPE_FRAGMENT_HIDE) {

            }
        }
    }

}
